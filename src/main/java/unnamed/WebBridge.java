/*
 * Turns named requests from a web page into native work and returns a JSONObject for each.
 * handleRequest chooses a branch by method name. It reads and writes a few preferences and signs
 * users in by identifier, SMS or a browser flow, through AuthStore and ApiClient. It loads the
 * catalog and opens or releases tickets through TicketStore, and checks for signed updates. Screen
 * actions are posted to the activity's UI thread. Sign-in branches go through completeSignIn,
 * which keeps the activity's login-active flag in step with the result. Any failure leaves
 * handleRequest as an unchecked throw, usually an ApiException with a code and an HTTP-style
 * status.
 */
package unnamed;

import android.util.Pair;

import com.ictomobile.app.FailureCallback;
import com.ictomobile.app.MainActivity;
import com.ictomobile.app.SuccessCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WebBridge {

    public final ApiClient api;
    public final AuthStore auth;
    public final TicketStore tickets;
    public final MainActivity activity;

    /**
     * baseUrl prefixes openSite paths; appVersion is both sent to and compared against the update
     * server's answer.
     */
    public final String baseUrl = "https://site.example";
    public final String appVersion = "1.4.4";
    /**
     * Base64 public keys for update signatures; a release counts as verified when any one of them
     * checks the signature.
     */
    public final List<String> updateKeys;
    // 同一進程只送出一次 launch 檢查
    public volatile boolean updateLaunched;

    /**
     * Set to true in the constructor, so info reports languageChosen only when the stored language
     * is also in allowedLanguages.
     */
    public final boolean restrictLanguages;
    public final Set<String> allowedLanguages;

    public WebBridge(ApiClient api, AuthStore auth, TicketStore tickets, MainActivity activity) {
        this.api = api;
        this.auth = auth;
        this.tickets = tickets;
        this.activity = activity;
        this.updateKeys = UpdateKeys.KEYS;
        this.restrictLanguages = true;
        this.allowedLanguages = defaultLanguages;
    }

    /**
     * The SMS checks compare this value with "fa", so it decides whether the SMS branches run at
     * all.
     */
    public String currentLanguage() {
        return LanguageUtils.normalize(activity.getPreference("language"), restrictLanguages);
    }

    /**
     * getPref and setPref reject every key outside this set with INVALID_REQUEST.
     */
    public static final Set<String> allowedPrefKeys = SetUtils.of("language");

    public static final Set<String> supportedLanguages = SetUtils.of("fa", "tr", "en");

    /**
     * Becomes allowedLanguages, the only values setPref will store.
     */
    public static final Set<String> defaultLanguages = SetUtils.of("en", "tr");

    public static final RegexMatcher emailPattern = new RegexMatcher("[^\\s@]+@[^\\s@]+\\.[^\\s@]+");
    /**
     * dial refuses any number this pattern does not accept: an optional leading plus, then 5 to 15
     * digits.
     */
    public static final RegexMatcher phonePattern = new RegexMatcher("\\+?[0-9]{5,15}");

    /**
     * The success and failure callbacks are used only by the open branch; every other branch
     * answers through the return value or an exception. An unknown method name falls to the
     * default branch and gives INVALID_REQUEST with status 400.
     */
    public JSONObject handleRequest(String method, JSONObject params, SuccessCallback success, FailureCallback failure) {
        try {
            switch (method) {
                // languageChosen needs the stored flag to be "1" and, while restrictLanguages is
                // set, the stored language to be allowed; signedIn is true for any non-empty
                // token.
                case "info":
                    return new JSONObject()
                            .put("version", appVersion)
                            .put("platform", "android")
                            .put("language", currentLanguage())
                            .put("languageChosen", activity.getPreference("languageChosen").equals("1")
                                    && (!restrictLanguages
                                    || allowedLanguages.contains(activity.getPreference("language"))))
                            .put("signedIn", auth.token.length() > 0);

                case "setPref": {
                    String key = params.optString("key");
                    if (!allowedPrefKeys.contains(key)) {
                        throw new ApiException("INVALID_REQUEST", 400, 0, "", "");
                    }
                    String value = params.optString("value");
                    if (!allowedLanguages.contains(value)) {
                        throw new ApiException("INVALID_REQUEST", 400, 0, "", "");
                    }
                    // Language and the chosen flag are saved in one synchronous commit; a false
                    // return is reported as INTERNAL, not ignored.
                    if (!activity.getSharedPreferences("prefs", 0).edit().putString("language", value)
                            .putString("languageChosen", "1").commit()) {
                        throw new ApiException("INTERNAL", 0, 0, "", "");
                    }
                    return new JSONObject();
                }
                case "getPref": {
                    String key = params.optString("key");
                    if (!allowedPrefKeys.contains(key)) {
                        throw new ApiException("INVALID_REQUEST", 400, 0, "", "");
                    }
                    return new JSONObject().put("value", activity.getPreference(key));
                }

                case "login": {
                    // The identifier is trimmed before LoginAction sees it; the rest of the work
                    // is in that action, run through completeSignIn.
                    String identifier = StringUtils.trim(params.optString("identifier")).toString();
                    PendingLogin result = completeSignIn(new LoginAction(this, identifier, params));
                    return new JSONObject().put("session", result.toJson());
                }

                case "smsRequest": {
                    requireFarsiLanguage();
                    JSONObject payload = new JSONObject();
                    String phone = StringUtils.trim(params.optString("phone")).toString();
                    // After trimming, the phone must be 1 to 24 characters; its format is left to
                    // the server.
                    if (phone.length() == 0 || phone.length() > 24) {
                        throw new ApiException("PHONE_INVALID", 400, 0, "", "");
                    }
                    JSONObject data = ApiClient.request(auth.api, "/api/auth/account/desktop-sms", null,
                            new JSONObject().put("action", "request").put("phone", phone), 2);
                    // The server's resend delay is clamped to 10 to 600 seconds, with 60 when it
                    // is missing: 5 becomes 10, 900 becomes 600.
                    payload.put("resendAfter",
                            Math.min(Math.max(data.optInt("resendAfter", 60), 10), 600));
                    // Sets an activity flag to true; smsVerify and smsCancel post the same task
                    // kind with false to clear it.
                    activity.runOnUiThread(new ActivityFlagTask(true, activity, 1));
                    return payload;
                }

                case "smsVerify": {
                    requireFarsiLanguage();
                    PendingLogin result = completeSignIn(new SmsVerifyAction(this, params));
                    JSONObject payload = new JSONObject().put("session", result.toJson());
                    activity.runOnUiThread(new ActivityFlagTask(false, activity, 1));
                    return payload;
                }

                case "smsCancel": {
                    // Only drops the local SMS session; the server is not told.
                    auth.smsSession = null;
                    activity.runOnUiThread(new ActivityFlagTask(false, activity, 1));
                    return new JSONObject();
                }

                case "browserLoginStart": {
                    boolean sms = params.optBoolean("sms", false);
                    if (sms) {
                        // For SMS, the normalized language is checked here and checked again
                        // unrestricted below, so both must be "fa".
                        requireFarsiLanguage();
                    }
                    String language = LanguageUtils.normalize(currentLanguage(), false);
                    if (sms && !language.equals("fa")) {
                        throw new ApiException("INVALID_REQUEST", 400, 0, "", "");
                    }
                    // Only the challenge goes to the server; the verifier stays in the pending
                    // login for later polling.
                    Pair<String, String> challengePair = AuthStore.newChallenge();
                    String verifier = challengePair.first;
                    String challenge = challengePair.second;
                    JSONObject data = ApiClient.request(auth.api, "auth/start", null,
                            new JSONObject().put("challenge", challenge).put("deviceName", auth.deviceName), 2);
                    String flow = data.optString("flow");
                    String verificationUrlText = data.optString("verificationUrl");
                    URI base = new URI(auth.api.baseUrl);
                    URI verificationUrl = null;
                    try {
                        verificationUrl = new URI(verificationUrlText);
                    } catch (Exception ignored) {
                        // 無法解析的網址視同缺少，下面統一回 INVALID_RESPONSE
                    }
                    // The flow id must be 8 to 64 characters from letters, digits, underscore and
                    // hyphen, because it is later put into a URL unencoded. The verification URL
                    // must have the API base's scheme, host and port (getPort gives -1 when none
                    // is written, so both must omit it or agree) and the path /desktop/connect.
                    // Any other answer is INVALID_RESPONSE with 502.
                    if (!flow.matches("[A-Za-z0-9_-]{8,64}")
                            || verificationUrl == null
                            || !Objects.equals(verificationUrl.getScheme(), base.getScheme())
                            || !Objects.equals(verificationUrl.getHost(), base.getHost())
                            || verificationUrl.getPort() != base.getPort()
                            || !Objects.equals(verificationUrl.getPath(), "/desktop/connect")) {
                        throw new ApiException("INVALID_RESPONSE", 502, 0, "", "");
                    }
                    // Lifetime is clamped to 30 to 300 seconds, default 300: an answer of 600
                    // gives 300, so expiresAt is now plus 300000 ms.
                    int expiresIn = Math.min(Math.max(data.optInt("expiresIn", 300), 30), 300);
                    long expiresAt = expiresIn * 1000L + System.currentTimeMillis();
                    auth.browserLogin = new PendingBrowserLogin(flow, verifier, expiresAt, 0);
                    String target = "/desktop/connect?flow=" + flow + "&lang=" + language;
                    // For SMS the connect path is URL-encoded as the next parameter: flow abcdefgh
                    // with fa gives
                    // /login?view=sms&next=%2Fdesktop%2Fconnect%3Fflow%3Dabcdefgh%26lang%3Dfa&lang=fa.
                    String loginUrl = sms
                            ? auth.api.baseUrl + "/login?view=sms&next=" + URLEncoder.encode(target, "UTF-8") + "&lang=" + language
                            : auth.api.baseUrl + target;
                    // Posted with the same task kind that openSite uses for site URLs.
                    activity.runOnUiThread(new ActivityTextTask(activity, loginUrl, 1));
                    return new JSONObject();
                }

                case "browserLoginPoll": {
                    PendingLogin result;
                    try {
                        // A failed poll clears the login flag before rethrowing; a null result
                        // means still waiting and leaves the flag unchanged.
                        result = auth.pollBrowserLogin();
                    } catch (Throwable error) {
                        activity.setLoginActive(false);
                        throw error;
                    }
                    if (result != null) {
                        activity.setLoginActive(LanguageUtils.isLoggedIn(result));
                    }
                    if (result != null) {
                        return new JSONObject().put("session", result.toJson());
                    }
                    return new JSONObject().put("pending", true);
                }

                case "browserLoginCancel":
                    // Drops the pending flow locally only; a later poll then has nothing to
                    // continue.
                    auth.browserLogin = null;
                    return new JSONObject();

                case "session": {
                    PendingLogin result = completeSignIn(new SessionAction(2, this));
                    return new JSONObject().put("session", result.toJson());
                }

                case "logout": {
                    // Local state is cleared first: the login flag, the ticket cache and every
                    // held ticket.
                    activity.setLoginActive(false);
                    tickets.cache = null;
                    tickets.registry.releaseAll();
                    // The token is copied before clearToken so the server logout can still send
                    // it. ApiException from that call is ignored, but other failures still
                    // propagate.
                    String token = auth.token;
                    auth.clearToken();
                    if (token.length() > 0) {
                        try {
                            auth.api.post("auth/logout", token, new JSONObject());
                        } catch (ApiException ignored) {
                            // 本機已登出，伺服器端失敗不影響結果
                        }
                    }
                    return new JSONObject();
                }

                case "forget":
                    // The same local cleanup as logout, but the token is kept and the server is
                    // not called.
                    activity.setLoginActive(false);
                    tickets.cache = null;
                    tickets.registry.releaseAll();
                    return new JSONObject();

                case "account": {
                    String token = auth.token;
                    // Without a token the request is refused locally with 401 before any network
                    // call.
                    if (token.length() == 0) {
                        throw new ApiException("SIGN_IN_REQUIRED", 401, 0, "", "");
                    }
                    try {
                        return ApiClient.request(auth.api, "account", token, null, 4);
                    } catch (ApiException error) {
                        // 憑證失效時清掉本機保存的 token
                        if (error.status == 401 || AuthStore.tokenErrorCodes.contains(error.code)) {
                            auth.clearToken();
                        }
                        throw error;
                    }
                }

                case "catalog": {
                    // force defaults to false when absent and is passed straight to the ticket
                    // store.
                    Catalog catalog = tickets.catalog(params.optBoolean("force", false));
                    JSONObject payload = new JSONObject()
                            .put("sections", new JSONArray(catalog.sections));
                    ArrayList<JSONObject> items = new ArrayList<>();
                    // Each TicketInfo becomes one flat object with the same field names, kept in
                    // catalog order.
                    for (TicketInfo info : catalog.items) {
                        items.add(new JSONObject().put("id", info.id).put("title", info.title).put("brand", info.brand)
                                .put("series", info.series).put("model", info.model).put("code", info.code)
                                .put("kind", info.kind).put("section", info.section).put("search", info.search)
                                .put("label", info.label).put("folder", info.folder).put("badge", info.badge)
                                .put("sectionId", info.sectionId).put("presentation", info.presentation));
                    }
                    return payload.put("items", new JSONArray(items));
                }

                case "open": {
                    String id = params.optString("id");
                    // The callbacks go to tickets.open, which returns the ticket id along with the
                    // item's details.
                    Pair<String, TicketInfo> parts = tickets.open(id, success, failure);
                    String ticketId = parts.first;
                    TicketInfo info = parts.second;
                    return new JSONObject()
                            .put("ticket", ticketId)
                            .put("kind", info.kind)
                            .put("title", info.title);
                }

                case "release":
                    tickets.registry.release(params.optString("ticket"));
                    return new JSONObject();

                case "dial": {
                    String rawNumber = params.optString("number");
                    // The raw string, not a cleaned copy, is both checked and passed on.
                    if (!phonePattern.matches(rawNumber)) {
                        throw new ApiException("INVALID_REQUEST", 400, 0, "", "");
                    }
                    activity.runOnUiThread(new ActivityTextTask(activity, rawNumber, 2));
                    return new JSONObject();
                }

                case "copy": {
                    // The text is cut with CLIPBOARD_MAX_LENGTH (500) before it reaches the UI
                    // thread.
                    String text = StringUtils.take(CLIPBOARD_MAX_LENGTH, params.optString("text"));
                    activity.runOnUiThread(new ActivityTextTask(activity, text, 3));
                    return new JSONObject();
                }

                case "openSite": {
                    String rawPath = params.optString("path");
                    // 只接受站內絕對路徑，不允許反斜線與控制字元
                    boolean valid = rawPath.startsWith("/") && !rawPath.startsWith("//")
                            && !StringUtils.contains(rawPath, '\\');
                    for (int i = 0; valid && i < rawPath.length(); i++) {
                        // Every character below a space is refused, including tab, carriage return
                        // and newline.
                        if (rawPath.charAt(i) < ' ') {
                            valid = false;
                        }
                    }
                    if (!valid) {
                        throw new ApiException("INVALID_REQUEST", 400, 0, "", "");
                    }
                    // Trailing slashes are trimmed from baseUrl because rawPath always starts with
                    // one: "/help" gives baseUrl + "/help".
                    String url = StringUtils.trimEnd(baseUrl, '/') + rawPath;
                    activity.runOnUiThread(new ActivityTextTask(activity, url, 1));
                    return new JSONObject();
                }

                case "premiumPage": {
                    JSONObject payload = new JSONObject();
                    if (StringUtils.contains("/premium", '\\')) {
                        throw new ApiException("INVALID_RESPONSE", 400, 0, "", "");
                    }
                    HttpURLConnection connection = api.openConnection(api.baseUrl + "/premium", null,
                            "text/html,application/json,*/*");
                    String html;
                    try {
                        // A non-200 response becomes the ApiException built by errorFrom.
                        if (connection.getResponseCode() != 200) {
                            throw ApiClient.errorFrom(connection);
                        }
                        InputStream input = connection.getInputStream();
                        // The body is capped at 2 MiB (2097152 bytes) before being decoded as
                        // UTF-8.
                        byte[] body = ApiClient.readLimited(input, 2L * 1024 * 1024);
                        html = new String(body, StandardCharsets.UTF_8);
                    } catch (ApiException error) {
                        throw error;
                    } catch (IOException error) {
                        throw new ApiException("CONNECTION_FAILED", 503, 0, "", "");
                    } finally {
                        connection.disconnect();
                    }
                    return payload.put("html", html);
                }

                case "noticesSeen": {
                    JSONArray ids = params.optJSONArray("ids");
                    if (ids == null) {
                        throw new ApiException("INVALID_REQUEST", 400, 0, "", "");
                    }
                    List<Long> positiveIds = new ArrayList<>();
                    for (int i = 0; i < ids.length(); i++) {
                        // optLong gives 0 for entries that are not numbers, so those are dropped
                        // along with zero and negative ids.
                        long noticeId = ids.optLong(i);
                        if (noticeId > 0L) {
                            positiveIds.add(noticeId);
                        }
                    }
                    String token = auth.token;
                    // Nothing is sent when signed out or when no valid ids remain, yet the reply
                    // is still an empty object.
                    if (token.length() != 0 && !positiveIds.isEmpty()) {
                        // 一次最多回報 20 筆
                        List<Long> limited = positiveIds.size() > 20 ? positiveIds.subList(0, 20) : positiveIds;
                        auth.api.post("notices/seen", token, new JSONObject().put("ids", new JSONArray(limited)));
                    }
                    return new JSONObject();
                }

                case "updateCheck": {
                    // launch=1 is sent only on the first launch check that succeeds: the flag is
                    // set after the request returns, so a failed request lets a later call try
                    // launch again.
                    boolean launch = params.optBoolean("launch", false) && !updateLaunched;
                    JSONObject data = ApiClient.request(api,
                            "update?version=" + URLEncoder.encode(appVersion, "UTF-8") + "&platform=android"
                                    + (launch ? "&launch=1" : ""), null, null, 6);
                    if (launch) updateLaunched = true;
                    // The server must echo the platform "android"; any other value is
                    // INVALID_RESPONSE with 502.
                    if (!Objects.equals(data.optString("platform"), "android")) {
                        throw new ApiException("INVALID_RESPONSE", 502, 0, "", "");
                    }
                    String latest = data.optString("latest", "");
                    // A latest value that does not parse is treated as absent and reported as JSON
                    // null.
                    if (UpdateValidation.parseVersion(latest) == null) {
                        latest = null;
                    }
                    String message = UpdateValidation.cleanText(400, data.optString("message", ""));
                    boolean required = data.optBoolean("required", false);
                    JSONObject release = data.optJSONObject("release");
                    UpdateInfo verifiedUpdate = null;
                    if (release != null && latest != null) {
                        List<Integer> latestParts = UpdateValidation.parseVersion(latest);
                        List<Integer> currentParts = UpdateValidation.parseVersion(appVersion);
                        // 逐段比較主/次/修訂版號，只有較新的版本才算
                        boolean newer;
                        if (latestParts != null && currentParts != null) {
                            newer = false;
                            // Version parts are compared in order and the first difference
                            // decides. For 1.5.0 against 1.4.4 the first parts match and 5 > 4, so
                            // it is newer; equal versions leave newer false.
                            for (int i = 0; i < 3; i++) {
                                int latestPart = latestParts.get(i);
                                int currentPart = currentParts.get(i);
                                if (latestPart != currentPart) {
                                    newer = latestPart > currentPart;
                                    break;
                                }
                            }
                        } else {
                            newer = latestParts != null;
                        }
                        if (newer) {
                            JSONArray notesArray = release.optJSONArray("notes");
                            List<String> notes;
                            if (notesArray != null) {
                                // At most the first 8 notes are read, each cleaned to 200
                                // characters; notes that come out empty are dropped, so fewer than
                                // 8 may remain.
                                int count = Math.min(notesArray.length(), 8);
                                notes = new ArrayList<>();
                                for (int i = 0; i < count; i++) {
                                    String note = UpdateValidation.cleanText(200, notesArray.optString(i, ""));
                                    if (note.length() > 0) {
                                        notes.add(note);
                                    }
                                }
                            } else {
                                notes = Collections.emptyList();
                            }
                            String version = release.optString("version", "");
                            long bytes = release.optLong("bytes", 0L);
                            String sha256 = release.optString("sha256", "");
                            String signature = release.optString("signature", "");
                            String url = release.optString("url", "");
                            UpdateInfo candidate = new UpdateInfo(version, bytes, sha256, signature, notes, url);
                            // The release must name the same version as latest and have a size
                            // from 1 to 62914560 bytes (60 MiB). Its hash and signature must match
                            // their patterns, and its url must be exactly the package path for
                            // that version.
                            if (version.equals(latest) && 1L <= bytes && bytes < 62914561L
                                    && UpdateValidation.sha256Pattern.matches(sha256)
                                    && UpdateValidation.signaturePattern.matches(signature)
                                    && url.equals("/api/desktop/update/package/android/".concat(version))) {
                                // 任一更新金鑰驗章通過才視為可用
                                boolean verified = false;
                                byte[] signatureBytes = null;
                                try {
                                    signatureBytes = Base64Codec.decode(signature);
                                } catch (IllegalArgumentException ignored) {
                                    // 簽章格式錯誤即不通過
                                }
                                if (signatureBytes != null) {
                                    // The signed message is a fixed first line, then platform,
                                    // version, hash and size, each on its own line, as UTF-8:
                                    // version 1.5.0 and 1234 bytes end in "\nandroid\n1.5.0\n" +
                                    // sha256 + "\n1234".
                                    byte[] signedData = ("ExampleApp-update-v1\nandroid\n" + version + "\n" + sha256
                                            + "\n" + bytes).getBytes(StandardCharsets.UTF_8);
                                    // The loop stops at the first key that verifies; keys that
                                    // fail to decode are skipped.
                                    for (String key : updateKeys) {
                                        try {
                                            if (SignatureVerifier.verify(Base64Codec.decode(key), signedData, signatureBytes)) {
                                                verified = true;
                                                break;
                                            }
                                        } catch (IllegalArgumentException ignored) {
                                            // 無效金鑰略過
                                        }
                                    }
                                }
                                if (verified) {
                                    verifiedUpdate = candidate;
                                }
                            }
                        }
                    }
                    // State is "available" only for a verified release; required and message pass
                    // through even when it is "none".
                    JSONObject payload = new JSONObject()
                            .put("state", verifiedUpdate != null ? "available" : "none")
                            .put("current", appVersion)
                            .put("latest", latest == null ? JSONObject.NULL : latest)
                            .put("required", required)
                            .put("message", message);
                    if (verifiedUpdate != null) {
                        // Only the version and notes reach the page; the hash, size, signature and
                        // url stay native.
                        payload.put("release", new JSONObject()
                                .put("version", verifiedUpdate.version)
                                .put("notes", new JSONArray(verifiedUpdate.notes)));
                    }
                    return payload;
                }

                case "appConfig":
                    // The server's answer is returned as received, with no checking.
                    return ApiClient.request(api, "app-config", null, null, 6);

                case "exit": {
                    // Posted to the UI thread like the other screen actions, then an empty reply
                    // is returned right away.
                    activity.runOnUiThread(new ActivityTask(activity, 0));
                    return new JSONObject();
                }

                default:
                    throw new ApiException("INVALID_REQUEST", 400, 0, "", "");
            }
        } catch (Throwable error) {
            // Rethrows anything, including checked JSONException, URISyntaxException and
            // UnsupportedEncodingException, without declaring it, so callers get the original
            // exception unwrapped.
            throw sneakyThrow(error);
        }
    }

    public void requireFarsiLanguage() throws ApiException {
        // Used by the SMS branches; any language other than "fa" gives INVALID_REQUEST with 400.
        if (!currentLanguage().equals("fa")) {
            throw new ApiException("INVALID_REQUEST", 400, 0, "", "");
        }
    }

    public PendingLogin completeSignIn(SignInAction action) {
        PendingLogin result;
        try {
            // A failing action clears the login flag and rethrows. On success the flag follows
            // whether the result counts as logged in, so it may still end up false.
            result = action.execute();
        } catch (Throwable error) {
            activity.setLoginActive(false);
            throw error;
        }
        activity.setLoginActive(LanguageUtils.isLoggedIn(result));
        return result;
    }

    /**
     * Limit applied to copy text before it is posted to the UI thread.
     */
    private static final int CLIPBOARD_MAX_LENGTH = 500;

    // 不宣告受檢例外，原樣拋出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler asks for no throws
        // clause. The cast is erased and never checked at run time, so the original exception
        // passes through. The RuntimeException return type lets callers write throw
        // sneakyThrow(error), which the compiler treats as the end of the path.
        throw (T) thrown;
    }
}
