package welbemex.kurogo.login;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.v7.app.AppCompatActivity;

/**
 * Custom tab helper for the login pages: binds the custom tabs service while an activity is
 * started and opens login URLs in a custom tab. It keeps no login data.
 */
public class LoginManager {

    public static final String TAG = LoginManager.class.getSimpleName();

    private CustomTabsClient client;
    private CustomTabsServiceConnection connection;

    /**
     * Called instead of opening a tab when no browser on the device supports custom tabs.
     */
    public interface LoginResultListener {
        void onLoginComplete(AppCompatActivity activity);
    }

    /**
     * Opens the uri in a custom tab from the browser that provides the custom tabs service; without
     * one, the listener gets the activity and opens the uri itself.
     */
    public static void openCustomTab(AppCompatActivity activity, CustomTabsIntent customTabsIntent,
            Uri uri, LoginResultListener listener) {
        // Null when no installed browser provides the custom tabs service.
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            // no custom tabs browser installed
            if (listener != null) {
                listener.onLoginComplete(activity);
            }
            return;
        }
        // Pinning the package opens the tab in that browser instead of whatever app handles the
        // URL.
        customTabsIntent.intent.setPackage(packageName);
        customTabsIntent.launchUrl(activity, uri);
    }

    /**
     * Binds the custom tabs service so the browser is warmed up before the tab opens. Does nothing
     * when already bound or when no browser provides the service.
     */
    public void bindCustomTabService(Activity activity) {
        // Only one connection is kept for unbinding, so a second bind would leave the first one
        // bound.
        if (connection != null) {
            return;
        }
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            return;
        }
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient tabsClient) {
                client = tabsClient;
                client.warmup(0L);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                client = null;
            }
        };
        // A failed bind is forgotten so that a later call can retry. It also keeps unbind from
        // releasing a service that was never bound.
        if (!CustomTabsClient.bindCustomTabsService(activity, packageName, connection)) {
            connection = null;
        }
    }

    public void unbindCustomTabService(Activity activity) {
        if (connection == null) {
            return;
        }
        // unbindService throws for a connection that is not bound. The null check above and the
        // clearing below keep this to once per bind.
        activity.unbindService(connection);
        client = null;
        connection = null;
    }
}
