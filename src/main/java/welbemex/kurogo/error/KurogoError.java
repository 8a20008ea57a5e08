/*
 * Defines the parcelable base for the app's errors, holding a code, message and detail, plus
 * static helpers that report a failure to the user. writeToParcel writes a type tag and then the
 * code, message and detail, and the shared CREATOR reads them back in that order and picks the
 * subclass by tag, so the two switches must change together. reportError and retryConnection
 * either send a local broadcast of the platform connectivity action when the network is down, or
 * call showErrorAlert, which runs on the UI thread and picks a dialog, a network alert or a toast.
 */
package welbemex.kurogo.error;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.BaseActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.navigation.Navigator;
import welbemex.kurogo.util.DialogUtils;

/**
 * Base error type. The shared CREATOR rebuilds each subclass that reuses it from its type tag.
 */
public abstract class KurogoError implements Parcelable {
    @SuppressWarnings("unused")
    public static final Creator<KurogoError> CREATOR = new Creator<KurogoError>() {
        @Override
        public KurogoError createFromParcel(Parcel source) {
            // Stays null when the tag matches none of the names below, so an unknown tag comes
            // back as a null error.
            KurogoError error = null;
            // the type tag is written first, see writeToParcel
            String type = source.readString();
            int code = source.readInt();
            String errorMessage = source.readString();
            String detail = source.readString();
            if (type.equals("Server")) {
                error = new ServerError(code, errorMessage, detail);
            } else if (type.equals("Native")){
                error = new NativeError(code, errorMessage, detail);
            } else if (type.equals("Message")) {
                // The message constructor fixes the code at 0, so the code read above is dropped.
                error = new MessageError(errorMessage, detail);
            } else if (type.equals("LocationTimeout")) {
                // its code, message and detail are fixed, and come from the same resources
                error = LocationTimeoutError.locationTimeout();
            } else if (type.equals("Generic")) {
                error = new GenericError(code, errorMessage, detail);
            }
            return error;
        }

        @Override
        public KurogoError[] newArray(int size) {
            return new KurogoError[size];
        }
    };

    public static final String TAG = "b";

    public final int code;
    public String message = "";
    private String detail = "";
    /**
     * Not written by writeToParcel, so it does not survive parceling.
     */
    public Object payload;

    /**
     * Reports an error to the user in the given context.
     */
    public static void reportError(final Context context) {
        // Reports nothing for a null context or while the app is not in the foreground;
        // retryConnection skips this foreground check.
        if (context == null || !KurogoApplication.isInForeground()) {
            return;
        }

        // Without a network, a local broadcast of the platform connectivity action goes out in
        // place of the alert.
        if (context instanceof BaseActivity) {
            if (!KurogoApplication.isNetworkAvailable(context)) {
                Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                showErrorAlert((BaseActivity) context);
            }
        }

        // Checked on its own after the branch above, so a module activity is also sent home on its
        // UI thread.
        if (context instanceof ModuleActivity) {
            ((ModuleActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Navigator.goHome((ModuleActivity) context);
                }
            });
        }
    }

    public static void retryConnection(final Context context) {
        if (context == null) {
            return;
        }
        if (context instanceof BaseActivity) {
            if (!KurogoApplication.isNetworkAvailable(context)) {
                Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                showErrorAlert((BaseActivity) context);
            }
        }
    }

    /**
     * Finishing is checked both before posting and inside the runnable, since the activity may
     * start finishing before the runnable runs.
     */
    public static void showErrorAlert(final AppCompatActivity activity) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing()) {
                        return;
                    }
                    if (activity instanceof ModuleActivity) {
                        ((ModuleActivity) activity).updateBottomLoader(false);
                    }

                    // With a network the user gets a generic error dialog; without one, a module
                    // activity gets the network alert if it already shows content, or the
                    // launch-time handling if not, and any other activity gets a long toast.
                    if (KurogoApplication.isNetworkAvailable(activity)) {
                        DialogUtils.showMessage(activity,
                                activity.getString(R.string.generic_error_page_title),
                                activity.getString(R.string.generic_error_description));
                    } else if (activity instanceof ModuleActivity) {
                        if (((ModuleActivity) activity).getCurrentContentFragment() != null) {
                            BaseActivity.showNetworkAlert();
                            Log.e(TAG, "network error");
                        } else {
                            BaseActivity.networkErrorAtLaunch((ModuleActivity) activity);
                            Log.e(TAG, "network error, site start, show dialog");
                        }
                    } else {
                        Log.e(TAG, "generic error, activity is not main");
                        Toast.makeText(activity, R.string.generic_error_description,
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    public KurogoError(int errCode, String msg, String detail) {
        code = errCode;
        message = msg;
        this.detail = detail;
    }


    /**
     * Returns an empty string when the stored detail is null, which the constructor allows.
     */
    public final String getDetail() {
        return detail != null ? detail : "";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // For code 404, message "Not found" and a null detail, the result is "Error (404): Not
        // found".
        sb.append("Error (").append(code).append(")");

        if (message!= null) {
            sb.append(": ").append(message);
        }

        if (detail != null) {
            sb.append(" - ").append(detail);
        }

        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each subclass that reuses the shared CREATOR writes its type tag.
        if (this instanceof ServerError) {
            dest.writeString("Server");
        } else if (this instanceof NativeError) {
            dest.writeString("Native");
        } else if (this instanceof MessageError) {
            dest.writeString("Message");
        } else if (this instanceof LocationTimeoutError) {
            dest.writeString("LocationTimeout");
        } else if (this instanceof GenericError) {
            dest.writeString("Generic");
        }
        // These follow the tag in the order createFromParcel reads them; a null message or detail
        // is written as a null string and read back as null.
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(detail);
    }

}
