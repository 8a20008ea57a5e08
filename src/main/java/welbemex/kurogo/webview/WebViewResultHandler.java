package welbemex.kurogo.webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * Holds the file input callback of the chooser that {@link KurogoWebChromeClient} starts with
 * request 512, and answers it with the chooser's result.
 */
public final class WebViewResultHandler {
    public static final String TAG = WebViewResultHandler.class.getSimpleName();

    /**
     * Static, so only one chooser waits at a time across the app. A new chooser replaces the old
     * one.
     */
    private static ValueCallback<Uri[]> pendingCallback;
    private static Uri cameraImageUri;

    private WebViewResultHandler() {
    }

    /**
     * Keeps the callback of a newly shown chooser. A callback still waiting from an earlier
     * chooser is answered with null first, so its file input works again.
     */
    static void setPendingCallback(ValueCallback<Uri[]> callback) {
        if (pendingCallback != null) {
            pendingCallback.onReceiveValue(null);
        }
        pendingCallback = callback;
        // Reset so a camera file from an earlier chooser is never given to a new one.
        cameraImageUri = null;
    }

    /**
     * The file the camera writes its picture to when it is picked in the chooser.
     */
    static void setCameraImageUri(Uri uri) {
        cameraImageUri = uri;
    }

    /**
     * Delivers the result of request 512 to the waiting file input: the picked files, the camera
     * picture when the result has no file, or null when the chooser was cancelled.
     */
    public static void handleResult(int resultCode, Intent data) {
        // A result with no waiting callback is ignored, so a second delivery of the same result
        // does nothing.
        if (pendingCallback == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            // Several picked files come as ClipData and a single file as getData(), so ClipData is
            // checked first.
            if (data != null && data.getClipData() != null) {
                ClipData clipData = data.getClipData();
                // An empty ClipData gives an empty array, not null.
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            } else if (data != null && data.getData() != null) {
                results = new Uri[]{data.getData()};
            } else if (cameraImageUri != null) {
                results = new Uri[]{cameraImageUri};
            }
        }
        // Cleared before the callback runs. Otherwise a callback that opens a new chooser at once
        // would have its new callback wiped out here.
        ValueCallback<Uri[]> callback = pendingCallback;
        pendingCallback = null;
        cameraImageUri = null;
        callback.onReceiveValue(results);
    }
}
