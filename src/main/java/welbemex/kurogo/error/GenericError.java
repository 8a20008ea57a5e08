package welbemex.kurogo.error;

/**
 * a generic type error that can describe any error thrown by the system.
 */
public final class GenericError extends KurogoError {
    public static final Creator<KurogoError> CREATOR = KurogoError.CREATOR;

    protected GenericError() {
        super(0, null, null); 
        
    }

    public GenericError(int code, String message, String detail) {
        super(code, message, detail);
    }
}
