package welbemex.kurogo.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.MalformedURLException;
import java.util.concurrent.atomic.AtomicInteger;

import welbemex.kurogo.activity.BaseActivity;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.network.BackgroundRefreshInterceptor;
import welbemex.kurogo.network.CredentialStore;
import welbemex.kurogo.network.KurogoHttpClient;
import welbemex.kurogo.network.WebViewCookieJar;
import welbemex.kurogo.views.BottomBarLoader;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * The application: holds the current activity and the app-wide UI state, counts started
 * activities to tell foreground from background, follows connectivity, and at start-up prepares
 * the settings, the HTTP client, Picasso, Firebase and the saved or default site.
 */
public class KurogoApplication extends Application {
    public static final String TAG = KurogoApplication.class.getSimpleName();

    /**
     * Application meta-data key of the default site URL.
     */
    private static final String META_DEFAULT_SITE_URL = "DefaultSiteURL";

    /**
     * Android keeps the user's channel settings per ID, so changing this string creates a separate
     * channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "kurogo_notifications";

    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes of disk cache.
     */
    private static final long HTTP_CACHE_SIZE = 20L * 1024 * 1024;

    private static volatile KurogoApplication instance;

    /**
     * Set by BaseActivity.onResume; read from OkHttp and AsyncTask threads. Never reset, so it may
     * be a finishing activity.
     */
    public volatile AppCompatActivity currentActivity;

    public AlertDialog networkDialog;
    public boolean networkAlertActive;
    public BottomBarLoader bottomBarLoader;

    /**
     * Connectivity as last seen: set at start-up and on every connectivity broadcast.
     */
    public volatile boolean networkAvailable;

    /**
     * Whether a failed hello is reported to the user.
     */
    public boolean showConnectionErrors = true;

    public Context appContext;

    /**
     * Null when Firebase could not be initialised (no google-services configuration).
     */
    public FirebaseApp firebaseApp;

    /**
     * Activities between onStart and onStop. When one activity starts another, the new one starts
     * before the old one stops, so a count stays above zero where a flag would drop.
     */
    private final AtomicInteger startedActivities = new AtomicInteger();

    /**
     * The system broadcast and the app's local one share this receiver. Neither intent is read,
     * and connectivity is checked again each time.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            networkAvailable = isNetworkAvailable(context);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so static helpers such as getInstance work during the rest of start-up.
        instance = this;
        appContext = getApplicationContext();

        // Settings come first: everything below and the first activity read them
        AppSettings.init(this);

        // Seeded before the receivers are registered, so the flag holds a value before any
        // broadcast arrives.
        networkAvailable = isNetworkAvailable(this);
        IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, connectivityFilter);
        // The app also broadcasts CONNECTIVITY_ACTION locally when a request finds no network
        LocalBroadcastManager.getInstance(this).registerReceiver(connectivityReceiver, connectivityFilter);

        initHttpClient();
        initPicasso();
        initFirebase();
        restoreSite();
    }

    /**
     * Builds the shared client. Runs on the main thread, which the cookie jar's Handler binds to.
     */
    private void initHttpClient() {
        OkHttpClient client = new OkHttpClient.Builder()
                .cache(new Cache(new File(getCacheDir(), "http"), HTTP_CACHE_SIZE))
                .cookieJar(WebViewCookieJar.getInstance(this))
                .authenticator(new CredentialStore())
                .addInterceptor(new BackgroundRefreshInterceptor())
                // BackgroundRefreshInterceptor follows redirects itself
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
        // Assigned before initPicasso, whose downloader is built from KurogoHttpClient.
        KurogoHttpClient.client = client;
    }

    private void initPicasso() {
        try {
            // setSingletonInstance throws IllegalStateException when an instance already exists.
            Picasso.setSingletonInstance(new Picasso.Builder(this)
                    .downloader(new KurogoHttpClient().new HeaderInterceptor())
                    .build());
        } catch (IllegalStateException e) {
            // Picasso keeps one instance per process
            Log.w(TAG, "Picasso already set up: " + e.getMessage());
        }
    }

    private void initFirebase() {
        try {
            // initializeApp can return null or throw. Either way the field is null and
            // notifications are off.
            firebaseApp = FirebaseApp.initializeApp(this);
        } catch (Exception e) {
            firebaseApp = null;
        }
        if (firebaseApp == null) {
            Log.w(TAG, "Firebase is not configured, no push notifications");
        }
    }

    /**
     * Sets the saved site, or the default site when none was selected.
     */
    private void restoreSite() {
        String siteUrl = AppSettings.getBaseUrl();
        // An empty saved URL counts as none. The default may itself be null when the manifest
        // lacks DefaultSiteURL.
        if (TextUtils.isEmpty(siteUrl)) {
            siteUrl = getDefaultSiteUrl();
        }
        try {
            new KurogoSite(siteUrl);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Cannot restore site " + siteUrl + ": " + e.toString());
        }
    }

    public static KurogoApplication getInstance() {
        return instance;
    }

    // ==============================
    // Foreground tracking, called from BaseActivity.onStart / onStop

    public static void onAppForeground() {
        KurogoApplication app = instance;
        if (app != null) {
            app.startedActivities.incrementAndGet();
        }
    }

    public static void onAppBackground() {
        KurogoApplication app = instance;
        // The count never stays below zero. An onStop without a matching onStart would give -1,
        // and it is reset to 0.
        if (app != null && app.startedActivities.decrementAndGet() < 0) {
            app.startedActivities.set(0);
        }
    }

    public static boolean isInForeground() {
        KurogoApplication app = instance;
        // Before the application is created this reports background.
        return app != null && app.startedActivities.get() > 0;
    }

    /**
     * Whether there is an activity to show UI on or post to.
     */
    public static boolean hasCurrentActivity() {
        KurogoApplication app = instance;
        return app != null && app.currentActivity != null;
    }

    public static boolean isNetworkAvailable(Context context) {
        return BaseActivity.networkCheck(context);
    }

    // ==============================
    // Manifest and notification values

    /**
     * The default site URL, application meta-data DefaultSiteURL.
     */
    public static String getDefaultSiteUrl() {
        Bundle metaData = AppSettings.getMetaData();
        // Null when the manifest has no meta-data or no DefaultSiteURL entry.
        return metaData != null ? metaData.getString(META_DEFAULT_SITE_URL) : null;
    }

    /**
     * False when the site requires geolocation (hello capability continuous-geolocation).
     */
    public static boolean canContinueWithoutLocation() {
        // Before init the answer is true, so location is not required.
        return AppSettings.getPreferences() == null
                || !AppSettings.getPreferences().getBoolean("AppRequiresGeolocation", false);
    }

    public static String getNotificationChannelId() {
        return NOTIFICATION_CHANNEL_ID;
    }

    /**
     * The FCM sender ID the app accepts messages from (RemoteMessage.getFrom()); "" without
     * Firebase, so no message matches.
     */
    public static String getNotificationSource() {
        KurogoApplication app = instance;
        if (app != null && app.firebaseApp != null) {
            String senderId = app.firebaseApp.getOptions().getGcmSenderId();
            if (senderId != null) {
                return senderId;
            }
        }
        return "";
    }
}
