/*
 * Loads a login page through LoginTask, a ReloadTask subclass, and turns login return urls into
 * navigation. onViewCreated and loadContent both start a LoginTask with the url stored from the
 * arguments. In the background the task either fetches and parses the page for ReloadTask's
 * delivery, or, when the url uses the app's internal scheme, passes it to handleLoginReturn. That
 * method clears stored login keys after a plain successful login, lets LoginCallback take an API
 * return, or loads the success or failure url on the UI thread. submitLogin parses a return url
 * and runs LoginCallback against the current activity.
 */
package welbemex.kurogo.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.network.CacheUtils;
import welbemex.kurogo.network.LoginCallback;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.util.LoginUtils;
import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;
import welbemex.kurogo.navigation.Navigator;
import welbemex.kurogo.navigation.PageNavigator;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.views.BottomBarLoader;
import welbemex.kurogo.webview.LoginWebViewClient;
import welbemex.kurogo.webview.WebViewUtils;

import okhttp3.Response;

/**
 * Fragment that loads a login page in a WebView and handles the login return url.
 * It also provides a helper that runs the login API call for a login return url.
 */
public class LoginFragment extends WebViewFragment {
    public static final String TAG = "f";

    /**
     * Set from the "url" argument in onViewCreated and reused by loadContent, so it stays null
     * when that argument was missing.
     */
    private String url;

    /**
     * Stores the url under "url", the key onViewCreated requires before any task is started.
     */
    public static LoginFragment newInstance(String url) {
        LoginFragment f = new LoginFragment();

        Bundle args = new Bundle();
        args.putString("url", url);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        webView = (WebView)v.findViewById(R.id.login_wview);
        bottomBar = (BottomBarLoader) v.findViewById(R.id.login_bottomBarLoader);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast throws a ClassCastException if the host activity is not a ModuleActivity; a
        // null activity skips the web view setup below.
        ModuleActivity parent = (ModuleActivity)getActivity();
        if (parent != null) {
            WebViewUtils.setup(parent, webView);
        }
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new LoginWebViewClient(parent));
        Bundle arguments = getArguments();
        // Without a url argument only a toast is shown and no task starts, so url stays null.
        if (arguments == null || !arguments.containsKey("url")) {
            Log.e(TAG, "Login Fragment has no url parameter");
            Toast.makeText(getContext(), R.string.generic_error_description, Toast.LENGTH_SHORT).show();
            return;
        }

