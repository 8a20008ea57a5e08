/*
 * Supplies the device location to the app through Google Play services' fused location API, with a
 * stored last location as fallback. A single lazily created instance owns a static API client.
 * When the client connects, it either serves a pending one-shot listener from requestLocation or
 * starts continuous updates. Continuous updates arrive in onLocationChanged, which saves the
 * coordinates to preferences and starts a SiteLocateTask with them as lat/lon parameters. The
 * AppRequiresGeolocation preference gates both the connection at startup and getLocationParams.
 * setRequiresGeolocation flips that preference, starting or tearing down updates, while connection
 * failures offer a Play services resolution or an error dialog, guarded by the resolving flag.
 */
package welbemex.kurogo.config;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.network.SiteLocateTask;
import welbemex.kurogo.util.DialogUtils;
import welbemex.kurogo.util.PermissionUtils;

public class LocationProvider implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener{
    
    public static final String TAG = "b";

    /**
     * Created lazily in getInstance, and its constructor may already connect the API client.
     */
    private static volatile LocationProvider instance = null;
    /**
     * Pending one-shot listener, set by requestLocation and cleared after it receives a location;
     * while it is set, onLocationChanged hands updates to it instead of saving them and locating
     * the site.
     */
    private static volatile com.google.android.gms.location.LocationListener listener = null;
    /**
     * Shared by every instance; it is null until getApiClient builds it, and it is reset to null
     * when geolocation is turned off while the client is connected.
     */
    private static volatile GoogleApiClient apiClient;
    /**
     * True while a resolution or error dialog is in progress, so further connection failures don't
     * open another one; the dialog listeners at the end of the class reset it.
     */
    private static volatile boolean resolving = false;
    private volatile Location lastLocation;
    /**
     * True once continuous updates have been requested with this provider as the listener; it
     * keeps startContinuousUpdates from registering a second time.
     */
    private volatile boolean continuous = false;

    private LocationRequest locationRequest;
    private final LocationRequest oneShotRequest;

    private LocationProvider() {
        // update interval and fastest interval in milliseconds
        LocationRequest request = new LocationRequest();
        // 60000 ms gives a derived fastest interval of 10000 ms (60000 / 6).
        request.setInterval(60000L);
        
        request.setFastestInterval(10000L);

        // Continuous updates also require the device to move at least 500 metres.
        request.setSmallestDisplacement(500.0F);

        locationRequest = request;
        // A one-shot listener gets a single update at the same pace, after which it is removed.
        oneShotRequest = new LocationRequest().setInterval(60000L).setFastestInterval(10000L).setNumUpdates(1);

        // Only when the app requires geolocation does the constructor restore the saved location
        // and connect; otherwise nothing connects until requestLocation or startContinuousUpdates
        // calls getApiClient.
        if (AppSettings.getPreferences() != null && AppSettings.getPreferences().getBoolean("AppRequiresGeolocation", false)) {
            SharedPreferences pref = AppSettings.getPreferences();
            if (pref != null) {
                // Coordinates are stored as floats, with -1 returned for a missing key; if any of
                // the three values is missing, lastLocation stays null.
                double latitude = pref.getFloat("LastSavedLocationLatitude", -1);
                double longitude = pref.getFloat("LastSavedLocationLongitude", -1);
                long time = pref.getLong("LastSavedLocationTime", -1);

                if ((latitude != -1) && (longitude != -1) && (time != -1)) {
                    lastLocation = new Location("passive");
                    lastLocation.setLatitude(latitude);
                    lastLocation.setLongitude(longitude);
                    lastLocation.setTime(time);
                }
            }

            getApiClient();
        }
    }

    /**
     * Creates the provider on the first call, and that construction may read preferences and
     * connect the API client.
     */
    public static LocationProvider getInstance() {
        if (instance == null) {
            instance = new LocationProvider();
        }
        return instance;
    }

    // used to see if geolocation updates are being requested
    public boolean isLocationUnavailable() {
        // continuous turns on when geolocation setting is enabled
        return !continuous && lastLocation == null;
    }

