/*
 * Carries only a message and detail; its code is always 0.
 */
package welbemex.kurogo.error;

public final class MessageError extends KurogoError {
    public static final Creator<KurogoError> CREATOR = KurogoError.CREATOR;

    public MessageError(String message, String detail) {
        super(0, message, detail);
    }

}
