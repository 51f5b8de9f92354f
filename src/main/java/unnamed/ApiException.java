package unnamed;

/**
 * An error answer of the site or of the bridge, as the page sees it.
 */
public final class ApiException extends RuntimeException {

    public final String code;
    public final int status;
    public final int retryAfter;
    public final String message;
    public final String requestId;

    public ApiException(String code, int status, int retryAfter, String message, String requestId) {
        super(code + " " + status + (message.isEmpty() ? "" : ": " + message));
        this.code = code;
        this.status = status;
        this.retryAfter = retryAfter;
        this.message = message;
        this.requestId = requestId;
    }
}