    /**
     * Builds the client and starts connecting it only once; later calls return the same client,
     * whose callbacks all go to this provider.
     */
    private GoogleApiClient getApiClient() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(KurogoApplication.getInstance())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            apiClient.connect();   
        }
        return apiClient;
    }

    @Override
    public void onConnected(Bundle data) {
        // Without fine location permission, nothing is requested on connect: neither the pending
        // one-shot nor continuous updates.
        if (!PermissionUtils.hasPermission(apiClient.getContext(), "android.permission.ACCESS_FINE_LOCATION")) {
            Log.e(TAG, "need location permission!");
            return;
        }

        try {
            if (listener != null) {
                Location lastKnown = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                // A fused last location younger than 300000 ms (five minutes) is served at once;
                // for example, one taken 200000 ms ago is delivered, while one 400000 ms old
                // triggers a one-shot request instead.
                if (lastKnown != null && System.currentTimeMillis() - lastKnown.getTime() < 300000) {
                    lastLocation = lastKnown;
                    listener.onLocationChanged(lastLocation);
                    listener = null;
                } else
                    LocationServices.FusedLocationApi.requestLocationUpdates(getApiClient(), oneShotRequest, listener, Looper.getMainLooper());
            } else {
                // With no one-shot pending, connecting starts continuous updates, and their
                // results reach onLocationChanged.
                LocationProvider.getInstance().startContinuousUpdates();
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Location request without permission");
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.w(TAG, "Google API connection suspended! Error code: " + cause);
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
        Log.e(TAG, " Google API connection failed!");
        // A current activity is needed to host the resolution screen or the dialog.
        if (KurogoApplication.getInstance().currentActivity == null || resolving)
            return;

        if (connectionResult.hasResolution()) {
            try {
                resolving = true;
                Activity activity = KurogoApplication.getInstance().currentActivity;
                // Launches the Play services resolution screen from the current activity with
                // request code 9.
                connectionResult.startResolutionForResult(activity, 9);
            } catch (IntentSender.SendIntentException sendExcp) {
                Log.w(TAG, "API client error getting location for site " + sendExcp.getMessage());
            }
            // Nothing receives the resolution's result, so a later failure may be resolved again.
            resolving = false;
        } else {
            Log.w(TAG, "API client error getting location for site " + connectionResult.getErrorMessage());
            if (KurogoApplication.getInstance().currentActivity != null) {
                DialogUtils.showPlayServicesError(connectionResult.getErrorCode(), dismissListener, cancelListener);
                // Stays true until the dialog is cancelled or dismissed, which blocks further
                // dialogs in the meantime.
                resolving = true;
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location changes nothing, leaving lastLocation and any pending listener as they
        // were.
        if (location == null) {
            Log.w(TAG, "location changed, client is not returning data");
            return;
        }

        lastLocation = location;

        // A pending one-shot listener takes this update and is then cleared; that update is
        // neither saved nor used to locate the site.
        if (listener != null) {
            listener.onLocationChanged(location);
            listener = null;
        } else {
            lastLocation = location;

            // Latitude and longitude are narrowed to float for storage, so restored coordinates
            // keep only about seven significant digits.
            if (lastLocation != null && AppSettings.getPreferences() != null) {
                SharedPreferences.Editor editor = AppSettings.getPreferences().edit();
                editor.putFloat("LastSavedLocationLatitude", (float) lastLocation.getLatitude());
                editor.putFloat("LastSavedLocationLongitude", (float) lastLocation.getLongitude());
                editor.putLong("LastSavedLocationTime", lastLocation.getTime());
                editor.apply();
            }

            // getLocationParams returns null unless AppRequiresGeolocation is set, so the task can
            // receive null parameters.
            new SiteLocateTask(KurogoApplication.getInstance().currentActivity, getInstance().getLocationParams()).execute();
        }
    }

    /**
     * apply updates the in-memory preferences at once. So if the instance doesn't exist yet,
     * getInstance below builds it with the flag already on, which connects the client, and the
     * client then starts continuous updates on connect.
     */
    public static void setRequiresGeolocation(boolean on) {
        if (AppSettings.getPreferences() != null) {
            SharedPreferences.Editor editor = AppSettings.getPreferences().edit();
            editor.putBoolean("AppRequiresGeolocation", on);
            editor.apply();

            if (on) {
                // isLocationUnavailable is false only when updates already run or a location is
                // held; since startContinuousUpdates skips when already continuous, updates start
                // here only when a location is known and none are running.
                if (!getInstance().isLocationUnavailable()) {
                    getInstance().startContinuousUpdates();
                    Log.w(TAG, "start continuous listener");
                }
            } else {
                // Clears continuous, so turning geolocation on again can start updates anew.
                getInstance().stopContinuousUpdates();
                // The client is dropped only if it is connected, and then the next getApiClient
                // call builds and connects a fresh one.
                if (apiClient != null && apiClient.isConnected()) {
                    apiClient.disconnect();
                    apiClient = null;
                }
            }
        }
    }

    // this gets location asynchronously
    public void requestLocation(Context context, com.google.android.gms.location.LocationListener oneShotListener) throws SecurityException {
        // When no location is held yet, this falls back to the platform LocationManager's last fix
        // from the best provider, whether that provider is enabled or not.
        if (lastLocation == null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                lastLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(new Criteria(), false));
            }
        }

        // A fix younger than five minutes is delivered synchronously on the caller's thread;
        // otherwise the listener waits for a fresh update.
        if (lastLocation != null && System.currentTimeMillis() - lastLocation.getTime() < 300000)
            oneShotListener.onLocationChanged(lastLocation);
        else {
            // Storing the listener lets onConnected serve it if the client connects later.
            listener = oneShotListener;
            if (getApiClient().isConnected())
                LocationServices.FusedLocationApi.requestLocationUpdates(getApiClient(), oneShotRequest, oneShotListener, Looper.getMainLooper());
            else
                getApiClient().connect();

        }
    }

    public HashMap<String, List<String>> getLocationParams() {
        // Returns null when geolocation is not required or no location is known yet, so callers
        // must handle a null map.
        if (AppSettings.getPreferences() != null && AppSettings.getPreferences().getBoolean("AppRequiresGeolocation", false)) {
            if (lastLocation == null)
                return null;

            return buildLocationParams(lastLocation);
        } else
            return null;
    }

    /**
     * Each key maps to a one-element list; for example, latitude 35.5 gives _kgourl_lat ->
     * ["35.5"], and a null location puts "@" under both keys.
     */
    public static HashMap<String, List<String>> buildLocationParams(Location location) {
        HashMap<String, List<String>> paramMap = new HashMap<>();

        List<String> lats = new ArrayList<>();
        List<String> lons = new ArrayList<>();

        if (location != null) {
            lats.add(String.valueOf(location.getLatitude()));
            lons.add(String.valueOf(location.getLongitude()));
        } else {
            lats.add("@");
            lons.add("@");
        }

        paramMap.put("_kgourl_lat", lats);
        paramMap.put("_kgourl_lon", lons);

        return paramMap;
    }

    public void startContinuousUpdates() throws SecurityException {
        // All three conditions must hold: a connected client, no updates already registered, and
        // fine location permission; otherwise only a warning is logged.
        if (getApiClient().isConnected() && !continuous && PermissionUtils.hasPermission(getApiClient().getContext(), "android.permission.ACCESS_FINE_LOCATION")) {
            // Set before the request is made, so a repeated call is skipped.
            continuous = true;
            LocationServices.FusedLocationApi.requestLocationUpdates(getApiClient(), locationRequest, this, Looper.getMainLooper());
        } else
            Log.w(TAG, "continuous listener fail? " + !continuous);
    }

    public void stopContinuousUpdates() {
        // Cleared even when the client is not connected, so isLocationUnavailable and a later
        // start both see updates as stopped.
        continuous = false;

        if (apiClient != null && apiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }

    /**
     * Both dialog listeners clear resolving, so a later connection failure can show the Play
     * services error again.
     */
    private static final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.cancel();
            resolving = false;
        }
    };


    private static final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            dialog.dismiss();
            resolving = false;
        }
    };


}
