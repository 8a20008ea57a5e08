package welbemex.kurogo.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppConstants;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.fragment.LoginFragment;
import welbemex.kurogo.url.KgoUrl;

/**
 * Client of the in-app login page (LoginFragment). The login return, a URL with the app's
 * internal scheme or prefix, goes to {@link LoginFragment#handleLoginReturn}; every other page of
 * the login flow loads in place.
 */
public class LoginWebViewClient extends WebViewClient {
    public static final String TAG = LoginWebViewClient.class.getSimpleName();

    /**
     * Held weakly so the client does not keep a finished activity from being collected. Once the
     * activity is gone, a login return is swallowed with no handler run.
     */
    private final WeakReference<ModuleActivity> activityRef;

    public LoginWebViewClient(ModuleActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!isLoginReturn(url)) {
            return false;
        }
        ModuleActivity activity = activityRef.get();
        if (activity != null) {
            LoginFragment.handleLoginReturn(activity, url);
        }
        // True even when the activity is gone, so the web view never tries to load the internal
        // URL itself.
        return true;
    }

    private static boolean isLoginReturn(String url) {
        if (url == null) {
            return false;
        }
        // The prefix match is case-sensitive; the scheme test below ignores case.
        if (url.startsWith(AppConstants.URL_PREFIX)) {
            return true;
        }
        KgoUrl kgoUrl = KgoUrl.create(url);
        String scheme = kgoUrl != null ? kgoUrl.getScheme() : null;
        return scheme != null && scheme.equalsIgnoreCase(AppSettings.getInternalScheme());
    }
}
