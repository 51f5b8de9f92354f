package com.ictomobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.BadParcelableException;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SiteServer;
import unnamed.ApiClient;
import unnamed.ParcelUtil;
import unnamed.ProgressRecord;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static SiteServer site;
    private static volatile String received;

    @BeforeClass
    public static void startSite() throws Exception {
        site = SiteServer.start(0);
    }

    // A page on the test's own handler: one answer (SITE is its address); the request body goes to received.
    private static BridgePage pageOn(int status, String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = body.replace("SITE", url).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Retry-After", "7");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        received = null;
        return new BridgePage(url);
    }

    private static JSONObject ok(BridgePage page, String method, String params) throws Exception {
        JSONObject reply = page.call(method, params);
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return reply.getJSONObject("result");
    }

    private static String error(BridgePage page, String method, String params) throws Exception {
        JSONObject error = page.call(method, params).getJSONObject("error");
        return error.getString("code") + " " + error.getInt("status");
    }

    private static BridgePage signedIn() throws Exception {
        BridgePage page = new BridgePage(site.url());
        ok(page, "login", "{identifier:'" + SiteServer.EMAIL + "',password:'" + SiteServer.PASSWORD + "'}");
        return page;
    }

    @Test
    public void infoAndLanguagePreference() throws Exception {
        BridgePage page = new BridgePage(site.url());
        assertEquals("en", ok(page, "info", "{}").getString("language"));
        assertEquals("INVALID_REQUEST 400", error(page, "setPref", "{key:'token',value:'tr'}"));
        ok(page, "setPref", "{key:'language',value:'tr'}");
        assertEquals("tr", ok(page, "getPref", "{key:'language'}").getString("value"));
        assertTrue(ok(page, "info", "{}").getBoolean("languageChosen"));
    }

    @Test
    public void passwordSignInAndSmsRefused() throws Exception {
        BridgePage page = new BridgePage(site.url());
        assertEquals("INVALID_CREDENTIALS 401", error(page, "login", "{identifier:'" + SiteServer.EMAIL + "',password:'x'}"));
        assertEquals("INVALID_REQUEST 400", error(page, "smsRequest", "{phone:'" + SiteServer.PHONE + "'}"));
        assertTrue(ok(signedIn(), "info", "{}").getBoolean("signedIn"));
    }

    @Test
    public void browserSignIn() throws Exception {
        BridgePage page = new BridgePage(site.url());
        ok(page, "browserLoginStart", "{}");
        String url = shadowOf(page.activity).getNextStartedActivity().getDataString();
        assertTrue(ok(page, "browserLoginPoll", "{}").getBoolean("pending"));
        new URL(url).openStream().close();
        assertTrue(ok(page, "browserLoginPoll", "{}").getJSONObject("session").getBoolean("signedIn"));
        ok(page, "browserLoginStart", "{}");
        ok(page, "browserLoginCancel", "{}");
        assertEquals("INVALID_REQUEST 400", error(page, "browserLoginPoll", "{}"));
    }

    @Test
    public void sessionAccountLogoutAndForget() throws Exception {
        BridgePage page = signedIn();
        assertEquals(SiteServer.EMAIL, ok(page, "session", "{}").getJSONObject("session").getJSONObject("user").getString("email"));
        assertEquals(SiteServer.EMAIL, ok(page, "account", "{}").getString("email"));
        ok(page, "forget", "{}");
        ok(page, "logout", "{}");
        assertEquals(false, ok(page, "session", "{}").getJSONObject("session").getBoolean("signedIn"));
        assertEquals("SIGN_IN_REQUIRED 401", error(page, "account", "{}"));
    }

    @Test
    public void catalogOpenAndRelease() throws Exception {
        BridgePage page = signedIn();
        String id = ok(page, "catalog", "{}").getJSONArray("items").getJSONObject(0).getString("id");
        List<JSONObject> replies = page.call("open", "{id:'" + id + "'}", 2);
        String ticket = replies.get(0).getJSONObject("result").getString("ticket");
        assertEquals(ticket, replies.get(1).getJSONObject("result").getString("ticket"));
        assertTrue(replies.get(1).getJSONObject("result").has("content"));
        ok(page, "release", "{ticket:'" + ticket + "'}");
    }

    @Test
    public void dialCopyOpenSiteAndExit() throws Exception {
        BridgePage page = new BridgePage(site.url());
        ok(page, "dial", "{number:'+905551234567'}");
        assertEquals("tel:+905551234567", shadowOf(page.activity).getNextStartedActivity().getDataString());
        ok(page, "copy", "{text:'hello'}");
        ClipboardManager clipboard = (ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText());
        ok(page, "openSite", "{path:'/premium'}");
        assertEquals("https://site.example/premium", shadowOf(page.activity).getNextStartedActivity().getDataString());
        ok(page, "exit", "{}");
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void premiumPageAndAppConfig() throws Exception {
        BridgePage page = new BridgePage(site.url());
        assertTrue(ok(page, "premiumPage", "{}").getString("html").contains("Yearly"));
        assertTrue(ok(page, "appConfig", "{}").has("notices"));
    }

    @Test
    public void noticesSeenSendsOnlyPositiveIdsAtMostTwentyAndOnlyWithAToken() throws Exception {
        ok(signedIn(), "noticesSeen", "{ids:[1,2]}");
        BridgePage page = pageOn(200, "{}");
        ok(page, "noticesSeen", "{ids:[3,-1,0,'x',4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23]}");
        assertEquals("[3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22]", new JSONObject(received).getString("ids"));
        page.activity.preferences.edit().remove("token").commit();
        ok(page = pageOn(200, "{}"), "noticesSeen", "{ids:[1]}");
        assertNull(received);
    }

    @Test
    public void updateCheckTakesOnlyANewerSignedReleaseAndCleansItsNotes() throws Exception {
        BridgePage page = new BridgePage(site.url());
        assertEquals("available", ok(page, "updateCheck", "{launch:true}").getString("state"));
        JSONObject answer = ApiClient.request(page.activity.bridge.api, "update?platform=android", null, null, 6);
        JSONObject release = answer.getJSONObject("release");
        release.put("notes", new JSONArray("[' a\u0007b ','','" + "n".repeat(300) + "',3,4,5,6,7,8]"));
        JSONObject update = ok(pageOn(200, answer.toString()), "updateCheck", "{}");
        assertEquals("[\"ab\",\"" + "n".repeat(200) + "\",\"3\",\"4\",\"5\",\"6\",\"7\"]", update.getJSONObject("release").getString("notes"));
        release.put("bytes", release.getLong("bytes") + 1);
        assertEquals("none", ok(pageOn(200, answer.toString()), "updateCheck", "{}").getString("state"));
        assertTrue(ok(pageOn(200, answer.put("latest", "1.5").toString()), "updateCheck", "{}").isNull("latest"));
        site.latest = "1.4.4";
        assertEquals("none", ok(page, "updateCheck", "{}").getString("state"));
        site.latest = "1.5.0";
    }

    @Test
    public void browserLoginStartChecksTheUrlAndClampsTheLifetime() throws Exception {
        String answer = "{flow:'flow1234',verificationUrl:'SITE/desktop/connect',expiresIn:";
        assertEquals("INVALID_RESPONSE 502", error(pageOn(200, answer.replace("SITE", "http://other.example") + "60}"), "browserLoginStart", "{}"));
        assertEquals("INVALID_RESPONSE 502", error(pageOn(200, answer.replace("connect", "other") + "60}"), "browserLoginStart", "{}"));
        long now = System.currentTimeMillis();
        for (String lifetime : new String[]{"3600}", "1}"}) {
            BridgePage page = pageOn(200, answer + lifetime);
            ok(page, "browserLoginStart", "{}");
            long seconds = (page.activity.bridge.auth.browserLogin.expiresAt - now) / 1000;
            assertEquals(lifetime.equals("1}") ? 30 : 300, seconds);
        }
    }

    @Test
    public void accountClearsTheTokenOn401AndLogoutIsLocalWhenTheSiteFails() throws Exception {
        BridgePage page = new BridgePage(site.url());
        page.activity.preferences.edit().putString("token", "stale").commit();
        assertEquals("TOKEN_INVALID 401", error(new BridgePage(site.url()), "account", "{}"));
        assertEquals("", page.activity.getPreference("token"));
        page.activity.preferences.edit().putString("token", "valid").commit();
        ok(pageOn(500, "{}"), "logout", "{}");
        assertEquals("", page.activity.getPreference("token"));
    }

    @Test
    public void apiClientMapsFailures() throws Exception {
        JSONObject error = pageOn(429, "{error:'SLOW_DOWN',message:'later'}").call("appConfig", "{}").getJSONObject("error");
        assertEquals("SLOW_DOWN 429 7 later", error.get("code") + " " + error.get("status") + " " + error.get("retryAfter") + " " + error.get("message"));
        assertEquals("INVALID_RESPONSE 502", error(pageOn(200, "{a:'" + "x".repeat(2 * 1024 * 1024) + "'}"), "appConfig", "{}"));
        assertEquals("CONNECTION_FAILED 503", error(new BridgePage("http://127.0.0.1:1"), "appConfig", "{}"));
    }

    @Test
    public void progressRecordParcelsAndTheReaderSkipsUnknownFieldsAndRefusesAWrongHeader() {
        Parcel parcel = Parcel.obtain();
        new ProgressRecord(1, 2, 3, 4L, 5L, "title", null, 8, 9).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ProgressRecord read = ProgressRecord.CREATOR.createFromParcel(parcel);
        assertEquals("1 2 3 4 5 title null 8 9", read.kindCode + " " + read.statusCode + " " + read.levelCode + " "
                + read.startTime + " " + read.endTime + " " + read.title + " " + read.subtitle + " " + read.priority + " " + read.sortOrder);
        Parcel unknown = Parcel.obtain();
        int start = ParcelUtil.beginHeader(unknown, 20293);
        ParcelUtil.writeString(unknown, 42, "later field");
        ParcelUtil.writeFieldHeader(unknown, 9, 4);
        unknown.writeInt(7);
        ParcelUtil.endHeader(unknown, start);
        unknown.setDataPosition(0);
        assertEquals(7, ProgressRecord.CREATOR.createFromParcel(unknown).sortOrder);
        Parcel wrong = Parcel.obtain();
        ParcelUtil.endHeader(wrong, ParcelUtil.beginHeader(wrong, 12));
        wrong.setDataPosition(0);
        assertThrows(BadParcelableException.class, () -> ProgressRecord.CREATOR.createFromParcel(wrong));
    }
}
