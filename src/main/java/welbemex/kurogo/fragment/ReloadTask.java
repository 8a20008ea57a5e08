package welbemex.kurogo.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.lang.ref.WeakReference;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.network.CacheUtils;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.page.model.PageHeader;
import welbemex.kurogo.navigation.Navigator;
import welbemex.kurogo.navigation.PageNavigator;
import welbemex.kurogo.url.KgoUrl;

import okhttp3.Response;

/**
 * AsyncTask Class that is used by the WebViewFragment to fetch the latest content for a given url.
 * This is the main data fetcher for the {@link WebViewFragment}.
 */
public class ReloadTask extends AsyncTask<Object, Void, String[]> {
	public static final String TAG = "h";
    final WeakReference<WebViewFragment> fragmentRef;

    /**
     * A Referer header is added only when this is set and differs from the URL.
     */
    private final String referer;  // sent as the Referer header when it differs from the url
    String url;
    private boolean useExternal;

	public ReloadTask(WebViewFragment fragment, String referer, String url) {
		this.fragmentRef = new WeakReference<>(fragment);
		this.referer = referer;
		this.url = url;
		// The fragment is marked busy from construction; deliverResult clears the flag only when
		// the fragment still has an AppCompatActivity.
		fragment.pendingReload = true;
		// The flag is read at construction, and a later change does not affect this task.
		this.useExternal = Navigator.isLoaderSuppressed();

	}

    @Override
    protected String[] doInBackground(Object... params) {
        return fetchResponse(params);
    }

    @Override
    protected void onPostExecute(String[] result) {
        deliverResult(result);
    }

    /**
     * The actual fetching of the content. Which request method is used depends on the
     * loader flag of {@link Navigator} read when the task was created. After loading we parse
     * the page and all the data we need from the content.
     * @param params before POST Execute.
     * @return String array of data from the response.
     */
    protected String[] fetchResponse(Object[] params) {
        final WebViewFragment fragment = fragmentRef.get();
		if (fragment == null || fragment.getActivity() == null) {
			cancel(true);
			return null;
		}
        FragmentActivity activity = fragment.getActivity();
        final Context context = fragment.getContext();
        final Response result;

        if (this.useExternal) {
            if (this.referer != null && !this.url.equals(this.referer)) {
                result = initResAndRef(context);
            } else {
                result = CacheUtils.fetchExternal(context, this.url);
            }
            // The suppressed flag is reset after one external fetch, so it applies to a single
            // load.
            Navigator.setLoaderSuppressed(false);
		} else {
            // A normal load is skipped while the activity is already loading a page.
            if ((activity instanceof ModuleActivity) && ((ModuleActivity) activity).isLoadingNow()) {
                cancel(true);
                return null;
            } else if (this.referer != null && !this.url.equals(this.referer)) {
                result = initResAndRef(context);
            } else {
                result = CacheUtils.fetch(context, this.url);
            }
		}
        String[] data = null;
        if (result != null && result.isSuccessful()) {
            data = PageNavigator.parseResponse(result);
            result.close();
        } else {
            String code = result != null ? result.code() + "" : "null response";

            Log.w(TAG, "unsuccessful reload task " + code);
            if (result != null) { result.close(); }

            if (result != null && result.isRedirect()) {
                // The Location header of a response flagged by isRedirect() is routed through Navigator,
                // and when that succeeds the task is cancelled so no error alert shows.
                KgoUrl external = KgoUrl.create(result.header("Location", null));
                if (external != null && external.getExternalUrl() != null && activity instanceof ModuleActivity) {
                    if (Navigator.routeUrl((ModuleActivity)activity, external)) {
                        cancel(true);
                        return null;
                    }
                }
            }
            return null;
        }
        return data;
    }

    private Response initResAndRef(Context context) {
        Response result;
        KgoUrl parent = KgoUrl.create(this.referer);
        if (parent != null) {
            String refUrl = parent.getExternalUrl();
            if (refUrl != null) {
                if (useExternal) {
                    result = CacheUtils.fetchExternal(context,
                                    CacheUtils.addHeader(url, "Referer", refUrl));
                } else {
                    Log.d(TAG, url + " set referer " + this.referer);
                    result = CacheUtils.fetch(context,
                                    CacheUtils.addHeader(url, "Referer", refUrl));
                }
            } else {
                // When the referer does not convert, the raw referer is sent and the external
                // fetch is used whatever the flag says.
                Log.d(TAG, "Unable to convert referer URL to external string: " + this.referer);
                result = CacheUtils.fetchExternal(context, CacheUtils.addHeader(url, "Referer", this.referer));
            }
        } else {
            Log.d(TAG, "Unable to convert referer URL to external string: " + this.referer);
            if (useExternal) {
                result = CacheUtils.fetchExternal(context, CacheUtils.addHeader(url, "Referer", this.referer));
            } else {
                result = CacheUtils.fetch(context, CacheUtils.addHeader(url, "Referer", this.referer));
            }
        }
        return result;
    }

    /**
     * Once the fetching of the content is completed, and parsing is done, we pass the data over to
     * {@link PageNavigator} to update the client, apply the page options and at the end notify
     * the activity.
     * @param result String array of data from the response.
     */
    protected void deliverResult(String[] result) {
        // A null result on an uncancelled task shows an error alert rather than leaving the page
        // blank.
        super.onPostExecute(result);
        AppCompatActivity activity;
        final WebViewFragment fragment = fragmentRef.get();
		if (fragment != null && fragment.getActivity() instanceof AppCompatActivity) {
            fragment.pendingReload = false;
            activity = (AppCompatActivity)fragment.getActivity();
        } else {
            activity = null;
        }

        if (activity == null || activity.isFinishing() || isCancelled()) {
			Log.w(TAG, "reload task has no context");
			return;
		}

        if (result == null) {
            KurogoError.showErrorAlert(activity);
        } else {

            PageNavigator.loadPageData(fragment, result);
            if (fragment.swipeRefresh != null){
				if (fragment.swipeRefresh.isRefreshing()) {
                    fragment.swipeRefresh.setRefreshing(false);
				}
				if (fragment instanceof WebFragment) {
                    // Page options are applied only when the fragment has a swipe layout and
                    // options are stored for this URL.
                    PageHeader options = PageHeader.findByUrl(this.url);
					if (options != null) {
                        ((WebFragment)fragment).applyPageOptions(options);
					}
				}
            }
            if (activity instanceof ModuleActivity) {
                ((ModuleActivity) activity).applyFragmentToolbar(fragment);
            }
        }
        // The loader is hidden on both success and error, but not on the early return above.
        if(activity instanceof ModuleActivity) {
            ((ModuleActivity) activity).hideBottomLoader();
        }
	}
}
