package welbemex.kurogo.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.CookieCache;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import welbemex.kurogo.application.KurogoApplication;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Class to obtain cookies from the WebView that correspond to saved page paths.
 *
 * This is also implemented as a singleton so that we only have one definitive, canonical copy of
 * cookies persisted to keep this reliable.
 *
 */
public final class WebViewCookieJar extends PersistentCookieJar {

    public static final String TAG = "e";

    /**
     * getInstance is synchronized, so two threads at first use cannot each build a jar.
     */
    private static volatile WebViewCookieJar instance;

    private static volatile CookieCache sessionCache;
    private static volatile SharedPrefsCookiePersistor persistor;
    private final CookieManager cookieManager = CookieManager.getInstance();

    /**
     * Bound to the looper of the thread that first creates the jar; that thread must have one, or
     * the Handler constructor throws.
     */
    private final Handler handler = new Handler(Looper.myLooper());

    private WebViewCookieJar(SharedPrefsCookiePersistor cookiePersistor) {
        // The static setters record the cache and persistor so loadForRequest can prune both
        // directly.
        super(createSessionCache(), setPersistor(cookiePersistor));
    }

    private static synchronized SharedPrefsCookiePersistor setPersistor(SharedPrefsCookiePersistor sharedPrefsCookiePersistor) {
        persistor = sharedPrefsCookiePersistor;
        return persistor;
    }

    private static synchronized CookieCache createSessionCache() {
        sessionCache = new SetCookieCache();
        return sessionCache;
    }

    /**
     * Obtains or creates the singleton instance.  Should be called with the context
     * of the application being used.
     *
     * @param context source context
     * @return singleton instance of the this cookie jar.
     */
    public static synchronized WebViewCookieJar getInstance(Context context) {
        if (null == instance) {
            instance = new WebViewCookieJar(new SharedPrefsCookiePersistor(context));
        }
        return instance;
    }

    /**
     * Clears all session cookies saved both for the WebView stored cookies, as well as
     * any internally stored using OkHttp.
     */
    @Override
    public synchronized void clearSession() {
        super.clearSession();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Front of the queue so the WebView session cookies go before any pending setCookie
            // posts that came earlier.
            handler.postAtFrontOfQueue(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    cookieManager.removeSessionCookies(new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object value) {
                            if (!((Boolean) value).booleanValue()) {
                                Log.w(TAG, "no session cookies cleared");
                            }
                            cookieManager.flush();
                        }
                    });
                }
            });

        } else {
            cookieManager.removeSessionCookie();
        }

        // Flush cookies to persistent storage
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // flush runs right away while the removal is still queued on the handler; it runs
            // again once the removal is done.
            cookieManager.flush();
        }

        // createInstance must precede getInstance on the old API; the other methods call
        // getInstance alone and rely on this or other setup.
        CookieSyncManager.createInstance(KurogoApplication.getInstance());
        CookieSyncManager.getInstance().sync();
    }

    /**
     * <p>
     * Adds the cookie to the WebView CookieManager as well as the internal cache
     * </p><p>
     * The WebView CookieManager is updated with the "url" string of the request.
     * </p>
     *
     * @param url     URL being modified, stored as a HttpUrl
     * @param cookies List of cookies assigned to the URL.
     */
    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        super.saveFromResponse(url, cookies);
        final String urlString = url.toString();
        for (final Cookie cookie : cookies) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and up setCookie is posted to the handler thread, so the WebView gets
                // the cookie after this method returns.
                handler.post(new Runnable() {
                    @SuppressLint("NewApi")
                    @Override
                    public void run() {
                        cookieManager.setCookie(urlString, cookie.toString(), new ValueCallback() {
                            @Override
                            public void onReceiveValue(Object value) {
                                // Ignore
                            }
                        });
                    }
                });
            } else {
                cookieManager.setCookie(urlString, cookie.toString());
            }
        }

        // Flush cookies to persistent storage
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * <p>
     * Loads cookies from both the internal cache and the WebView CookieManager for the
     * selected URL when a request is being made.
     * </p>
     * <p>
     * Cookies from the internal cache that match the URL come first; cookies from the
     * WebView are added only if no cached cookie with the same name exists.
     * </p>
     */
    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl httpUrl) {
        // Expired persistent cookies and all session cookies are pruned from the cache and
        // persistor on every request.
        List<Cookie> expiredCookies = new ArrayList<>();
        List<Cookie> validCookies = new ArrayList<>();
        for (Iterator<Cookie> it = sessionCache.iterator(); it.hasNext(); ) {
            Cookie currentCookie = it.next();
            // Non-persistent and expired cookies are dropped from the cache and the persistor
            if (currentCookie.persistent()) {
                // expiresAt is in epoch milliseconds, the same unit as System.currentTimeMillis.
                if (currentCookie.expiresAt() < System.currentTimeMillis()) {
                    expiredCookies.add(currentCookie);
                    it.remove();
                } else if (currentCookie.matches(httpUrl)) {
                    validCookies.add(currentCookie);
                }
            } else {
                expiredCookies.add(currentCookie);
                it.remove();
            }
        }
        persistor.removeAll(expiredCookies);

        ArrayList<Cookie> cookies = new ArrayList(validCookies);

        String cookiesString = cookieManager.getCookie(httpUrl.toString());
        if (!TextUtils.isEmpty(cookiesString)) {

            StringTokenizer cookieTokenizer = new StringTokenizer(cookiesString, ";");

            String domain = httpUrl.host();
            // WebView cookies lack a domain, so the top private domain (host when none) is used;
            // for a.b.example.com that gives example.com.
            if (httpUrl.topPrivateDomain() != null) {
                domain = httpUrl.topPrivateDomain();
            }

            // One builder is reused; every field set later is overwritten on each pass, so no
            // values carry over between cookies.
            Cookie.Builder builder = new Cookie.Builder();
            while (cookieTokenizer.hasMoreTokens()) {
                // Cookie values may themselves contain '=' signs, so only the first one
                // separates the name from the value.
                String token = cookieTokenizer.nextToken();
                // A token such as "k=a=b" yields name "k" and value "a=b"; tokens with no '=' are
                // skipped.
                int equalSignIndex = token.indexOf('=');
                if (equalSignIndex != -1) {
                    String name = token.substring(0, equalSignIndex).trim();
                    String cookieValue = token.substring(equalSignIndex + 1).trim();

                    if (null != domain) {
                        Cookie cookie = builder.domain(domain)
                                .name(name)
                                .value(cookieValue)
                                .build();

                        // Do not add to the list if a cookie from cache exists
                        boolean cookieExist = false;
                        // Matching is by name only, so a cache cookie hides a WebView cookie with
                        // the same name whatever its domain or path.
                        for (Cookie cookieFromCache : validCookies) {
                            if (null != cookieFromCache.name()
                                    && cookieFromCache.name().equals(cookie.name())) {
                                cookieExist = true;
                                break;
                            }
                        }
                        if (!cookieExist) {
                            cookies.add(cookie);
                        }
                    }
                }
            }
        }

        return cookies;
    }

    /**
     * Clears the internal webkit cookie backing database as well as
     * the okhttp3 persistent cookies
     *
     */
    @Override
    public synchronized void clear() {
        super.clear();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            handler.post(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    // Removal is posted to the handler while flush runs at once, so the WebView
                    // store is flushed again once it is emptied.
                    cookieManager.removeAllCookies(new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object value) {
                            cookieManager.flush();
                        }
                    });
                }
            });
        } else {
            cookieManager.removeAllCookie();
        }

        // Flush cookies to persistent storage
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }

    }
}
