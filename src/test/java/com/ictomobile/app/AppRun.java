/*
 * Drives the app in Robolectric through BridgePage. It uses site.url or else starts a SiteServer,
 * then sends each line of the calls file as a bridge request. After each call it prints the
 * replies, any started activities, clipboard changes and whether the activity is finishing. Site
 * URLs opened in a browser are fetched directly.
 */
package com.ictomobile.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SiteServer;

/**
 * The start run (see README): each line of the calls file goes through the page's AppBridge.request;
 * replies, started activities and the clipboard are printed, and site URLs are fetched as a browser would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        String site = System.getProperty("site.url");
        if (site == null) {
            // Without site.url the run needs no outside site.
            site = SiteServer.start(0).url();
        }
        BridgePage page = new BridgePage(site);
        ClipboardManager clipboard = (ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Splits at the first whitespace run into a method and its params; a blank line gives
            // [""] and is skipped.
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            // Kept so that a changed clip can be detected by reference after the call.
            ClipData clip = clipboard.getPrimaryClip();
            // Missing params become "{}". open expects two replies, the ticket first and then the
            // fetched item; every other method expects one.
            for (JSONObject reply : page.call(call[0], call.length > 1 ? call[1] : "{}", call[0].equals("open") ? 2 : 1)) {
                System.out.println("< " + reply);
            }
            // Drains every activity started during this call.
            for (Intent intent; (intent = shadowOf(page.activity).getNextStartedActivity()) != null; ) {
                System.out.println("started " + intent.getAction() + " " + intent.getDataString());
                // Only URLs under the site are fetched, so a tel: dial intent is just printed.
                if (intent.getDataString().startsWith(site + "/")) {
                    HttpURLConnection browser = (HttpURLConnection) new URL(intent.getDataString()).openConnection();
                    try (InputStream body = browser.getInputStream()) {
                        System.out.println("browser: " + browser.getResponseCode() + " " + body.readAllBytes().length + " bytes");
                    }
                }
            }
            if (clipboard.getPrimaryClip() != clip) {
                System.out.println("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
            }
            if (page.activity.isFinishing()) {
                System.out.println("the activity finished");
            }
        }
    }
}
