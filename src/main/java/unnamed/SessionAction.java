/*
 * Checks the stored token by fetching the account. A rejected token is cleared and reported as
 * signed out.
 */
package unnamed;

/**
 * The current session: signed in with the account while the stored token is accepted.
 */
public final class SessionAction implements SignInAction {

    public final int mode;
    public final WebBridge bridge;

    public SessionAction(int mode, WebBridge bridge) {
        this.mode = mode;
        this.bridge = bridge;
    }

    @Override
    public PendingLogin execute() {
        AuthStore auth = bridge.auth;
        String token = auth.token;
        // An empty token answers signed out without calling the site.
        if (token.length() == 0) {
            return new PendingLogin(false, null);
        }
        try {
            // Mask 4 makes this a GET, and the account JSON becomes the user.
            return new PendingLogin(true, ApiClient.request(auth.api, "account", token, null, 4));
        } catch (ApiException error) {
            // Other errors, such as CONNECTION_FAILED 503, propagate and keep the token.
            if (error.status == 401 || AuthStore.tokenErrorCodes.contains(error.code)) {
                auth.clearToken();
                return new PendingLogin(false, null);
            }
            throw error;
        }
    }
}
