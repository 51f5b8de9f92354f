package unnamed;

/**
 * A browser sign-in that was started and not yet finished.
 */
public final class PendingBrowserLogin {

    public final String flow;
    public final String verifier;
    public final long expiresAt;
    public final int mode;

    public PendingBrowserLogin(String flow, String verifier, long expiresAt, int mode) {
        this.flow = flow;
        this.verifier = verifier;
        this.expiresAt = expiresAt;
        this.mode = mode;
    }
}
