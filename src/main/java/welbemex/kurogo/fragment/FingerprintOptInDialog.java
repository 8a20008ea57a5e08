package welbemex.kurogo.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;

import java.lang.ref.WeakReference;

import welbemex.kurogo.R;
import welbemex.kurogo.network.LoginCallback;
import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;
import welbemex.kurogo.config.KurogoSite;

/**
 * Opt-in dialog for encryption of login keys.
 */

public class FingerprintOptInDialog extends AppCompatDialogFragment
        implements DialogInterface.OnClickListener {
    public static final String TAG = "g";
    // Only a weak reference to the caller is kept, so that it is not leaked
    private static WeakReference<LoginCallback.LoginListener> callbackRef;

    public static FingerprintOptInDialog newInstance(
            String fingerId, String loginTokenAPI, String returnURL, LoginCallback.LoginListener calling) {
        FingerprintOptInDialog dialog = new FingerprintOptInDialog();
        Bundle args = new Bundle();
        // The fingerprint id is stored under the key TAG and read back with the same key in
        // onClick.
        args.putString(TAG, fingerId);
        args.putString("loginTokenAPI", loginTokenAPI);
        args.putString("returnURL", returnURL);
        dialog.setArguments(args);
        // do not pass, just save as a weak ref, lest we leak
        FingerprintOptInDialog.callbackRef =
                new WeakReference<>(calling);
        return dialog;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setStyle(STYLE_NORMAL, getTheme());
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        int title, body;
        if (FingerprintDialog.canUseFingerprint(getContext())) {
            title = R.string.fingerprint_optin_title;
            body = R.string.fprint_optin_prompt;
        } else {
            title = R.string.opt_title;
            body = R.string.opt_body;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(body)
                .setCancelable(true)
                .setNegativeButton(R.string.no, this)
                .setPositiveButton(R.string.yes, this);
        // hand this fragment to the dialog's parameters as a listener
        builder.setOnDismissListener(this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                // Both buttons end in dismiss(); the return navigation happens in onDismiss.
                dismiss();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                Bundle args = getArguments();
                // The encryption service has to match the API level, as in the key removal in
                // LoginFragment.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    getContext().startService(EncryptServiceV23.newIntent(getContext(),
                                    args.getString(TAG), args.getString("loginTokenAPI")));
                } else {
                    getContext().startService(EncryptService.newIntent(getContext(),
                            args.getString(TAG), args.getString("loginTokenAPI")));
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The return page is opened only while the caller is still alive.
        // The reference is gone when the dialog is restored in a new process.
        LoginCallback.LoginListener listener = callbackRef != null ? callbackRef.get() : null;
        if (listener != null) {
            // Return user at the return page
            listener.navigateTo(
                    getArguments().getString("returnURL"), true);
        } else {
            Log.e(TAG, "calling object is null");
        }
    }

    /**
     * Used as a shared preference key
     */
    public static String appendHostToKey(String key) {
        // The key is the given key with the home URL's host appended, so each site keeps its own
        // keys.
        return key + Uri.parse(
                KurogoSite.getHomeUrl()).getHost();
    }

}
