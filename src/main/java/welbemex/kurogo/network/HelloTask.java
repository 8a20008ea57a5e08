/*
 * Runs the hello on an AsyncTask worker thread and then starts the follow-up requests.
 * doInBackground stops when the activity is gone or another hello is pending. Otherwise it claims
 * HelloRequest's pending flag, fetches synchronously and passes the response to
 * HelloRequest.handleResponse. onPostExecute restores site state and sends the config, navigation,
 * menu and notification-registration requests as needed. It also runs a permission check on a
 * showing location splash, may start continuous location updates, and registers the activity as a
 * menu and theme listener when it implements those interfaces.
 */
package welbemex.kurogo.network;

import android.Manifest;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.config.LocationProvider;
import welbemex.kurogo.config.SiteTheme;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.fragment.LocationSplashFragment;
import welbemex.kurogo.fragment.PermissionCheckRunnable;
import welbemex.kurogo.util.PermissionUtils;

import okhttp3.Response;

public class HelloTask extends AsyncTask {

    public static final String TAG = "g";
    /**
     * Static, so each new HelloTask replaces the activity that any task reads.
     */
    private static WeakReference<AppCompatActivity> activityRef;

    /**
     * Static, and only the two-argument constructor assigns it. It keeps the last params passed,
     * and tasks built later without params still send them.
     */
    private static HashMap<String, List<String>> extraParams;

    /**
     * Written in doInBackground and read in onPostExecute. When it is null, no follow-up requests
     * are sent.
     */
    private Response response;
    public HelloRequest hello = new HelloRequest();

    public HelloTask(AppCompatActivity activity) {
        activityRef = new WeakReference(activity);
    }

    public HelloTask(AppCompatActivity activity, HashMap<String, List<String>> params) {
        extraParams = params;
        activityRef = new WeakReference(activity);
    }

    /**
     * The fragment is registered as a site listener so errors from this hello reach it. The
     * fragment must be attached to an AppCompatActivity.
     */
    public HelloTask(LocationSplashFragment fragment) {
        KurogoSite.addSiteListener(fragment);
        activityRef = new WeakReference<AppCompatActivity>((AppCompatActivity) fragment.getActivity());
    }

    protected Object doInBackground(Object[] unusedParams) {

        AppCompatActivity activity = activityRef.get();

        if (activity == null || HelloRequest.isRequestPending()) {
            // A cancelled AsyncTask does not call onPostExecute, so no follow-up requests are
            // made.
            cancel(true);
            Log.e(TAG, "hello cancelled");
            return null;
        }

        HelloRequest.setRequestPending(true);

        if (extraParams != null) {
            hello.queryParams = extraParams;
        }

        // Blocks this worker thread until the hello returns.
        response = hello.fetchSync(activity);
        // Such a response is not handled. The task is not cancelled and response is non-null, so
        // onPostExecute still sends the follow-up requests.
        if (response != null && BackgroundRefreshInterceptor.isEmptyOrTimeout(response)) {
            HelloRequest.setRequestPending(false);
            return null;
        }

        // A null response means the request failed. The flag is marked deferred, and
        // requestPending is cleared so that a retry can ask again.
        if (response == null) {
            HelloRequest.setRequestPending(false);
            cancel(true);
            Log.e(TAG, "hello canceled");
            if (KurogoApplication.getInstance().showConnectionErrors) {
                KurogoError.reportError(activity);
            }
            HelloRequest.setResponseDeferred(true);
            return null;
        }

        // handleResponse then clears requestPending itself on every path.
        HelloRequest.setResponseDeferred(false);
        hello.handleResponse(response);

        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (response == null) {
            return;
        }
        KurogoSite.restoreState();

        // Without a bundled config, sites, site config, navigation and notification registration
        // are all fetched, and the extra params go to the first three. With a bundled config, only
        // the parts KurogoSite lacks are fetched, plus registration.
        if (!AppSettings.isConfigBundled()) {

            SiteConfigRequest siteConfig = new SiteConfigRequest();
            SitesRequest sites = new SitesRequest();
            NavigationRequest navigation = new NavigationRequest();
            NotificationRegistrationRequest request = new NotificationRegistrationRequest(
                    KurogoApplication.getInstance(), "register");

            if (extraParams != null) {
                sites.queryParams = extraParams;
                siteConfig.queryParams = extraParams;
                navigation.queryParams = extraParams;
            }

            sites.fetch();
            siteConfig.fetch();
            navigation.fetch();
            request.fetch();

            HelloRequest.setRequestPending(false);

        } else {

            if (KurogoSite.getSiteTheme() == null
                    || KurogoSite.getSiteHomeHasNavigation() == null
                    || KurogoSite.getNavigationGroupLinks() == null) {

                SiteConfigRequest siteConfig = new SiteConfigRequest();
                siteConfig.fetch();
            }

            if (KurogoSite.getNavigationMenu() == null) {
                MenuRequest navigationMenuRequest = new MenuRequest("navigation");
                navigationMenuRequest.fetch();
            }

            if (KurogoSite.getUserMenu() == null) {
                MenuRequest userMenuRequest = new MenuRequest("user");
                userMenuRequest.fetch();
            }

            NotificationRegistrationRequest request = new NotificationRegistrationRequest(
                    KurogoApplication.getInstance(), "register");
            request.fetch();
        }

        // If the location splash is showing, its permission check runs on its activity unless that
        // activity is finishing.
        Fragment f = hello.findContentFragment();
        if (f != null && LocationSplashFragment.TAG.equals(f.getTag())) {
            LocationSplashFragment splash = (LocationSplashFragment) f;
            ModuleActivity taskActivity = (ModuleActivity) splash.getActivity();
            if (taskActivity != null && !taskActivity.isFinishing()) {
                taskActivity.runOnUiThread(new PermissionCheckRunnable(splash, taskActivity));
            }
        }

        // Continuous updates start only when the AppRequiresGeolocation entry of the metadata is
        // true, location is available, and fine location permission is granted.
        if (AppSettings.getMetaData() != null &&
                AppSettings.getMetaData().getBoolean("AppRequiresGeolocation", false) &&
                !LocationProvider.getInstance().isLocationUnavailable() &&
                PermissionUtils.hasPermission(KurogoApplication.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            LocationProvider.getInstance().startContinuousUpdates();
        }

        AppCompatActivity activity = activityRef.get();
        if (activity instanceof KurogoSite.MenuListener) {
            KurogoSite.addMenuListener((KurogoSite.MenuListener) activity);
        }

        if (activity instanceof SiteTheme.ThemeListener) {
            SiteTheme.registerListener((SiteTheme.ThemeListener) activity);
        }
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        super.onProgressUpdate(values);
    }
}
