/*
 * Asks for a username and password for a host, titled with the realm when one is given, and passes
 * them to CredentialStore.loginFromDialog together with the request the caller set. Cancel calls
 * it with nulls; OK calls it only when both fields are filled. OK's handler is attached in the
 * show listener so that an empty field can keep the dialog open. On dismissal, a live host
 * ModuleActivity gets its bottom loader hidden and its current content fragment resumed.
 */
package welbemex.kurogo.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.network.CredentialStore;
import welbemex.kurogo.util.DialogUtils;

public class BasicAuthDialog extends AppCompatDialogFragment {
    public static final String TAG = "b";

    /**
     * Must be set by the caller before the dialog is used; it is not kept in the arguments, and
     * setRetainInstance keeps this instance, and with it the request, across configuration
     * changes.
     */
    public CredentialStore.LoginRequest request;

    public static BasicAuthDialog newInstance(String host, String realm) {
        Bundle args = new Bundle();
        args.putString("host", host);
        // An empty realm is left out of the arguments, and the dialog then shows no title.
        if (!TextUtils.isEmpty(realm)) {
            args.putString("realm", realm);
        }
        BasicAuthDialog fragment = new BasicAuthDialog();
        fragment.setArguments(args);
        return fragment;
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
        Bundle arguments = getArguments();
        String host = arguments.getString("host");
        String realm = null;
        if (arguments.containsKey("realm")) {
            realm = arguments.getString("realm");
        }

        String message = "";
        // With host h the message reads the append_credentials string, a space and h; an empty
        // host gives the plain credentials prompt.
        if (TextUtils.isEmpty(host)) {
            message = getString(R.string.credentials);
        } else {
            message = getString(R.string.append_credentials) + " " + host;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (!TextUtils.isEmpty(realm)) {
            builder.setTitle(realm).setMessage(message);
        } else {
            builder.setMessage(message);
        }
        @SuppressLint("InflateParams") final View authForm = LayoutInflater.from(getContext())
                .inflate(R.layout.basic_auth_form, null);
        builder.setView(authForm);
        // The host activity is assumed to be a ModuleActivity.
        final ModuleActivity activity = (ModuleActivity) getActivity();
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling resumes the web view fragment in the content frame when it is added
                // and has a web view, then calls loginFromDialog with a null activity and null
                // credentials.
                WebViewFragment webviewFragment = (WebViewFragment) activity
                        .getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (webviewFragment != null && (webviewFragment.isInLayout()
                        || webviewFragment.isAdded())) {
                    if (webviewFragment.webView != null) {
                        webviewFragment.onResume();
                    }
                }
                CredentialStore.loginFromDialog(null, null, null, request);
                dismiss();
            }
        });
        final DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The username is trimmed but the password is not, so spaces in a password are
                // kept.
                String username = ((EditText) authForm.findViewById(R.id.basic_auth_username_text))
                        .getText().toString().trim();
                String password = ((EditText) authForm.findViewById(R.id.basic_auth_password_text))
                        .getText().toString();
                // Both fields are required; otherwise a toast repeats the prompt and, since this
                // listener replaces the builder's, the dialog stays open.
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                    CredentialStore.loginFromDialog(activity, username, password, request);
                    dismiss();
                } else {
                    DialogUtils.showToast(getString(R.string.credentials));
                }
            }
        };
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        // A builder's button closes the dialog after any click, so OK gets its own click listener
        // once the button exists.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shown) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        okListener.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                    }
                });
            }
        });

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        ModuleActivity activity = (ModuleActivity) getActivity();
        // Runs after either button dismisses; without a live activity there is nothing to reset.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.updateBottomLoader(false);

        WebViewFragment currentContentFragment =
                activity.getCurrentContentFragment();
        if (currentContentFragment != null
                && currentContentFragment.isAdded()) {
            currentContentFragment.onResume();
        }
    }
}
