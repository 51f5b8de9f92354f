/*
 * Checks the identifier and password, then posts them with the device name to auth/login.
 * AuthStore.signedIn stores the token from the answer.
 */
package unnamed;

import java.util.Map;

import org.json.JSONObject;

/**
 * Sign-in with an e-mail or phone and a password.
 */
public final class LoginAction implements SignInAction {

    public final WebBridge bridge;
    public final String identifier;
    public final JSONObject params;

    public LoginAction(WebBridge bridge, String identifier, JSONObject params) {
        this.bridge = bridge;
        this.identifier = identifier;
        this.params = params;
    }

    @Override
    public PendingLogin execute() {
        // Either pattern is enough. The identifier is checked first, so a bad identifier is
        // reported even when the password is also missing.
        if (!WebBridge.emailPattern.matches(identifier) && !WebBridge.phonePattern.matches(identifier)) {
            throw new ApiException("IDENTIFIER_INVALID", 400, 0, "", "");
        }
        String password = params.optString("password");
        if (password.isEmpty()) {
            throw new ApiException("PASSWORD_REQUIRED", 400, 0, "", "");
        }
        AuthStore auth = bridge.auth;
        // Mask 2 sends no Authorization header, even while an older token is stored.
        JSONObject data = ApiClient.request(auth.api, "auth/login", null, new JSONObject(
                Map.of("identifier", identifier, "password", password, "deviceName", auth.deviceName)), 2);
        // signedIn throws INVALID_RESPONSE when the answer carries no token.
        return auth.signedIn(data);
    }
}
