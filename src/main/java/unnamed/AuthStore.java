/*
 * Keeps the sign-in state shared by the bridge's threads in volatile fields. The token is loaded
 * from preferences at construction, saved by signedIn and removed by clearToken. pollBrowserLogin
 * asks the site whether a pending browser sign-in has finished, and on success it also goes
 * through signedIn. newChallenge makes the verifier and challenge pair for such a sign-in.
 */
package unnamed;

import android.util.Pair;

import com.ictomobile.app.MainActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The signed-in state: the token (kept in the activity's preferences), the SMS session and a
 * pending browser sign-in.
 */
public final class AuthStore {

    /**
     * SessionAction treats these codes like HTTP 401, as a rejected token to clear.
     */
    public static final Set<String> tokenErrorCodes = SetUtils.of("TOKEN_INVALID", "TOKEN_EXPIRED");

    public final ApiClient api;
    public final MainActivity storage;
    public final String deviceName;
    /**
     * "" means signed out, which SessionAction checks before calling the site.
     */
    public volatile String token;
    /**
     * SmsVerifyAction clears this after a successful verify.
     */
    public volatile String smsSession;
    public volatile PendingBrowserLogin browserLogin;

    public AuthStore(ApiClient api, MainActivity storage, String deviceName) {
        this.api = api;
        this.storage = storage;
        this.deviceName = deviceName;
        // storage.preferences must already be assigned, as MainActivity.onCreate does before
        // building this.
        this.token = storage.preferences.getString("token", "");
    }

    // The verifier and its SHA-256 challenge, both URL-safe Base64 without padding.
    public static Pair<String, String> newChallenge() {
        // 32 bytes give a 43-character verifier; the 32-byte digest also encodes to 43 characters.
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String verifier = encoder.encodeToString(random);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return new Pair<>(verifier, encoder.encodeToString(digest));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    // Null while the browser sign-in is still pending.
    public PendingLogin pollBrowserLogin() {
        // The field is read once, so the checks and the request all use the same pending login.
        PendingBrowserLogin login = browserLogin;
        if (login == null) {
            throw new ApiException("INVALID_REQUEST", 400, 0, "", "");
        }
        // expiresAt is in epoch milliseconds. An expired login is dropped, so the next poll gets
        // INVALID_REQUEST instead.
        if (System.currentTimeMillis() > login.expiresAt) {
            browserLogin = null;
            throw new ApiException("LOGIN_EXPIRED", 410, 0, "", "");
        }
        // Defaults mask 2 sends no token; the answer's pending flag says whether to keep polling.
        JSONObject data = ApiClient.request(api, "auth/poll", null,
                new JSONObject(Map.of("flow", login.flow, "verifier", login.verifier)), 2);
        // An absent pending flag counts as finished, so signedIn then requires a token in the
        // answer.
        if (data.optBoolean("pending", false)) {
            return null;
        }
        // Cleared before signedIn, so an answer without a token still ends the pending login.
        browserLogin = null;
        return signedIn(data);
    }

    public PendingLogin signedIn(JSONObject data) {
        String newToken = data.optString("token");
        // An empty token leaves the stored one untouched and throws INVALID_RESPONSE.
        if (newToken.isEmpty()) {
            throw new ApiException("INVALID_RESPONSE", 502, 0, "", "");
        }
        token = newToken;
        // The in-memory token is updated first; apply saves to preferences asynchronously.
        storage.preferences.edit().putString("token", newToken).apply();
        // user is null when the answer has no user object.
        return new PendingLogin(true, data.optJSONObject("user"));
    }

    public void clearToken() {
        token = "";
        storage.preferences.edit().remove("token").apply();
    }
}
