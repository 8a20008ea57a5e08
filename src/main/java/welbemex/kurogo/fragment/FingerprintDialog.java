/*
 * Shows a fingerprint prompt and, once a fingerprint is accepted, opens the URL passed to
 * newInstance in the host ModuleActivity. onResume starts listening with a fresh
 * CancellationSignal and installs the cancel listener, and onPause cancels that signal, so the
 * sensor is only watched while the fragment is resumed. AuthCallback reports each outcome by
 * changing the icon, the status text and its color and by animating the icon; success opens the
 * URL when the animation ends and then dismisses. The negative button switches to password login
 * for the URL, and the positive one cancels, which leads the cancel listener to navigate away.
 */
package welbemex.kurogo.fragment;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.TabLoginActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.navigation.Navigator;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.util.LoginUtils;

/**
 * getColor with a theme argument, used in the callbacks, needs API level 23.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintDialog extends AppCompatDialogFragment
        implements DialogInterface.OnClickListener {
    public static final String TAG = "a";

    protected ImageView iconView;
    protected TextView statusText;

    /**
     * Replaced on each onResume, since a signal stays cancelled once onPause has cancelled it.
     */
    private CancellationSignal cancellationSignal;

    public static FingerprintDialog newInstance(String url) {
        FingerprintDialog fd = new FingerprintDialog();
        Bundle args = new Bundle();
        args.putString("url", url);
        fd.setArguments(args);
        return fd;
    }

    /**
     * Both working hardware and at least one enrolled fingerprint are needed; without either this
     * returns false.
     */
    public static boolean canUseFingerprint(Context context) {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        boolean deviceHardwareFPCapable = manager.isHardwareDetected();
        return deviceHardwareFPCapable && manager.hasEnrolledFingerprints();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the instance, with its fields, across configuration changes.
        setRetainInstance(true);
		setStyle(STYLE_NORMAL, getTheme());
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // A new callback is made on each resume; it reaches this fragment's views through the
        // outer instance.
        FingerprintManagerCompat.AuthenticationCallback authenticationCallback = new AuthCallback();

        cancellationSignal = new CancellationSignal();
        // Listening starts only when the fragment has a context, with no crypto object, flags 0
        // and no handler.
        if (getContext() != null) {
            FingerprintManagerCompat.from(getContext())
                    .authenticate(null, 0, cancellationSignal, authenticationCallback, null);
        }
        // Set on each resume; it runs whenever the dialog is cancelled, including through the
        // positive button.
        getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ModuleActivity activity = (ModuleActivity) getActivity();
                // While the toolbar carries a login loader tag and the device is secure,
                // cancelling leaves navigation alone.
                if ( activity != null
                        && activity.getToolbar().getTag(R.id.loginLoader) != null
                        && Navigator.isDeviceSecure(activity)) {
                    return;
                }
                if (activity == null || getArguments() == null) {
                    return;
                }
                // A parseable URL leads to its navigation parent's site, if it has one; an
                // unparseable one pops the back stack instead.
                KgoUrl url = KgoUrl.create(getArguments().getString("url"));
                // The pending login redirect is cleared before any navigation away.
                Navigator.clearLoginRedirectPending();
                if (url != null) {
                    KgoUrl navParentUrl = Navigator.getNavParentUrl(url);
                    if (null != navParentUrl) {
                        Navigator.switchSite(activity, navParentUrl);
                    }
                } else {
                    // With no usable URL, the activity goes back one step and the missing referrer
                    // is logged.
                    Navigator.popBack(activity);
                    Log.e(TAG, "no login refer params, no site backup url");
                }
            }
        });
    }

    /**
     * Stops listening for fingerprints
     */
    @Override
    public void onPause() {
        super.onPause();
        cancellationSignal.cancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        @SuppressLint("InflateParams") View layout = LayoutInflater.from(getContext())
                .inflate(R.layout.fragment_fingerprint, null, false);

        statusText = (TextView) layout.findViewById(R.id.fin_textViewStatus);
        // These views are filled here and later updated by AuthCallback, so they exist only after
        // onCreateDialog.
        iconView = (ImageView) layout.findViewById(R.id.fin_imageViewFingerprint);

        FragmentActivity hostActivity = getActivity();
        // Falls back to the application's current activity when the fragment is not attached.
        if (hostActivity == null) {
            hostActivity = KurogoApplication.getInstance().currentActivity;
        }
        // The negative button is labelled for password entry and the positive one as cancel; both
        // route to this fragment's onClick.
        return new AlertDialog.Builder(hostActivity)
                .setTitle(R.string.fingerprint_optin_title)
                .setView(layout)
                .setCancelable(false)
                .setNegativeButton(R.string.pwd, this)
                .setPositiveButton(android.R.string.cancel, this)
                .create();
    }

    /**
     * Each callback leaves the views alone once the fragment has no activity, since the resources
     * and theme it reads need one.
     */
    class AuthCallback extends FingerprintManagerCompat.AuthenticationCallback {
        @Override
        public void onAuthenticationError(int errMsgId, final CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
            final FingerprintDialog fragment = FingerprintDialog.this;

            if (fragment.getActivity() != null) {
                fragment.iconView.setImageResource(R.drawable.ic_fingerprint_error);
                fragment.statusText.setText(errString);
                fragment.statusText.setTextColor(fragment.getResources().getColor(
                        R.color.warning_color,
                        fragment.getActivity().getTheme()));
                // Error, help and failure each turn the icon a further 90 degrees with an
                // overshoot, so the rotation builds up across repeated failures.
                fragment.iconView
                        .animate()
                        .rotationBy(90)
                        .setInterpolator(new OvershootInterpolator(1.4f))
                        .setDuration(500);
            }
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, final CharSequence helpString) {
            // Help messages from the sensor get the same warning look as errors.
            super.onAuthenticationHelp(helpMsgId, helpString);
            final FingerprintDialog fragment = FingerprintDialog.this;

            if (fragment.getActivity() != null) {
                fragment.iconView.setImageResource(R.drawable.ic_fingerprint_error);
                fragment.statusText.setText(helpString);
                fragment.statusText.setTextColor(fragment.getResources().getColor(
                        R.color.warning_color,
                        fragment.getActivity().getTheme()));
                fragment.iconView
                        .animate()
                        .rotationBy(90)
                        .setInterpolator(new OvershootInterpolator(1.4f))
                        .setDuration(500);
            }
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            final FingerprintDialog fragment = FingerprintDialog.this;

            if (fragment.getActivity() != null) {
                // A failed match comes with no system text, so the app's own failure string is
                // shown.
                CharSequence errorMessage = getString(R.string.fingerprint_auth_failed);
                fragment.iconView.setImageResource(R.drawable.ic_fingerprint_error);
                fragment.statusText.setText(errorMessage);
                fragment.statusText.setTextColor(fragment.getResources().getColor(
                        R.color.warning_color,
                        fragment.getActivity().getTheme()));
                fragment.iconView
                        .animate()
                        .rotationBy(90)
                        .setInterpolator(new OvershootInterpolator(1.4f))
                        .setDuration(500);
            }
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            final FingerprintDialog fragment = FingerprintDialog.this;

            if (fragment.getActivity() != null) {
                fragment.iconView.setImageResource(R.drawable.ic_fingerprint_success);
                fragment.statusText.setText(fragment.getString(R.string.fingerprint_auth_success));
                fragment.statusText.setTextColor(fragment.getResources().getColor(
                        R.color.success_color,
                        fragment.getActivity().getTheme()));
                // The icon jumps to 60 degrees and decelerates back to 0, whatever rotation
                // earlier failures left.
                fragment.iconView.setRotation(60);
                fragment.iconView
                        .animate()
                        .rotation(0)
                        .setInterpolator(new DecelerateInterpolator(1.4f))
                        .setDuration(500)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The URL is opened only if the fragment is still attached with
                                // arguments, but the dialog is dismissed either way.
                                if (fragment.getActivity() != null && fragment.getArguments() != null) {
                                    ((ModuleActivity) fragment.getActivity())
                                            .openUrl(fragment.getArguments().getString("url"));
                                }
                                fragment.dismiss();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Cancelling runs the cancel listener set in onResume, which handles the navigation back.
                dialog.cancel();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Missing arguments, an unparseable URL or a detached fragment leave the dialog
                // open with nothing done.
                if (getArguments() == null) {
                    break;
                }
                KgoUrl url = KgoUrl.create(getArguments().getString("url"));
                ModuleActivity activity = (ModuleActivity) getActivity();
                if (url == null || activity == null) {
                    break;
                }
                // The url decides whether login stays inside the app or opens a tab login activity
                // for a result.
                if (LoginUtils.isNativeBrowserContext(url)) {
                    // Dismissed before the fragment loads here, but after the login activity is
                    // started in the other branch.
                    dialog.dismiss();
                    Navigator.loadFragment(activity, url);
                } else {
                    // TabLoginActivity.requestCode identifies the result when the login activity
                    // returns.
                    Navigator.startActivityWithFlags(activity,
                            TabLoginActivity.createIntent(activity, url),
                            TabLoginActivity.requestCode);
                    dialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

}
