/*
 * Hosts the page and carries its calls. Each AppBridge.request call runs on one background worker.
 * The worker passes the method name and parsed params to WebBridge.handleRequest, along with a
 * success and a failure callback. The callbacks wrap a result or error in an ok/error envelope and
 * evaluate onBridgeReply on the UI thread. The activity also serves AuthStore as token storage
 * through its preferences.
 */
package com.ictomobile.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import unnamed.ActivityFlagTask;
import unnamed.ApiClient;
import unnamed.ApiException;
import unnamed.AuthStore;
import unnamed.TicketStore;
import unnamed.WebBridge;

/**
 * The start: a WebView page whose AppBridge.request calls reach WebBridge by method name. Each
 * reply goes back to the page's onBridgeReply(id, reply). The site's address is the site.url
 * setting.
 */
public class MainActivity extends Activity {

    /**
     * AuthStore reads and writes the token here, so it is assigned before AuthStore is built.
     */
    public SharedPreferences preferences;
    public WebBridge bridge;
    private WebView webView;
    /**
     * A single thread runs requests one at a time, in arrival order, off the UI thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("prefs", 0);
        ApiClient api = new ApiClient(System.getProperty("site.url", "https://site.example"));
        // AuthStore loads the stored token in its constructor, so preferences must already be set.
        AuthStore auth = new AuthStore(api, this, Build.MODEL);
        bridge = new WebBridge(api, auth, new TicketStore(auth), this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes this object's @JavascriptInterface methods, here request, to the page as
        // AppBridge.
        webView.addJavascriptInterface(this, "AppBridge");
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);
    }

    @JavascriptInterface
    public void request(String id, String method, String params) {
        // The result is spliced in as raw JSON text, giving {"ok":true,"result":{...}}.
        SuccessCallback success = result -> reply(id, "{\"ok\":true,\"result\":" + result + "}");
        FailureCallback failure = error -> {
            // Any other throwable becomes code INTERNAL with status 0 and its text as the message.
            ApiException apiError = error instanceof ApiException
                    ? (ApiException) error : new ApiException("INTERNAL", 0, 0, String.valueOf(error), "");
            // Only code, status, retryAfter and message reach the page; requestId is not sent.
            reply(id, "{\"ok\":false,\"error\":" + new JSONObject(Map.of("code", apiError.code,
                    "status", apiError.status, "retryAfter", apiError.retryAfter, "message", apiError.message)) + "}");
        };
        worker.execute(() -> {
            try {
                // handleRequest also receives both callbacks, so the same id can get further
                // replies after this one.
                success.onSuccess(bridge.handleRequest(method, new JSONObject(params), success, failure));
            } catch (Throwable error) {
                // Any throw ends here as an error reply, including a params string that is not
                // valid JSON.
                failure.onFailure(error);
            }
        });
    }

    private void reply(String id, String reply) {
        // evaluateJavascript must run on the UI thread; quote turns the id into a JavaScript
        // string literal.
        runOnUiThread(() -> webView.evaluateJavascript("onBridgeReply(" + JSONObject.quote(id) + "," + reply + ")", null));
    }

    public String getPreference(String key) {
        // A missing key gives "" rather than null.
        return preferences.getString(key, "");
    }

    public void setLoginActive(boolean active) {
        // Action 0 of ActivityFlagTask sets or clears FLAG_SECURE on the window from the UI
        // thread.
        runOnUiThread(new ActivityFlagTask(active, this, 0));
    }
}
