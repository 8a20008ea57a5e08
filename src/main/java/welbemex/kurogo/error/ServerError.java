/*
 * Holds an error reported by the server, with the code, message and detail passed through
 * unchanged.
 */
package welbemex.kurogo.error;

/**
 * a server-provided error
 */
public final class ServerError extends KurogoError {
    public static final Creator<KurogoError> CREATOR = KurogoError.CREATOR;

    public ServerError(int code, String message, String detail) {
        super(code, message, detail);
    }

}
