/*
 * Opens a login URL in a custom tab for a module activity. It binds the custom tab service through
 * a new LoginManager, registers a one-shot lifecycle listener that unbinds that service, then
 * builds a themed tab intent and launches it with a callback that carries the URL. All of this
 * happens in the constructor, so creating an instance is what starts the launch.
 */
package welbemex.kurogo.navigation;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.TabLoginActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.config.SiteTheme;
import welbemex.kurogo.login.LoginManager;

/**
 * Opens a login page in a custom tab tinted with the site's navbar color.
 */
public class LoginLauncher {

    public static final String TAG = "a";

    public LoginLauncher(final ModuleActivity activity, final String url) {
        final LoginManager loginManager = new LoginManager();
        loginManager.bindCustomTabService(activity);
        KurogoApplication.getInstance().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            // The stopped activity is ignored here. The unbind uses the launching activity
            // captured from the constructor, and unregistering the listener makes it fire at most
            // once.
            @Override
            public void onActivityStopped(Activity thisActivity) {
                // release the login manager once any activity stops, then stop listening
                if (activity != null) {
                    loginManager.unbindCustomTabService(activity);
                }

                KurogoApplication.getInstance().unregisterActivityLifecycleCallbacks(this);
            }
        });


        // Tint the custom tab with the navbar color and open the login URL in it
        SiteTheme theme = KurogoSite.getSiteTheme();
        // With no site theme, the tab falls back to the default navbar color resource.
        int colorForTint = (theme != null) ? theme.navbarBackgroundColor :
                activity.getResources().getColor(R.color.defaultNavbarBackgroundColor);
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().setToolbarColor(colorForTint).setShowTitle(true).build();
        // setFlags replaces any flags already on the tab intent, and NO_HISTORY keeps the tab out
        // of the history stack once the user leaves it.
        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        LoginManager.openCustomTab(activity, customTabsIntent, Uri.parse(url),
                new TabLoginActivity.OpenUrlCallback(url));
    }
}
