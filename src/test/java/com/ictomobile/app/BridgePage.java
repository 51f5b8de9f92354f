/*
 * Drives MainActivity under Robolectric the way the page would. The site.url property is set
 * before the activity is built, so it is already in place when MainActivity is created. call
 * invokes the AppBridge interface directly, then runs the main looper one task at a time and keeps
 * each newly evaluated script that starts with this call's reply prefix.
 */
package com.ictomobile.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the page's part: starts MainActivity against a site, sends AppBridge.request calls and
 * collects the replies that reach onBridgeReply.
 */
final class BridgePage {

    final MainActivity activity;
    private final ShadowWebView web;
    private int next;

    BridgePage(String siteUrl) {
        System.setProperty("site.url", siteUrl);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    /**
     * Sends one call and waits up to 10 s for that many replies to it.
     */
    List<JSONObject> call(String method, String params, int replies) throws Exception {
        // Each call gets a fresh id, so replies to earlier calls do not match this prefix. For
        // example, the third call only accepts scripts that start with onBridgeReply("3",.
        String id = String.valueOf(++next);
        String prefix = "onBridgeReply(" + JSONObject.quote(id) + ",";
        ((MainActivity) web.getJavascriptInterface("AppBridge")).request(id, method, params);
        List<JSONObject> got = new ArrayList<>();
        // This holds the script from before the call, so an earlier reply is not counted again.
        String seen = web.getLastEvaluatedJavascript();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (got.size() < replies && System.currentTimeMillis() < end) {
            // When the looper is idle it waits 5 ms instead of giving up, because replies may be
            // posted later from other threads.
            if (looper.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            looper.runOneTask();
            String js = web.getLastEvaluatedJavascript();
            // The check compares references, so the same text evaluated again as a new string
            // still counts. The substring removes the prefix and the final character, so
            // onBridgeReply("3",{"ok":true}) yields {"ok":true}.
            if (js != seen && js.startsWith(prefix)) {
                got.add(new JSONObject(js.substring(prefix.length(), js.length() - 1)));
            }
            seen = js;
        }
        // After the 10 s limit the list can hold fewer replies than asked for. If it is empty,
        // get(0) in the two-argument overload throws.
        return got;
    }

    JSONObject call(String method, String params) throws Exception {
        return call(method, params, 1).get(0);
    }
}
