/*
 * Runs runtime permission requests and reports them to a callback. requestPermission calls
 * onGranted at once when the permission is held, which is always below API 23. Otherwise it
 * records a PermissionRequest in a static pending list and asks the system with that request's
 * code. The activity must pass the system's result to onRequestPermissionsResult. That method
 * matches the pending entry by code, fires one callback and removes the entry.
 */
package welbemex.kurogo.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public final class PermissionUtils {
    /**
     * Shared by all callers; entries stay until a result with their code arrives.
     */
    private static ArrayList<PermissionRequest> pendingRequests = new ArrayList<>();

    public static boolean hasPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return android.support.v4.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(android.support.v7.app.AppCompatActivity activity, String permission,
                                         PermissionRequest.PermissionCallback callback) {
        if (callback == null || TextUtils.isEmpty(permission))
            Log.e("PermissionUtils", "permission request without correct parameters");
        else {
            String[] permissions = new String[]{permission};
            boolean granted = true; // runtime permissions only need checking from API 23 on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (int i = 0; i <= 0; i++) {
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, permissions[0]) !=
                            PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            if (granted) {
                callback.onGranted();
                return;
            }

            // need to request
            if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                PermissionRequest permissionRequest = new PermissionRequest(permissions, callback);
                pendingRequests.add(permissionRequest);
                android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions, permissionRequest.requestCode);
            }
        }
    }

    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        PermissionRequest originalRequest = null;
        Iterator<PermissionRequest> iterator = pendingRequests.iterator();
        while (iterator.hasNext()) {
            PermissionRequest request = iterator.next();
            // The first pending entry with the code wins, so two waiting camera requests resolve
            // in the order they were added.
            if (request.requestCode == requestCode) {
                originalRequest = request;
                break;
            }
        }
        if (originalRequest != null) {
            // An empty result array, which the system delivers when the request is interrupted,
            // counts as denied.
            boolean granted = grantResults.length > 0;
            for (int val : grantResults) {
                if (val != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                originalRequest.callback.onGranted();
            } else {
                originalRequest.callback.onDenied();
            }
            pendingRequests.remove(originalRequest);
        } else {
            Log.w("PermissionUtils", "stale permission request?");
        }
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled, network_enabled;

        try {

            gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        } catch (Exception ex) {
            gps_enabled = false;
            network_enabled = false;
            Log.w("PermissionUtils", "error checking location availability " + ex.getMessage());
        }

        return gps_enabled || network_enabled;
    }
}
