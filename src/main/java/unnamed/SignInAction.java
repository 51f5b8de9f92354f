package unnamed;

/**
 * One sign-in step that WebBridge.completeSignIn runs; it gives a PendingLogin.
 */
public interface SignInAction {

    PendingLogin execute();
}
