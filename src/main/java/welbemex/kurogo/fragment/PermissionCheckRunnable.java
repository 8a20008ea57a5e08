/*
 * Decides whether to ask for fine location permission or open the cached home page, with results
 * going to the fragment's shared permissionCallback. Apps whose preferences do not require
 * geolocation go straight to the cached home. When permission is missing and no refusal is stored,
 * it shows the rationale dialog or requests directly; in every other case it loads the cached
 * home.
 */
package welbemex.kurogo.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.util.DialogUtils;
import welbemex.kurogo.util.PermissionUtils;

public final class PermissionCheckRunnable implements Runnable {

    final LocationSplashFragment fragment;
    final ModuleActivity activity;

    public PermissionCheckRunnable(LocationSplashFragment fragment, ModuleActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }
    @Override
    public void run() {
        // With null preferences the && short-circuits and the permission checks below still run.
        if (AppSettings.getPreferences() != null && !AppSettings.getPreferences().getBoolean("AppRequiresGeolocation", false)) {
            LocationSplashFragment.loadCachedHome(activity);
            return;
        }

        // Asks only when permission is missing and no refusal is stored; a held permission or a
        // stored refusal leads to the cached home.
        if (!PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) &&
                !AppSettings.getBoolean("locationPermissionsRefused")) {
            Log.e(LocationSplashFragment.TAG, "OKHello callback, location permission request");
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // First listener requests again; second stores the refusal and sends hello without
                // location.
                DialogUtils.showLocationPermissionDialog(activity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        PermissionUtils.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, fragment.permissionCallback);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettings.putBoolean("locationPermissionsRefused", true);
                        dialog.dismiss();
                        LocationSplashFragment.startDataLoad(activity);
                    }
                });
            } else {
                // No rationale is needed, so the system request is made directly.
                PermissionUtils.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, fragment.permissionCallback);
            }
        } else{
            LocationSplashFragment.loadCachedHome(activity);
        }
    }
}
