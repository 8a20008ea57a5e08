/*
 * Shows a web page without the back/forward bar and adds pull-to-refresh, reusing
 * BrowserFragment's loading. Its own layout never sets bottomMenu, so every inherited button step
 * is skipped. onRefresh reloads the WebView's current URL, or the start address when that URL is
 * unusable, and hideLoader also stops the refresh spinner.
 */
package welbemex.kurogo.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;

import welbemex.kurogo.R;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.views.BottomBarLoader;

public class BrowserNoNavFragment extends BrowserFragment
    implements SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = "d";

    public static BrowserNoNavFragment newInstance(String injectedUrl) {
        BrowserNoNavFragment f = new BrowserNoNavFragment();
        Bundle args = new Bundle();
        args.putString("url", injectedUrl);
        f.setArguments(args);
        return f;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Unlike the parent, this has no null-inflater guard, and it looks up different view ids.
        View v = inflater.inflate(R.layout.fragment_browser_no_nav, container, false);
        webView = (WebView) v.findViewById(R.id.boringWebViewWV);
        bottomBar = (BottomBarLoader) v.findViewById(R.id.bottomBarLoader);

        Bundle args = getArguments();
        if (args != null) {
            pageAddress = args.getString("url");
        }

        // swipeRefresh is inherited; it must be set here because hideLoader and onRefresh use it
        // without a null check.
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.pullToRefreshContainer);
        swipeRefresh.setOnRefreshListener(this);

        return v;
    }

    @Override
    public final void hideLoader() {
        super.hideLoader();

        // stop the refresh spinner only if attached and it is active
        if (getActivity() != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public final void onRefresh() {
        // Without a network the spinner is stopped at once and nothing is loaded.
        if (getContext() != null &&
            !KurogoApplication.isNetworkAvailable(getContext())) {
            Log.w(TAG, "no network, cancel onRefresh");
            swipeRefresh.setRefreshing(false);
        } else {
            // use the webview's url if valid, the page address otherwise
            String entryUrl = webView.getUrl();
            // Empty, invalid or data: URLs fall back to pageAddress. For example, after loadData
            // the WebView may report a "data:" URL, which is skipped.
            boolean hasWebViewUrl = !TextUtils.isEmpty(entryUrl) &&
                URLUtil.isValidUrl(entryUrl) && !URLUtil.isDataUrl(entryUrl);

            KgoUrl kgoUrl = KgoUrl.create(
                hasWebViewUrl ? entryUrl : pageAddress);
            
            // A non-null KgoUrl takes the refresh path. If create returns null, loadContent falls
            // back to pageAddress with the cache flag.
            loadContent(kgoUrl);
        }
    }

    @Override
    protected final String getPageType() {
        return "internal_page";
    }
}
