/*
 * Completes a login by calling the return API named in the login bundle and routing the user to
 * the URL the server sends back. runLogin adds the from and referer URLs, taken from the bundle or
 * else from preferences, and enqueues the call with this object as the OkHttp callback. onResponse
 * parses the body into a LoginResult. On a failed login it clears the stored login key; after a
 * successful one it may show the fingerprint opt-in dialog; otherwise it calls the listener's
 * navigateTo. The static handleAction covers logout and cancel without a request. The listener is
 * held weakly and must also be a Context, and an AppCompatActivity for the dialog.
 */
package welbemex.kurogo.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.fragment.FingerprintOptInDialog;
import welbemex.kurogo.login.LoginResult;
import welbemex.kurogo.navigation.Navigator;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.util.LoginUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class LoginCallback implements Callback {

    public static final String TAG = "k";

    /**
     * The login bundle. It supplies the return API, the redirect URLs, the status and the
     * authority.
     */
    private final Bundle args;
    private final WeakReference<LoginListener> activityRef;

    private final SharedPreferences prefs;

    /**
     * Implemented by the screen that receives the final destination. isModule is true only when
     * navigating to a URL on a success path.
     */
    public interface LoginListener {
        void navigateTo(String url, boolean isModule);
    }

    public LoginCallback(LoginListener activity, Bundle parameters,
                                   SharedPreferences preferences) {
        args = parameters;
        activityRef = new WeakReference<>(activity);
        prefs = preferences;
    }

    public final void runLogin() {

        try {
            // Runs first, so the pending redirect is cleared even when the return API is missing.
            Navigator.clearLoginRedirectPending();
            String returnApi = args.getString("_kgologin_return_api");
            KgoUrl url = KgoUrl.create(returnApi);
            // When KgoUrl.create gives null, the login ends here with only a log line.
            if (url == null) {
                Log.e(TAG, "Login return API not specified");
                return;
            }

            String fromUrl = LoginUtils.getDecodedExtra(args,
                    "_kgologin_from_url");
            if (TextUtils.isEmpty(fromUrl)) {
                // A from URL in the bundle wins over the stored one. The stored copy is removed
                // whenever a non-empty from URL is added, whichever source it came from. The
                // referer URL below follows the same rule.
                fromUrl = prefs.getString("_kgologin_from_url",
                        "");
            }
            if (!TextUtils.isEmpty(fromUrl)) {
                url.addParam("_kgologin_from_url", fromUrl);
                prefs.edit().remove("_kgologin_from_url").apply();
            }

            String referrerUrl = LoginUtils.getDecodedExtra(args,
                    "_kgologin_referer_url");

            if (TextUtils.isEmpty(referrerUrl)) {
                referrerUrl = prefs.getString("_kgologin_referer_url", null);
            }

            if (!TextUtils.isEmpty(referrerUrl)) {
                url.addParam("_kgologin_referer_url", referrerUrl);
                prefs.edit().remove("_kgologin_referer_url").apply();
            }

            // Without a listener there is nowhere to navigate, so no request is sent.
            if (activityRef.get() == null) {
                return;
            }

            CacheUtils.enqueue(url.getAbsoluteUrl(), this);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Returns false only for cancel, after navigating. Logout clears the stored key for the
     * bundle's authority when clear is true and the bundle reports success. Logout, unknown and
     * missing actions all return true.
     */
    public static boolean handleAction(boolean clear, LoginListener loginListener,
            Bundle params, SharedPreferences prefs) {

        String action = params.getString("_kgologin_action");
        if (action != null) {
            switch (action) {
                case "logout":
                    Navigator.clearLoginRedirectPending();
                    if (clear && LoginUtils.loginSucceeded(params)) {
                        LoginUtils.clearStoredLoginKey(prefs,
                                params.getString("_kgologin_authority"));
                    }
                    break;
                case "cancel":
                    Navigator.clearLoginRedirectPending();
                    navigateAfterLogin(loginListener, params);
                    return false;
                default:
                    break;
            }
        }

        return true;
    }

    /**
     * On success it goes to the success URL as a module, or passes null when there is none. On
     * failure it passes the decoded failure URL.
     */
    private static void navigateAfterLogin(LoginListener loginListener,
            Bundle params) {
        if (LoginUtils.loginSucceeded(params)) {
            String successUrl = LoginUtils.getDecodedExtra(params,
                    "_kgologin_success_url");
            if (TextUtils.isEmpty(successUrl)) {
                loginListener.navigateTo(null, false);
            } else {
                loginListener.navigateTo(successUrl, true);
            }
        } else {
            String failureUrl = LoginUtils.getDecodedExtra(params,
                    "_kgologin_failure_url");
            loginListener.navigateTo(failureUrl, false);
        }
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        Log.w(TAG, "onFailure");
        // A retry is offered only while the app is in the foreground.
        if (!KurogoApplication.isInForeground()) {
            Log.w(TAG, "user left app, no way to return");
            return;
        }
        KurogoError.retryConnection((Context) activityRef.get());
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {

        if (BackgroundRefreshInterceptor.isEmptyOrTimeout(response)) {
            return;
        }

        LoginListener listener = activityRef.get();
        // The response is closed here because nothing else will read it.
        if (listener == null) {
            Log.w(TAG, "user left activity, no way to return");
            response.close();
            return;
        }

        // Set before any navigateTo call below.
        Navigator.setResultPending(true);

        if (!response.isSuccessful()) {
            Log.w(TAG, "login connection error: " + response.code() + ": "
                    + response.message());

            // A bundle with a status goes to its failure URL. Otherwise null is passed.
            if (args.containsKey("_kgologin_status")) {
                String failureUrl = LoginUtils.getDecodedExtra(args,
                        "_kgologin_failure_url");
                listener.navigateTo(failureUrl, false);
            } else {
                // API call did not redirect, just one that did not return okay
                listener.navigateTo(null, false);
            }

            response.close();
            return;
        }

        if (response.body() != null) {
            // The body is read in full and the response closed before parsing, so nothing below
            // touches the connection.
            String result = response.body().string();

            response.close();

            LoginResult loginResult = new LoginResult(result);

            Log.d(TAG, "got LoginResult " + loginResult.returnUrl);

            Bundle callbackArgs = args;

            String optOutKey = FingerprintOptInDialog.appendHostToKey(loginResult.authority);
            // Read before any navigation. A stored key, whatever its value, suppresses the opt-in
            // dialog below.
            boolean prefExists = prefs.contains(optOutKey);

            Navigator.clearLoginRedirectPending();

            // so we can call isDeviceSecure()
            Context context = (Context) listener;

            // On a secure device, an explicit false success for a login action clears the stored
            // key for the result's authority, or for the bundle's authority if the result has
            // none. It then returns to returnUrl when one is present; an empty returnUrl falls
            // through to the routing below.
            if (Navigator.isDeviceSecure(context) && loginResult.success != null
                    && !loginResult.success && "login".equals(loginResult.action)) {
                // login failure, device is secure
                String authority = loginResult.authority != null
                        ? loginResult.authority
                        : callbackArgs.getString("_kgologin_authority");
                LoginUtils.clearStoredLoginKey(AppSettings.getPreferences(), authority);

                if (!TextUtils.isEmpty(loginResult.returnUrl)) {
                    listener.navigateTo(loginResult.returnUrl, false);
                    return;
                } else {
                    Log.e(TAG, "login api return url empty");
                }
            }

            String hash = loginResult.hash;
            // A result with no success value counts as no success; action is never null.
            if (!TextUtils.isEmpty(hash) && loginResult.action.equals("login") &&
                    listener != null && Navigator.isDeviceSecure(context) &&
                    Boolean.TRUE.equals(loginResult.success)) {

                if (TextUtils.isEmpty(loginResult.returnUrl)) {
                    // The bundle's success URL fills a missing return URL, so both the dialog and
                    // the final navigation have a destination.
                    loginResult.returnUrl = LoginUtils.getDecodedExtra(callbackArgs,
                            "_kgologin_success_url");
                }

                // The opt-in dialog takes over navigation, so the method returns once it is shown;
                // when creating or showing it fails, the error is logged and navigation goes on below.
                if (!prefExists) {
                    Log.d(TAG, "open dialog, return url " + loginResult.returnUrl);
                    try {
                        DialogFragment df = FingerprintOptInDialog.newInstance(loginResult.authority,
                                loginResult.hash, loginResult.returnUrl, listener);

                        AppCompatActivity activity = (AppCompatActivity) listener;
                        df.show(activity.getSupportFragmentManager(), FingerprintOptInDialog.TAG);
                        return;
                    } catch (Exception e) {
                        Log.e(TAG, "Exception creating OptOutDialog: " + e.toString());
                    }
                }
            }

            // With a return URL, isModule is true only for an explicit success.
            if (!TextUtils.isEmpty(loginResult.returnUrl)) {
                if (listener != null) {
                    listener.navigateTo(loginResult.returnUrl, Boolean.TRUE.equals(loginResult.success));
                }
            } else {

                if (callbackArgs.containsKey("_kgologin_status")) {

                    navigateAfterLogin(listener, callbackArgs);

                } else {

                    Log.e(TAG, "error with API call, no URL provided");
                    if (listener != null) {
                        listener.navigateTo(null, false);
                    }
                }
            }
        }
    }
}
