/*
 * Pairs requested permissions with a callback and a request code. The code is 77 when fine
 * location is included, 99 when camera is and location is not, otherwise 0.
 */
package welbemex.kurogo.util;

import android.Manifest;

import java.util.Arrays;
import java.util.List;

public final class PermissionRequest {
    public PermissionCallback callback;
    public String[] permissions;
    public int requestCode;

    public PermissionRequest(String[] permissions, PermissionCallback callback) {
        this.permissions = permissions;
        this.callback = callback;
        List<String> permissionList = Arrays.asList(permissions);
        // Location is checked first, so a request for both location and camera gets 77.
        if (permissionList.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            this.requestCode = 77;
        } else if (permissionList.contains(Manifest.permission.CAMERA)) {
            this.requestCode = 99;
        }
    }

    @Override
    public final boolean equals(Object otherObj) {
        if (otherObj == null) return false;
        if (otherObj instanceof PermissionRequest) {
            // Only request codes are compared, so two requests outside both permissions are equal.
            return ((PermissionRequest) otherObj).requestCode == this.requestCode;
        }
        return false;
    }

    public interface PermissionCallback {
        void onDenied();

        void onGranted();
    }
}
