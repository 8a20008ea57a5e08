/*
 * Abstract base for fragments that host a WebView; subclasses set webView, and optionally
 * bottomBar, before onViewCreated runs, and they implement loadContent. Setup attaches the chrome
 * client, applies the site theme background and publishes the bottom bar on the application, where
 * its refresh button reloads the page when the network is up. The WebView follows the fragment
 * lifecycle: timers resume and pause, and "pageshow" and "pagehide" DOM events are dispatched to
 * the page. The fragment is retained across configuration changes.
 */
package welbemex.kurogo.fragment;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.BaseActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.config.SiteTheme;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.views.BottomBarLoader;
import welbemex.kurogo.webview.KurogoWebChromeClient;
import welbemex.kurogo.webview.WebBridge;

public abstract class WebViewFragment extends Fragment {

    public static final String TAG = "k";

    public WebView webView;
    public SwipeRefreshLayout swipeRefresh;
    BottomBarLoader bottomBar;

    boolean pendingReload = false;

    private int animationDuration;
    private KurogoWebChromeClient chromeClient;

    public String pageUrl = null;

    /**
     * Attaches the chrome client to the web view, applies the site theme and wires up the
     * bottom bar refresh button.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // A null view returns before super, leaving chrome client, theme and bottom bar unset.
        if (v == null) {
            return;
        }

        super.onViewCreated(v, savedInstanceState);
        chromeClient = new KurogoWebChromeClient((ModuleActivity) getActivity());
        webView.setWebChromeClient(chromeClient);
        // Duration of the refresh button spin shown when offline.
        animationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        SiteTheme siteTheme = KurogoSite.getSiteTheme();

        // Without a site theme the WebView keeps its default background.
        if (siteTheme != null) {
            webView.setBackgroundColor(siteTheme.bodyBackgroundColor);
        }

        if (getActivity() != null) {
            ModuleActivity activity = (ModuleActivity) getActivity();
            // Clears the toolbar tag stored under the refresh key.
            activity.getToolbar().setTag(R.string.refresh, null);
        }

        if (bottomBar != null) {
            KurogoApplication application = KurogoApplication.getInstance();
            // The bar is stored on the application singleton and starts hidden in Offline mode.
            application.bottomBarLoader = bottomBar;
            bottomBar.setVisibility(View.GONE);
            bottomBar.setIndicatorMode(BottomBarLoader.IndicatorMode.Offline);
            bottomBar.setRefreshButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (BaseActivity.networkCheck(v.getContext())) {
                        webView.reload();
                    } else {
                        // Offline, the refresh button spins once from 0 to 360 degrees instead of
                        // reloading.
                        ObjectAnimator.ofFloat(bottomBar.findViewById(R.id.bottomBarRefreshButton),
                                "rotation", 0F, 360f).setDuration(animationDuration).start();
                    }
                }
            });
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public abstract void loadContent(KgoUrl kgoUrl);

    @Override
    public void onResume() {
        super.onResume();
        if (this.webView != null) {
            // resumeTimers and pauseTimers act on every WebView in the process, not just this one.
            this.webView.onResume();
            this.webView.resumeTimers();

            if (isAdded()) {
                fireWebEvent("pageshow");
                // Only WebFragment gets the WebBridge intercept script, injected again on each
                // resume.
                if (this instanceof WebFragment) {
                    webView.evaluateJavascript(WebBridge.getInterceptHeader(), null);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.webView != null) {
            this.webView.onPause();
            this.webView.pauseTimers();

            // Fires only if the fragment is still added, because fireWebEvent checks isAdded().
            fireWebEvent("pagehide");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.webView != null) {
            // Stops any page load still running when the fragment is destroyed.
            this.webView.stopLoading();
        }
    }

    /**
     * The type is pasted into a JavaScript string, so "pagehide" gives evt.initEvent('pagehide',
     * false, false): an event that neither bubbles nor can be cancelled, dispatched on window.
     */
    private void fireWebEvent(String type) {
        if (isAdded() && webView != null) {
            String js = "var evt = document.createEvent('Event');\n"
                    + "evt.initEvent('" + type
                    + "', false, false);\n"
                    + "window.dispatchEvent(evt);";

            // The null callback discards the script's result.
            webView.evaluateJavascript(js, null);
        }
    }
}
