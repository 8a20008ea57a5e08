/*
 * Receives the result of a page fetch and decides what the module activity shows. The callback
 * holds only a weak reference to the activity, plus the requested KgoUrl. onResponse passes both
 * to the static handleResponse, which other fetchers also call directly. handleResponse either
 * stops the loader on a redirect, renders the downloaded body, pops back during back navigation,
 * or shows a failure toast, and fragment and toast work is posted to the UI thread.
 */
package welbemex.kurogo.navigation;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.fragment.WebViewFragment;
import welbemex.kurogo.network.BackgroundRefreshInterceptor;
import welbemex.kurogo.page.model.PageHeader;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.util.CalendarIntents;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

/**
 * After content is downloaded, this class is used to update WebViewFragment
 *
 * Also handles some cases where request has failed.
 */
public class PageCallback implements Callback {
    public static final String TAG = "d";

    /**
     * Weak, so a request still in flight does not keep a closed activity in memory.
     */
    private final WeakReference<ModuleActivity> activityRef;
    private final KgoUrl url;

    public PageCallback(ModuleActivity activity, KgoUrl url) {
        activityRef = new WeakReference<>(activity);
        this.url = url;
    }

    @Override
    public final void onFailure(Call call, IOException ioe) {
        Log.w(TAG, "onFailure in Fragment Manager");
        // Errors are shown only while the app is in the foreground. When resolveActivity returns
        // null because the activity is gone, showError only logs.
        if (KurogoApplication.isInForeground()) {
            showError(ioe, resolveActivity(activityRef));
        }
    }

    @Override
    public final void onResponse(Call call, final Response response) {
        final ModuleActivity activity = resolveActivity(activityRef);
        handleResponse(activity, response, url);
    }

    public static void handleResponse(final ModuleActivity activity, Response response, final KgoUrl url) {

        // With no usable activity, the response is closed unread so its connection is released.
        if (activity == null || activity.isFinishing()) {
            if (response != null) {
                response.close();
            }
            return;
        }

        if (BackgroundRefreshInterceptor.isEmptyOrTimeout(response)) {
            // a missing response still gets a generic error toast
            if (response == null) {
                showFailure(activity, "");
            }
            return;
        }

        final String location = response.header("Location", null);

        // Reads the whole body, so the body cannot be read again afterwards. A null result means
        // the read failed.
        final String[] pageData = PageNavigator.parseResponse(response);
        // && binds tighter than ||, so any 201 counts as a redirect, while a 3xx also needs a
        // non-empty Location. A 302 without Location falls through to the body check.
        if (response.code() == 201 || response.code() >= 300 && response.code() < 400 && location != null && !location.isEmpty()) {
            // redirect: nothing to display
            activity.updateBottomLoader(false);
        } else if (pageData != null && pageData[1] != null && !pageData[1].isEmpty()) {
            //[0] url [1] body [2] mime type [3] encoding
            Navigator.clearBackNavigating();
            openDownload(activity, pageData, response.headers(), url);
        } else if (Navigator.isBackNavigating()) {
            Navigator.clearBackNavigating();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Navigator.popBack(activity);
                }
            });
        } else {
            showFailure(activity, response.message());
        }
        response.close();
    }

    public static void showError(IOException e, final ModuleActivity activity) {
        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "Fragment Manager activity is null");
        } else {
            // Falls back to fixed text when there is no exception or its message is empty.
            String error = (e == null || TextUtils.isEmpty(e.getMessage())) ? "Callback Error, fragment manager" : e.getMessage();
            Log.e(TAG, "callback failure " + error);
            // Unauthorized failures are only logged, with no error alert.
            if (e instanceof BackgroundRefreshInterceptor.UnauthorizedException) {
                String message = e.getMessage();
                Log.w(TAG, "auth exception error message: " + message);
            } else {
                KurogoError.showErrorAlert(activity);
            }
        }
    }

    private static void openDownload(final ModuleActivity activity, final String[] pageData, final Headers headers, final KgoUrl url) {
        if (pageData == null) {
            return;
        }
        final PageHeader pageHeader = PageHeader.fromHeaders(headers.toMultimap());

        // PDFs are handed to an external opener using the request URL in pageData[0], rather than
        // shown in a web view.
        if("application/pdf".equals(pageData[2])) {
            CalendarIntents.openPdf(activity, pageData[0]);
            activity.updateBottomLoader(false);
            return;
        }

        // Fragment transactions must run on the main thread.
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        WebViewFragment fragment = PageNavigator.createFragment(activity, pageHeader, headers.get("Referer"), url);
                        PageNavigator.commitFragment(activity, url, fragment, pageData);
                    }
                }
        );
    }

    private static ModuleActivity resolveActivity(WeakReference<ModuleActivity> activityRef) {
        ModuleActivity activity = activityRef.get();
        // Also returns null when the app is in the background, so late callbacks drop their work.
        if (activity == null || !KurogoApplication.isInForeground()) {
            Log.w(TAG, "dropping fragment transaction, callback returned to null activity");
            return null;
        }
        return activity;
    }
    /**
     * The message is the generic error text, followed by info on its own line when info is not
     * empty.
     */
    private static void showFailure(final ModuleActivity activity, String info) {
        final String text = activity.getString(R.string.generic_error_description)
                + (TextUtils.isEmpty(info) ? "" : "\n" + info);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.updateBottomLoader(false);
                WebViewFragment currentFragment = activity.getCurrentContentFragment();
                // The current fragment is resumed again only if it is still attached.
                if (currentFragment != null && currentFragment.isAdded()) {
                    currentFragment.onResume();
                }
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
