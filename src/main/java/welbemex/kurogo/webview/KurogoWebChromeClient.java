package welbemex.kurogo.webview;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.util.IntentLauncher;
import welbemex.kurogo.util.PermissionRequest;
import welbemex.kurogo.util.PermissionUtils;

/**
 * Chrome client of the content fragments' web views: file inputs open a chooser (with the camera
 * for images) whose result comes back through {@link WebViewResultHandler}, full-screen video is
 * shown in the activity's custom view container, and pages may ask for the location.
 */
public class KurogoWebChromeClient extends WebChromeClient {
    public static final String TAG = KurogoWebChromeClient.class.getSimpleName();

    /** ModuleActivity sends the result of this request to WebViewResultHandler. */
    public static final int FILE_CHOOSER_REQUEST = 512;

    private final WeakReference<ModuleActivity> activityRef;
    /**
     * Non-null while a full-screen view is shown. A second view is refused until this clears.
     */
    private CustomViewCallback customViewCallback;

    public KurogoWebChromeClient(ModuleActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        final ModuleActivity activity = activityRef.get();
        if (activity == null) {
            // false leaves the input to the WebView, and filePathCallback must then never be
            // called.
            return false;
        }
        // Kept before any chooser starts, since the camera permission answer may come later.
        // Returning true commits to invoking it once, with null on cancel, as WebView expects.
        WebViewResultHandler.setPendingCallback(filePathCallback);
        final Intent contentIntent = fileChooserParams.createIntent();
        if (!acceptsImages(fileChooserParams.getAcceptTypes())) {
            startChooser(activity, contentIntent, false);
        } else if (PermissionUtils.hasPermission(activity, Manifest.permission.CAMERA)) {
            startChooser(activity, contentIntent, true);
        } else {
            // The camera is offered only once the permission is held, and the chooser waits for
            // the answer.
            PermissionUtils.requestPermission(activity, Manifest.permission.CAMERA,
                    new PermissionRequest.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            startChooser(activity, contentIntent, true);
                        }

                        @Override
                        public void onDenied() {
                            // Files can still be picked without the camera.
                            startChooser(activity, contentIntent, false);
                        }
                    });
        }
        return true;
    }

    /**
     * No accept type, or one that allows images, offers the camera too.
     */
    private static boolean acceptsImages(String[] acceptTypes) {
        if (acceptTypes == null) {
            return true;
        }
        boolean empty = true;
        for (String type : acceptTypes) {
            if (type == null || type.trim().isEmpty()) {
                continue;
            }
            empty = false;
            if (type.startsWith("image/") || type.equals("*/*")) {
                return true;
            }
        }
        return empty;
    }

    private static void startChooser(ModuleActivity activity, Intent contentIntent, boolean withCamera) {
        // A null title gives the system's default chooser title.
        Intent chooser = Intent.createChooser(contentIntent, null);
        if (withCamera) {
            Uri cameraImageUri = IntentLauncher.createCameraImageUri(activity);
            // Without a URI the camera entry is left out and only files are offered.
            if (cameraImageUri != null) {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                // The grants let the camera app write the picture to the app's URI and read it.
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
                // Set only when the camera entry is actually offered.
                WebViewResultHandler.setCameraImageUri(cameraImageUri);
            }
        }
        // Started from the activity, not a fragment, so onActivityResult sees 512 unchanged.
        activity.startActivityForResult(chooser, FILE_CHOOSER_REQUEST);
    }

    /**
     * Shows a full-screen video over the content; ModuleActivity.hideCustomView takes it away
     * again, on back or when the page leaves full screen.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        ModuleActivity activity = activityRef.get();
        FrameLayout container = activity != null
                ? activity.findViewById(R.id.customViewContainer) : null;
        // Refusing at once tells the WebView the view is gone, so it does not wait for a hide that
        // never comes.
        if (container == null || customViewCallback != null) {
            callback.onCustomViewHidden();
            return;
        }
        customViewCallback = callback;
        // The activity removes the view without telling this client, so the web view is told
        // here when that happens.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Removed first, so a later attach and detach cannot hide the view twice.
                v.removeOnAttachStateChangeListener(this);
                CustomViewCallback pending = customViewCallback;
                // Cleared before the callback so it runs at most once. When onHideCustomView came
                // first, the field is already null and nothing is called.
                customViewCallback = null;
                if (pending != null) {
                    pending.onCustomViewHidden();
                }
            }
        });
        container.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setVisibility(View.VISIBLE);
        // Hidden so only the video shows; hideCustomView must make it visible again.
        activity.findViewById(R.id.content_frame).setVisibility(View.GONE);
        if (activity.getSupportActionBar() != null) {
            // hideCustomView shows it again through updateToolbar
            activity.getSupportActionBar().hide();
        }
    }

    @Override
    public void onHideCustomView() {
        // The page left full screen itself, so the web view needs no callback.
        customViewCallback = null;
        ModuleActivity activity = activityRef.get();
        if (activity != null) {
            activity.hideCustomView();
        }
    }

    /**
     * Pages get the location when the app holds the location permission, asking for it first if
     * needed.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin,
                                                   final GeolocationPermissions.Callback callback) {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            // The third argument false means the answer is not remembered, so the page may ask
            // again.
            callback.invoke(origin, false, false);
            return;
        }
        if (PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Granted for this request only; the next request is checked against the permission
            // again.
            callback.invoke(origin, true, false);
            return;
        }
        PermissionUtils.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION,
                new PermissionRequest.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        callback.invoke(origin, true, false);
                    }

                    @Override
                    public void onDenied() {
                        callback.invoke(origin, false, false);
                    }
                });
    }
}
