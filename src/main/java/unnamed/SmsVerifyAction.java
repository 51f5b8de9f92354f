/*
 * Trims and checks the phone and the code, then posts a verify action to the SMS endpoint. On
 * success it drops the SMS session and stores the returned token.
 */
package unnamed;

import java.util.Map;

import org.json.JSONObject;

/**
 * Sign-in with the code of an SMS sent to the phone.
 */
public final class SmsVerifyAction implements SignInAction {

    public final WebBridge bridge;
    public final JSONObject params;

    public SmsVerifyAction(WebBridge bridge, JSONObject params) {
        this.bridge = bridge;
        this.params = params;
    }

    @Override
    public PendingLogin execute() {
        String phone = StringUtils.trim(params.optString("phone")).toString();
        // The length is counted after trimming, so a 25-character phone is rejected.
        if (phone.length() == 0 || phone.length() > 24) {
            throw new ApiException("PHONE_INVALID", 400, 0, "", "");
        }
        String code = StringUtils.trim(params.optString("code")).toString();
        if (code.length() == 0) {
            throw new ApiException("CODE_INVALID", 400, 0, "", "");
        }
        AuthStore auth = bridge.auth;
        // The leading slash sends this under the site root rather than /api/desktop/.
        JSONObject data = ApiClient.request(auth.api, "/api/auth/account/desktop-sms", null, new JSONObject(
                Map.of("action", "verify", "phone", phone, "code", code, "deviceName", auth.deviceName)), 2);
        // Cleared only after the request succeeds; a failed verify leaves the session for another
        // try.
        auth.smsSession = null;
        return auth.signedIn(data);
    }
}
