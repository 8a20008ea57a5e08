/*
 * Runs app startup behind a splash animation. When its view is created it sends the hello request
 * through HelloTask if the network is up, or opens a cached home page if not. Site errors come in
 * through onSiteEvent and lead to a permission request, the cached home, the error screen or a
 * retry dialog. The location path runs from checkLocationAccess through permissionCallback and a
 * location request to onLocationChanged, which sends hello with location parameters. The persisted
 * "locationPermissionsRefused" setting records a refusal and stops checkLocationAccess from asking
 * again. retryPending allows one retry per pause.
 */
package welbemex.kurogo.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ErrorActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.config.LocationProvider;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.navigation.Navigator;
import welbemex.kurogo.navigation.PageNavigator;
import welbemex.kurogo.network.CacheUtils;
import welbemex.kurogo.network.HelloRequest;
import welbemex.kurogo.network.HelloTask;
import welbemex.kurogo.util.DialogUtils;
import welbemex.kurogo.util.PermissionRequest;
import welbemex.kurogo.util.PermissionUtils;

/**
 * Splash fragment shown while the site configuration loads. When its view is created it sends
 * the hello request.
 */
public class LocationSplashFragment extends Fragment
        implements com.google.android.gms.location.LocationListener, KurogoSite.SiteListener {
    /**
     * Log tag, also used by PermissionCheckRunnable.
     */
    public static String TAG = "j";

    /**
     * Allows a single retry of the hello request; set again when the fragment pauses.
     */
    private boolean retryPending = true;

    /**
     * Shared result handler passed to every permission request made here and in
     * PermissionCheckRunnable.
     */
    public PermissionRequest.PermissionCallback permissionCallback = new PermissionRequest.PermissionCallback() {

        @Override
        public void onGranted() {
            AppSettings.putBoolean("locationPermissionsRefused", false);
            // A null location makes loadWithLocation ask LocationProvider for one, or load without
            // location if location services are off.
            loadWithLocation(null);
        }

        @Override
        public void onDenied() {
            Log.w(TAG, "user refused location permission");
            final ModuleActivity activity = (ModuleActivity) getActivity();

            // The permission result can arrive after the fragment has left its activity; nothing
            // is done then.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // When the system will not show a rationale, the refusal is stored, hello is sent
            // without a location and the cached home is loaded.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                AppSettings.putBoolean("locationPermissionsRefused", true);
                startDataLoad(activity);
                loadCachedHome(activity);
                return;
            }

            // Otherwise the rationale dialog is shown: its first listener asks again, its second
            // stores the refusal and loads without location.
            DialogUtils.showLocationPermissionDialog(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    PermissionUtils.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, permissionCallback);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppSettings.putBoolean("locationPermissionsRefused", true);
                    dialog.dismiss();
                    startDataLoad(activity);
                }
            });
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.splash, container, false);

        return v;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // isRequestInFlight stops a second hello while one is still running.
        if (getContext() != null  && KurogoApplication.isNetworkAvailable(getContext())) {
            if (!HelloRequest.isRequestInFlight()) {
                new HelloTask(this).execute();
            }
        } else {
            // Offline, the home page opens only if its URL is known and cached; otherwise nothing
            // loads here.
            if (!TextUtils.isEmpty(KurogoSite.getHomeUrl()) && CacheUtils.isCached(KurogoSite.getHomeUrl())) {
                PageNavigator.loadHome((ModuleActivity) getActivity());
                Log.w(TAG, "load home screen from cache");
            }
        }

        if (getActivity() != null) {
            ModuleActivity activity = (ModuleActivity) getActivity();
            // Clears the toolbar tag stored under the loginLoader key.
            activity.getToolbar().setTag(R.id.loginLoader, null);
            View boxView = getActivity().findViewById(R.id.splashBusyBox);
            // Cast requires the splash box background to be an AnimationDrawable; start runs its
            // frames.
            AnimationDrawable boxAnimation = (AnimationDrawable) boxView.getBackground();
            boxAnimation.start();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pausing arms one more retry.
        retryPending = true;
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Removes this listener, so site events stop reaching a stopped fragment.
        KurogoSite.removeSiteListener(this);
    }

    /**
     * Checks location services and the location permission, then requests the location.
     */
    public final void checkLocationAccess() {
        final ModuleActivity activity = (ModuleActivity) getActivity();

        if (activity == null || activity.isFinishing()) {
            return;
        }

        // if location services are off or the location permission is missing, prompt the user
        if (!PermissionUtils.isLocationEnabled(activity) ||
                !PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {

            // The dialogs are built inside a UI thread runnable, which checks services and
            // permission again.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!PermissionUtils.isLocationEnabled(activity)) {
                        DialogUtils.showLocationServicesDialog(activity, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // If the app cannot continue without location, the dialog just
                                // closes and nothing loads; otherwise the refusal is stored and
                                // hello is sent without location.
                                if (KurogoApplication.canContinueWithoutLocation()) {
                                    Log.w(TAG, "continue without location services/permission");
                                    AppSettings.putBoolean("locationPermissionsRefused", true);
                                    startDataLoad((ModuleActivity) KurogoApplication.getInstance().currentActivity);
                                }
                            }
                        });
                    } else if (!PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // A refusal stored earlier ends this path with no prompt and no load.
                        if (AppSettings.getBoolean("locationPermissionsRefused")) {
                            return;
                        }
                        // A rationale dialog is shown when the system asks for one; otherwise the
                        // permission is requested directly.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            DialogUtils.showLocationPermissionDialog(activity, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    PermissionUtils.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, permissionCallback);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppSettings.putBoolean("locationPermissionsRefused", true);
                                    dialog.dismiss();
                                    startDataLoad(activity);
                                }
                            });
                        } else {
                            PermissionUtils.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, permissionCallback);
                        }
                    }
                }
            });

            // Returns so that no location is requested while services or permission are missing.
            return;
        }

        // The location arrives in onLocationChanged through this listener.
        LocationProvider.getInstance().requestLocation(activity, this);
    }

    @Override
    public final void onSiteEvent(final KurogoError error) {
        Log.w(TAG, "site change error: " + error.toString());

        final ModuleActivity activity = (ModuleActivity) getActivity();

        if (activity == null || activity.isFinishing()) {
            return;
        }

        // The error code picks the handling; code 113 is only logged.
        switch(error.code) {
            case 113:
                Log.w(TAG, "not connected error");
                return;
            // Requests the permission or falls back to the cached home.
            case 9:
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Request the permission if it was not requested yet or a rationale can be shown
                        if ((getContext() != null
                                && !AppSettings.getRequestedPermissions().contains(Manifest.permission.ACCESS_FINE_LOCATION)
                                || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION))
                                && !PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            Log.e(TAG, "site change callback, request location permission");
                            PermissionUtils.requestPermission((AppCompatActivity) getActivity(), Manifest.permission.ACCESS_FINE_LOCATION, permissionCallback);
                            return;
                        }
                        Log.w(TAG, "location denied");
                        loadCachedHome(activity);
                    }
                });
                return;
            default: {
                // Server reset errors open the error screen instead of the dialog.
                if (ErrorActivity.isServerResetError(error)) {
                    Log.w(TAG, "template for error");
                    Navigator.showError(activity, error);
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A hello already running (for example from a retry) suppresses the
                        // dialog.
                        if (HelloRequest.isRequestInFlight()) {
                            return;
                        }

                        // Empty message or detail falls back to the generic connection error
                        // strings.
                        String errorMessage = TextUtils.isEmpty(error.message) ? getString(R.string.error_connection_not_established) : error.message;
                        String errorDetails = TextUtils.isEmpty(error.getDetail()) ? getString(R.string.error_connection_not_established_detail) : error.getDetail();
                        AlertDialog dialog = DialogUtils.createDialog((ModuleActivity) getActivity(), errorMessage, errorDetails);
                        // Retry calls retryLoad, which acts once, and again after a pause (retryPending).
                        dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.common_retry), new RetryClickListener(LocationSplashFragment.this));
                        // Cancel restores the default site and then also goes through retryLoad.
                        dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new RestoreSiteClickListener(LocationSplashFragment.this, dialog));
                        dialog.show();
                    }
                });
            }
        }
    }

    /**
     * Always dismisses the dialog; a new request is sent only while attached and added, once and
     * again after each pause.
     */
    final void retryLoad(DialogInterface dialog) {
        dialog.dismiss();

        // Retry only while attached and added, and only once until the next pause
        if (getActivity() == null || !isAdded() || !retryPending) {
            return;
        }

        // The flag is cleared after sending, so a second tap before the next onPause only
        // dismisses the dialog.
        new HelloTask(this).execute();
        retryPending = false;
        Log.e(TAG, "retry");
    }

    /**
     * Loads the cached home at most once per splash background view: the view's tag marks that it
     * ran, and an empty home URL skips it; login is marked pending before loading.
     */
    static void loadCachedHome(ModuleActivity activity) {
        if (activity.findViewById(R.id.splashBackground) != null
                && activity.findViewById(R.id.splashBackground).getTag() == null
                && !TextUtils.isEmpty(KurogoSite.getHomeUrl())) {
            activity.findViewById(R.id.splashBackground).setTag(true);
            PageNavigator.markLoginPending();
            PageNavigator.loadHome(activity);
        }
    }

    /**
     * Static so PermissionCheckRunnable and the dialog listeners can call it; a null location
     * builds parameters without a position.
     */
    public static void startDataLoad(ModuleActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        new HelloTask(activity, LocationProvider.buildLocationParams(null)).execute();
    }

    public final void loadWithLocation(Location location) {
        final ModuleActivity activity = (ModuleActivity) getActivity();

        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Without location services, load without a location
        if (!PermissionUtils.isLocationEnabled(activity)) {
            startDataLoad(activity);
            return;
        }

        // With a location, the site info is saved before hello is sent from the application's
        // current activity with that location's parameters.
        if (location != null) {
            KurogoSite.saveSiteInfo();
            new HelloTask(KurogoApplication.getInstance().currentActivity, LocationProvider.buildLocationParams(location)).execute();
        } else {
            // Request a location; the listener reloads once one arrives.
            LocationProvider.getInstance().requestLocation(getActivity(), this);
            // Continuous updates start only when the AppRequiresGeolocation preference is true and
            // the provider does not report location as unavailable.
            if (AppSettings.getPreferences() != null
                    && AppSettings.getPreferences().getBoolean("AppRequiresGeolocation", false)
                    && !LocationProvider.getInstance().isLocationUnavailable()) {
                LocationProvider.getInstance().startContinuousUpdates();
            }
        }
    }

    @Override
    public final void onLocationChanged(Location location) {
        // Every update goes through loadWithLocation, so each one sends a hello request.
        loadWithLocation(location);
    }
}
