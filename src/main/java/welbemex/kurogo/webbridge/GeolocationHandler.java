/*
 * Answers geolocation/watch and geolocation/unwatch bridge calls with a single position fix or an
 * unsubscribe acknowledgement. execute() first makes sure location services are on and the
 * fine-location permission is granted, rerunning itself after a grant. For /watch it either
 * reports a fresh enough cached location at once, or registers this handler as a LocationListener
 * and posts a timeout. The locationRequested flag is shared between onLocationChanged() and the
 * timeout Runnable: whichever runs first clears it and removes the updates, so the page gets one
 * position or one timeout error.
 */
package welbemex.kurogo.webbridge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.error.LocationTimeoutError;
import welbemex.kurogo.error.NativeError;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.util.DialogUtils;
import welbemex.kurogo.util.PermissionRequest;
import welbemex.kurogo.util.PermissionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GeolocationHandler
    extends WebBridgeHandler
    implements LocationListener
{
    public static final String TAG = GeolocationHandler.class.getSimpleName();

    /**
     * True between requestLocationUpdates() and the first fix or the timeout; the timeout Runnable
     * acts only while it is still set.
     */
    private boolean locationRequested = false;

    protected GeolocationHandler(KgoUrl request, ModuleActivity parentActivity) {
        super(request, parentActivity);
    }

    @SuppressLint("MissingPermission")
    @Override
    public final void execute() {
        final ModuleActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        // With location services off, a dialog is shown whose click listener dismisses it and,
        // unless the activity is finishing, reports an error through KurogoError; no location
        // callback is sent.
        if (!PermissionUtils.isLocationEnabled(activity)) {
            DialogUtils.showLocationServicesDialog(activity,
                new DialogInterface.OnClickListener(){
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (activity.isFinishing()) {
                            return;
                        }

                        KurogoError.reportError(activity);
                    }
            });
            return;
        }

        // On a grant the permission callback reruns execute() from the top, so the service and
        // permission checks repeat before any location is read; a denial reports an error.
        if (!PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.e("LocationUtils", "need location permission");
            PermissionUtils.requestPermission(
                activity, Manifest.permission.ACCESS_FINE_LOCATION, new PermissionRequest.PermissionCallback(){
                @Override
                public final void onGranted() {
                    if (activity.isFinishing()) {
                        return;
                    }

                    GeolocationHandler.this.execute();
                }

                @Override
                public final void onDenied() {
                    if (activity.isFinishing()) {
                        return;
                    }

                    KurogoError.reportError(activity);
                }
            });
            return;
        }

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (this.path.equals("/watch")) {
            String enableHighAccuracy = this.getRequest().getParam("enableHighAccuracy");
            boolean highAccuracy = enableHighAccuracy != null && enableHighAccuracy.equals("true");

            Location bestNotExpired = null;
            // Scans every provider's last known fix and keeps the one no older than a minute with
            // the smallest accuracy radius in meters.
            for (String provider : locationManager.getAllProviders()) {
                Location lastKnown = locationManager.getLastKnownLocation(provider);
                if (lastKnown != null) {
                    final long oneMinuteAgo = System.currentTimeMillis() - 1000 * 60;
                    if (oneMinuteAgo <= lastKnown.getTime() && (bestNotExpired == null ||
                        lastKnown.getAccuracy() < bestNotExpired.getAccuracy()))
                    {
                        bestNotExpired = lastKnown;
                    }
                }
            }
            if (bestNotExpired != null) {
                float bestAccuracy = bestNotExpired.getAccuracy();
                // A cached fix is used at once when its radius is under 100 m, or under 1000 m
                // when high accuracy was not asked for. For example, 250 m is accepted when
                // enableHighAccuracy is absent, but leads to a live request when it is "true".
                if (bestAccuracy < 100 || (bestAccuracy < 1000 && !highAccuracy)) {
                    this.onLocationChanged(bestNotExpired);
                    return;
                }
            }

            final int minDist = 1000; // lowest distance in meters requested for location update

            Criteria criteria = new Criteria();
            criteria.setCostAllowed(true);
            criteria.setBearingRequired(false);
            criteria.setSpeedRequired(false);
            if (highAccuracy) {
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
            } else {
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            }

            // The null Looper makes callbacks arrive on the calling thread's Looper, the same one
            // the timeout Handler below is bound to.
            locationManager.requestLocationUpdates(0, minDist, criteria, this, null);
            this.locationRequested = true;

            Handler handler = new Handler();
            Runnable onTimeout = new Runnable(){
                @Override
                public void run() {
                    // Does nothing once a fix has cleared the flag, so a late timeout sends no
                    // second callback.
                    if (GeolocationHandler.this.locationRequested) {
                        LocationTimeoutError error = LocationTimeoutError.locationTimeout();
                        ModuleActivity activity = GeolocationHandler.this.activityRef.get();
                        if (activity == null) {
                            Log.w(TAG, "chrome client activity reference is null");
                            return;
                        }

                        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                        locationManager.removeUpdates(GeolocationHandler.this);
                        GeolocationHandler.this.locationRequested = false;

                        // On timeout, updates are removed, the error is shown to the user, and the
                        // same error goes to the page's callback with a null result.
                        DialogUtils.showMessage(activity, error.message, error.getDetail());
                        activity.sendApiCallback(GeolocationHandler.this.callbackId, null, error);
                    }
                }
            };
            // The timeout is in milliseconds and defaults to 1500, which a non-numeric value keeps.
            int timeout = 1500;
            if (this.getRequest().getParam("timeout") != null) {
                try {
                    timeout = Integer.valueOf(this.getRequest().getParam("timeout"));
                } catch (NumberFormatException e) {}
            }
            handler.postDelayed(onTimeout, timeout);

        } else if (this.path.equals("/unwatch")) {
            // /unwatch removes this handler as listener and acknowledges with a null result and
            // null error; any other path sends nothing.
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
            activity.sendApiCallback(this.callbackId, null, null);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        ModuleActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        this.locationRequested = false;
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);

        JSONObject result = new JSONObject();
        try {
            result.put("latitude", location.getLatitude());
            result.put("longitude", location.getLongitude());
            activity.sendApiCallback(this.callbackId, result, null);

        } catch (JSONException e) {
            NativeError error = NativeError.parseError(e);
            activity.sendApiCallback(this.callbackId, null, error);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only logs the provider's name; the registered request stays in place.
        Log.w(TAG, provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