        this.url = arguments.getString("url");
        // execute() returns at once, so the loader is hidden again before the fetch completes;
        // ReloadTask.deliverResult also hides it when a result reaches a ModuleActivity.
        if (parent != null) { parent.showBottomLoader(); }
        // The inherited pageUrl is passed as the referer, and the ReloadTask constructor marks
        // this fragment with pendingReload.
        new LoginTask(LoginFragment.this, pageUrl, url).execute();
        if (parent != null) { parent.hideBottomLoader(); }
    }

    @Override
    public void loadContent(KgoUrl uri) {
        FragmentActivity parent = getActivity();
        if(parent instanceof ModuleActivity) {
            ((ModuleActivity) parent).showBottomLoader();
        }
        // The KgoUrl argument is not read; the task reloads the url stored by onViewCreated.
        new LoginTask(LoginFragment.this, pageUrl, url).execute();
        if(parent instanceof ModuleActivity) {
            ((ModuleActivity) parent).hideBottomLoader();
        }
    }

    /**
     * Main callback from the LoginTask, this method parses the
     * response bundle; which can be either an authentication failure bundle or
     * a specific authentication API call bundle, and navigates to the success or failure url.
     * @param screenUrl The url that was loaded by the login task.
     */
    public static void handleLoginReturn(final ModuleActivity activity, String screenUrl) {
        // Runs on the LoginTask background thread when reached from fetchResponse, which is why
        // the final navigation is posted with runOnUiThread.
        Bundle params = LoginUtils.parseLoginBundle(screenUrl);
        boolean authOK = LoginUtils.loginSucceeded(params);
        // remove the stored key unless this was a cancel or a login callback
        if (!"cancel".equals(params.get("_kgologin_action"))
                && !LoginUtils.isLoginBundle(params)
                && authOK) {
            SharedPreferences sp = AppSettings.getPreferences();

            // The key is the authority followed by the home url's host, so authority "a" on a home
            // url with host "h" gives key "ah".
            String key = FingerprintOptInDialog.appendHostToKey(
                    params.getString("_kgologin_authority"));
            SharedPreferences.Editor editor = sp.edit();
            // Both removals go through the same editor, so the single apply() below commits the
            // plain key and the prefixed key together.
            editor.remove(key);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                editor.remove(EncryptServiceV23.KEY_PREFIX + key).apply();
            } else {
                editor.remove(EncryptService.KEY_PREFIX + key).apply();
            }
        }
        // When an API return is present and LoginCallback.handleAction returns true, the screen
        // url is reloaded and the success and failure urls are ignored.
        if (params.containsKey("_kgologin_return_api") &&
                LoginCallback.handleAction(
                        Navigator.isDeviceSecure(activity),
                        activity,
                        params,
                        AppSettings.getPreferences())) {
            activity.loadUrl(screenUrl, false);
            return;
        }

        // The url is chosen by authOK; if the decoded extra cannot be parsed, url is null and the
        // user is sent home with an error toast.
        final KgoUrl url;
        if (authOK) {
            url = KgoUrl.create(LoginUtils.getDecodedExtra(params, "_kgologin_success_url"));
        } else {
            Log.w(TAG, "auth api call failed?!?");

            url = KgoUrl.create(LoginUtils.getDecodedExtra(params, "_kgologin_failure_url"));
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (url == null) {
                    Log.e(TAG, "empty login return param");

                    Toast.makeText(activity, R.string.generic_error_description, Toast.LENGTH_SHORT).show();
                    Navigator.goHome(activity);
                } else {
                    Log.e(TAG, "finish callback " + url.getAbsoluteUrl());
                    PageNavigator.markLoginPending();
                    PageNavigator.loadPage(activity, url);
                }

            }
        });
    }


    /**
     * Unlike ReloadTask, this task never checks ModuleActivity.isLoadingNow or sends a Referer,
     * and it fetches only with CacheUtils.fetch.
     */
    static final class LoginTask extends ReloadTask {

        public LoginTask(LoginFragment fragment, String referer, String url) {
            super(fragment, referer, url);
        }

        @Override
        protected String[] fetchResponse(Object[] params) {
            LoginFragment fragment = (LoginFragment) fragmentRef.get();
            // cancel(true) makes AsyncTask skip onPostExecute, so deliverResult is never reached
            // for this run.
            if (fragment == null || TextUtils.isEmpty(this.url)) {
                cancel(true);
                return null;
            }


            final KgoUrl kgoUrl = KgoUrl.create(this.url);
            // Returning null without cancelling still reaches deliverResult, which returns on a
            // null result, so no error alert is shown here.
            if (kgoUrl == null) { return null; }

            final String scheme = kgoUrl.getScheme();
            // The scheme comparison ignores case; such urls are treated as login returns and never
            // fetched.
            if (scheme != null && scheme.equalsIgnoreCase(AppSettings.getInternalScheme())) {
                ModuleActivity activity = (ModuleActivity) fragment.getActivity();
                if (activity == null) { return null; }
                LoginFragment.handleLoginReturn(activity, this.url);
                return null;
            }
            // The absolute form replaces the task's url so the fetch uses a full address.
            this.url = kgoUrl.getAbsoluteUrl();

            final Response result;

            result = CacheUtils.fetch(fragment.getContext(), this.url);
            // A null response cancels the task, a redirect is closed and dropped without following
            // its Location, and an unsuccessful non-redirect is still parsed so its body is
            // delivered.
            if (result == null) {
                Log.d(TAG, "login fragment returned null: " + this.url);
                cancel(true);
                return null;
            } else if (result.isRedirect()) {
                result.close();
                return null;
            } else if (!result.isSuccessful()) {
                Log.w(ReloadTask.TAG, "login response not successful " + result.code());
            }

            // The body is parsed before close(), since closing releases it.
            String[] data = PageNavigator.parseResponse(result);
            result.close();

            return data;
        }

        @Override
        protected void onPostExecute(String[] result) {
            deliverResult(result);
        }

        @Override
        protected void deliverResult(String[] result) {
            // Results arriving while the app is in the background are dropped, and then
            // super.deliverResult, which clears pendingReload and hides the loader, does not run.
            if (isCancelled() || !KurogoApplication.isInForeground()) {
                return;
            }
            if (result == null) {
                return;
            }
            super.deliverResult(result);

        }
    }

    /**
     * Runs the login API call for the login return url.
     * @param intentUrl Url from the calling thread.
     */
    public static void submitLogin(String intentUrl) {
        // The current activity must implement LoginCallback.LoginListener, otherwise the cast
        // throws a ClassCastException.
        Bundle bundle = LoginUtils.parseLoginBundle(intentUrl);
        new LoginCallback((LoginCallback.LoginListener)KurogoApplication.getInstance().currentActivity, bundle,
                AppSettings.getPreferences()).runLogin();
    }
}
