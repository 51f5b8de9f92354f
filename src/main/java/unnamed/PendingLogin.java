package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outcome of a sign-in step, as the page sees it.
 */
public final class PendingLogin {

    public final boolean signedIn;
    public final JSONObject user;

    public PendingLogin(boolean signedIn, JSONObject user) {
        this.signedIn = signedIn;
        this.user = user;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("signedIn", signedIn).put("user", user == null ? JSONObject.NULL : user);
    }
}
