/*
 * An error type with a general constructor plus factories for a blank error and for a parse
 * failure.
 */
package welbemex.kurogo.error;

import android.content.Context;

import welbemex.kurogo.R;
import welbemex.kurogo.application.KurogoApplication;

public final class NativeError extends KurogoError {
    private static final int NATIVE_ERROR_BLANK = 112;

    public static final Creator<KurogoError> CREATOR = KurogoError.CREATOR;

    public NativeError(int code, String message, String detail) {
        super(code, message, detail);
    }

    public static NativeError blank() {
        // Uses empty strings, not null, for the message and detail.
        return new NativeError(NATIVE_ERROR_BLANK, "", "");
    }

    public static NativeError parseError(Exception e) {
        Context context = KurogoApplication.getInstance();
        // The exception's message becomes the detail, so the detail may be null.
        return new NativeError(6938,
                context.getResources().getString(R.string.error_json_parse),
                e.getMessage());
    }

}
