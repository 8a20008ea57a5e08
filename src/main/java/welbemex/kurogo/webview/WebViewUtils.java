package welbemex.kurogo.webview;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import welbemex.kurogo.application.AppSettings;

import okhttp3.Cookie;

/**
 * Settings and cookies shared by the app's web views.
 */
public final class WebViewUtils {
    public static final String TAG = WebViewUtils.class.getSimpleName();

    private WebViewUtils() {
    }

    /**
     * Turns on what the site's pages use (JavaScript, DOM storage, geolocation) and sends the
     * app's user agent, the same one the HTTP client sends.
     */
    public static void setup(Context context, WebView webView) {
        WebSettings settings = webView.getSettings();
        // Also required by the interception script, which only runs with JavaScript on.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setUserAgentString(AppSettings.getUserAgent());
    }

    /**
     * Copies the cookies the HTTP client has stored (network.WebViewCookieJar keeps them with a
     * SharedPrefsCookiePersistor) into the web view's CookieManager, so pages shown in the web view
     * carry the same session. Expired cookies are skipped.
     */
    public static void syncCookies(Context context, WebView webView) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are set per web view, and only from Lollipop on.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        long now = System.currentTimeMillis();
        for (Cookie cookie : new SharedPrefsCookiePersistor(context).loadAll()) {
            // A cookie expiring exactly now is still copied; only ones already past are skipped.
            if (cookie.expiresAt() < now) {
                continue;
            }
            String url = (cookie.secure() ? "https://" : "http://") + cookie.domain() + cookie.path();
            cookieManager.setCookie(url, cookie.toString());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            // Before Lollipop, getInstance throws unless createInstance ran first.
            CookieSyncManager.createInstance(context);
            CookieSyncManager.getInstance().sync();
        }
    }
}
