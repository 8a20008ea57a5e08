/*
 * An error that parcels only its code and message, with its own CREATOR in place of the shared
 * one, so the detail always comes back empty. It keeps its own copies of the code and message for
 * writing.
 */
package welbemex.kurogo.error;

import android.os.Parcel;

public final class ParcelableError extends KurogoError {
    public static final Creator<KurogoError> CREATOR = new Creator<KurogoError>() {
        @Override
        public KurogoError createFromParcel(Parcel source) {
            return new ParcelableError(source.readInt(), source.readString(), "");
        }

        @Override
        public KurogoError[] newArray(int size) {
            return new KurogoError[size];
        }
    };
    private final int errorCode;
    private String message = "";

    /**
     * create the error object for parceling
     * @param errorCode error code
     * @param message error message
     */
    public ParcelableError(int errorCode, String message, String detail) {
        super(errorCode, message, detail);
        this.errorCode = errorCode;
        this.message = message;
    }



    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // No type tag is written, so only this class's CREATOR matches the layout.
        dest.writeInt(errorCode);
        dest.writeString(message);
    }

}
