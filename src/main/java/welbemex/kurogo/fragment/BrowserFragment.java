/*
 * Shows a web page inside the app in a WebView, with an optional bottom bar of back, forward,
 * refresh and open-externally buttons. The start URL arrives in the "url" argument set by
 * newInstance and is read in onCreateView. If it is empty, onViewCreated returns home; otherwise
 * it wires the web client and the buttons. loadContent sorts URLs by scheme: non-web schemes go to
 * the in-app router, and web URLs are fetched off the UI thread by LoadUrlTask. The task's
 * deliverResult then shows the page, reloads on a 401, or hands PDFs and other non-text types to
 * other apps, and finally refreshes the buttons and hides the activity's bottom loader.
 */
package welbemex.kurogo.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.config.SiteTheme;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.network.CacheUtils;
import welbemex.kurogo.page.model.PageHeader;
import welbemex.kurogo.navigation.Navigator;
import welbemex.kurogo.navigation.PageNavigator;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.util.IntentLauncher;
import welbemex.kurogo.util.IntentShare;
import welbemex.kurogo.util.UrlUtils;
import welbemex.kurogo.views.BottomBarLoader;
import welbemex.kurogo.webview.FragmentWebViewClient;
import welbemex.kurogo.webview.WebViewUtils;

import okhttp3.Response;

public class BrowserFragment extends WebViewFragment {
    public static final String TAG = "c";

    /**
     * Starts as the "url" argument and is overwritten with the WebView's URL after back, forward
     * and external taps; loadContent(null) builds its URL from this value.
     */
    String pageAddress;
    ImageButton backButton;
    ImageButton forwardButton;
    ImageButton refreshButton;
    ImageButton externalButton;
    /**
     * Stays null when the layout has no bottom menu. The four button fields are only assigned when
     * it is non-null, so updateButtons and onResume check it before touching any button.
     */
    View bottomMenu = null;
    /**
     * Set by onViewCreated so that the first onResume skips hiding the bottom loader; onResume
     * always clears it, so every later resume hides the loader.
     */
    boolean bottomLoaderPending = false;
    public PageHeader pageHandler;

    /**
     * The tapped button is disabled first so repeated taps are ignored while the action runs. It
     * is enabled again only on the paths that carry out the action; a back tap with no history
     * leaves it disabled until updateButtons next runs.
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View view) {
            view.setEnabled(false);
            int i = view.getId();
            if (i == R.id.urla_action_back) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    pageAddress = webView.getUrl();
                    updateButtons();
                    view.setEnabled(true);
                } else {
                    Log.w(TAG, "back should already be disabled");
                }
            } else if(i == R.id.urla_action_forward){
                if (webView.canGoForward()) {
                    webView.goForward();
                    pageAddress = webView.getUrl();
                    updateButtons();
                    view.setEnabled(true);
                }
            } else if(i == R.id.urla_action_refresh){
                if (webView.getUrl() == null) {
                    Log.w(TAG, "null mPageAddress in refresh");
                } else {
                    // Passing true also drops disk-cached files. Giving loadContent a non-null
                    // KgoUrl marks the call as a refresh, so LoadUrlTask runs without the cache
                    // flag.
                    webView.clearCache(true);
                    loadContent(KgoUrl.create(webView.getUrl()));
                }
                view.setEnabled(true);
            } else if(i == R.id.urla_action_external){
                // The WebView's live URL is preferred; the start address is used only while the
                // WebView has none.
                if (webView.getUrl() != null) {
                    pageAddress = webView.getUrl();
                }
                if (pageAddress != null) {
                    Intent intent = new Intent (Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(pageAddress));
                    startActivity(intent);
                    view.setEnabled(true);
                } else {
                    Log.w(TAG, "mPageAddress activity external action has empty URL");
                }
            }
        }
    };
    
    /**
     * The URL is passed through the arguments Bundle, so onCreateView can read it again whenever
     * the fragment's view is rebuilt.
     */
    public static BrowserFragment newInstance(String injectedUrl) {
        BrowserFragment f = new BrowserFragment();
        Bundle args = new Bundle();
        args.putString("url", injectedUrl);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Without an inflater no view is built, and the fragment has no WebView.
        if (inflater == null) {
            return null;
        }
        View v = inflater.inflate(R.layout.fragment_browser, container, false);
        webView = (WebView) v.findViewById(R.id.urla_WebView);
        bottomBar = (BottomBarLoader) v.findViewById(R.id.urla_bottomBarLoader);
        bottomMenu = v.findViewById(R.id.urla_bottomMenu);

        Bundle args = getArguments();
        if (args != null) {
            pageAddress = args.getString("url");
        }
        return v;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // if we get to external browser without a page address
        // something has gone wrong
        if (TextUtils.isEmpty(pageAddress)) {
            Log.e(TAG, "Fragment error, browser type with no url, returning home");
            PageNavigator.markLoginPending();
            PageNavigator.loadHome((ModuleActivity) getActivity());
            return;

        }

        FragmentActivity activity = getActivity();
        if (activity instanceof ModuleActivity) {
            ((ModuleActivity)activity).showBottomLoader();
        }

        // Cookies are copied into the WebView before the client is set and before any page loads.
        if (getContext() != null) {
            WebViewUtils.syncCookies(getContext(), webView);
        }

        // getPageType lets a subclass hand a different page type to the same client.
        webView.setWebViewClient(new FragmentWebViewClient(this, getPageType()));
        
        if (bottomMenu != null) {
            backButton = (ImageButton) view.findViewById(R.id.urla_action_back);
            // Every button starts disabled; updateButtons enables the ones that apply, from
            // onResume or after a load.
            backButton.setEnabled(false);
            forwardButton = (ImageButton) view.findViewById(R.id.urla_action_forward);
            forwardButton.setEnabled(false);
            refreshButton = (ImageButton) view.findViewById(R.id.urla_action_refresh);
            refreshButton.setEnabled(false);
            externalButton = (ImageButton) view.findViewById(R.id.urla_action_external);
            refreshButton.setOnClickListener(buttonClickListener);
            backButton.setOnClickListener(buttonClickListener);
            forwardButton.setOnClickListener(buttonClickListener);
            externalButton.setOnClickListener(buttonClickListener);
        }
        // we have not hidden the bottom loader yet
        bottomLoaderPending = true;

        if (getActivity() != null) {
            ActionBar globalActionBar = ((ModuleActivity) getActivity()).getSupportActionBar();
            if (globalActionBar != null) {
                globalActionBar.show();
            }
        }
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (!bottomLoaderPending) { 
            Log.w(TAG, "resume hide bottom loader");    
            if (activity instanceof ModuleActivity) {
                ((ModuleActivity)activity).hideBottomLoader();
            }
        }

        if (bottomMenu != null) {
            // setup theme for buttons
            SiteTheme theme = KurogoSite.getSiteTheme();
            if (theme != null) {
                bottomMenu.setBackgroundColor(theme.navbarBackgroundColor);
                // Dark icons are chosen only when navbarIconStyle is non-empty and contains "dark"
                // in any case, e.g. "Dark" or "icons-DARK".
                boolean darkIcons = (!TextUtils.isEmpty(theme.navbarIconStyle) &&
                        theme.navbarIconStyle.toLowerCase().contains("dark"));
                applyTheme(backButton, theme.navbarTextColor, darkIcons);
                applyTheme(forwardButton, theme.navbarTextColor, darkIcons);
                applyTheme(refreshButton, theme.navbarTextColor, darkIcons);
                applyTheme(externalButton, theme.navbarTextColor, darkIcons);
            }

            if (!bottomLoaderPending) {
                Log.w(TAG, "resume hide bottom loader");    
                if (activity instanceof ModuleActivity) {
                    ((ModuleActivity)activity).hideBottomLoader();
                }
            } else {
                Log.w(TAG, "no theme for browser buttons");
            }

            updateButtons();
        }
        bottomLoaderPending = false;
    }

    /**
     * MULTIPLY scales each colour channel of the icon by navbarTextColor, so a white icon takes
     * exactly that colour and a black one stays black.
     */
    private static void applyTheme(ImageButton button, int navbarTextColor, boolean darkIcons) {
        if (darkIcons) {
            button.setBackgroundResource(R.drawable.bg_browser_btn_dk);
        } else {
            button.setBackgroundResource(R.drawable.bg_browser_btn);
        }
        Drawable buttonDrawable = button.getDrawable();
        buttonDrawable.setColorFilter(new PorterDuffColorFilter(navbarTextColor, PorterDuff.Mode.MULTIPLY));
    }

    @Override
    public final void loadContent(KgoUrl kgoUrl) {
        // A given URL means a refresh. A null URL means the first load from pageAddress, and
        // refresh=false makes the task run with the cache flag.
        boolean refresh = true;
        if (kgoUrl == null) {
            kgoUrl = KgoUrl.create(pageAddress);
            refresh = false;
        }
        if (kgoUrl != null) {
            String url = kgoUrl.getExternalUrl();
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // A URL with no scheme is loaded unchanged, like a web URL, except that the loader and
            // referer steps below are skipped.
            if (TextUtils.isEmpty(scheme)) {
                // leave url as is
            } else if (!scheme.equals("http") && !scheme.equals("https")) {
                ModuleActivity activity = (ModuleActivity) getActivity();
                if (Navigator.routeUrl(activity, kgoUrl)) {
                    return;
                } else if (webView == null || webView.getUrl() == null) {
                    Toast.makeText(activity, getString(R.string.generic_error_description), Toast.LENGTH_SHORT).show();
                    if (activity != null) {
                        activity.onBackPressed();
                    }
                    return;
                } else {
                    url = webView.getUrl();
                }
            } else {
                FragmentActivity activity = getActivity();
                if (activity instanceof ModuleActivity) {
                    ((ModuleActivity)activity).hideBottomLoader();
                }

                // remember the external url of the page currently shown
                if (webView != null && webView.getUrl() != null) {
                    // The page currently shown becomes pageUrl, which the task receives as its
                    // referer.
                    KgoUrl nextUrl = KgoUrl.create(webView.getUrl());
                    if (nextUrl != null) {
                        pageUrl = nextUrl.getExternalUrl();
                    }
                }
            }
            if (refresh) {
                // With no arguments, fetchResponse defers to ReloadTask. Passing true gives it one
                // argument, which selects the CacheUtils path.
                new LoadUrlTask(this, pageUrl, url).execute();
            } else {
                new LoadUrlTask(this, pageUrl, url).execute(true);
            }
        }
    }

    /**
     * Called after back and forward taps, on resume, from hideLoader and after every delivered
     * load, so the bar tracks the WebView's history.
     */
    private void updateButtons() {
        if (bottomMenu == null) {
            return;
        }

        // update enabled state of buttons and icon opacity
        backButton.setEnabled(webView.canGoBack());
        updateButtonAlpha(backButton);

        forwardButton.setEnabled(webView.canGoForward());
        updateButtonAlpha(forwardButton);

        // only enable refresh if we have been to a page to reload
        if (webView != null && webView.getUrl() == null) {
            refreshButton.setEnabled(false);
        } else {
            refreshButton.setEnabled(true);
        }
        updateButtonAlpha(refreshButton);

    }

    /**
     * Disabled icons are drawn at 102 of 255, about 40% opacity; enabled icons are drawn at 0xFF,
     * fully opaque.
     */
    private static void updateButtonAlpha(ImageButton button) {
        if (button.isEnabled()) {
            button.getDrawable().setAlpha(0xFF);
        } else {
            button.getDrawable().setAlpha(102);
        }
        button.invalidate();
    }

    /**
     * The fragment's own bottomBar is hidden only when Navigator suppresses loaders and the bar is
     * showing. The activity's bottom loader is always hidden, but only while the fragment is
     * attached.
     */
    public void hideLoader() {    
        if (getActivity() != null) {
            if (Navigator.isLoaderSuppressed() && bottomBar.getVisibility() == View.VISIBLE) {
                bottomBar.setVisibility(View.GONE);
            }
            updateButtons();
        
            FragmentActivity activity = getActivity();
            if (activity instanceof ModuleActivity) {
                ((ModuleActivity)activity).hideBottomLoader();
            }
        }
    }

    /**
     * Passed to FragmentWebViewClient in onViewCreated; subclasses override it.
     */
    protected String getPageType() {
        return "internal";
    }

    /**
     * doInBackground runs fetchResponse off the UI thread, and onPostExecute hands its result to
     * deliverResult on the UI thread. statusCode carries the HTTP code from the first to the
     * second.
     */
    static final class LoadUrlTask extends ReloadTask {
        int statusCode;

        LoadUrlTask(BrowserFragment fragment, String referer, String url) {
            super(fragment, referer, url);
        }

        @Override
        protected final String[] fetchResponse(Object... args) {
            WebViewFragment fragment = fragmentRef.get();
            // If the fragment has been collected, the task is cancelled and yields no result.
            if (fragment == null) {
                cancel(true);
                return null;
            }

            FragmentActivity activity =  fragment.getActivity();
            // this if statement flow would be a lot less confusing
            // as a try - catch using exceptions

            KgoUrl kgoUrl = KgoUrl.create(url);
            // A URL carrying the "_kgourl_download" parameter goes to IntentShare.addEvent instead
            // of the WebView.
            if (kgoUrl != null && kgoUrl.hasParam("_kgourl_download")) {
                IntentShare.addEvent(fragment.getContext(), url);
                return null;
            }

            if (args.length == 0) {
                // no cache flag, defer to base implementation;
                return super.fetchResponse(args);
            }

            // otherwise fetch the response here
            Response response = CacheUtils.loadResponse(fragment.getContext(), url);

            // The response is used when isSuccessful() is true, or when the code is 999 and isRedirect() is false.
            if (response != null && (response.isSuccessful() || response.code() == 999 && !response.isRedirect())) {
                // Kept so that deliverResult can react to the status code.
                statusCode = response.code();
                String[] result = PageNavigator.parseResponse(response);
                // parseResponse has already read the response, so it is closed before the result
                // is inspected.
                response.close();
                // result[0] holds the address and result[2] the MIME type. Either "text/calendar"
                // or an address ending in ".ics", e.g. ".../events.ics", sends the event to
                // IntentShare.viewEvent.
                if (result != null && 
                    (result[2].equals("text/calendar") || result[0].endsWith(".ics"))) {
                    // special route for calendar events
                    IntentShare.viewEvent(fragment.getContext(), result[0]);
                    return null;
                }

                return result;
                
            } else {
                Log.w(TAG,"unsuccessful LoadUrl task " + (response == null ? "null response" : response.code()));
                if (response != null) { response.close(); }
                // For a response where isRedirect() is true, the Location header is routed in the app; if
                // the router takes it, the task is cancelled so deliverResult does nothing.
                if (response != null && response.isRedirect()) {
                    // A missing Location header gives null, so no routing happens and no result is
                    // returned.
                    String locationHeader = response.header("Location", null);
                    KgoUrl redirected = KgoUrl.create(locationHeader);
                    if (redirected != null && redirected.getExternalUrl() != null) {
                        if (activity instanceof ModuleActivity) {
                            if (Navigator.routeUrl((ModuleActivity)activity, redirected)) {
                                cancel(true);
                                return null;
                            }
                        }                            
                    }
                }
                return null;
            }
        }

        @Override
        protected final void deliverResult(final String[] result) {
            // pendingReload is cleared whenever the fragment still exists, even if delivery stops
            // at the next check.
            WebViewFragment fragment = fragmentRef.get();
            ModuleActivity activity = null;
            if (fragment != null) {
                fragment.pendingReload = false;
                activity = (ModuleActivity) fragment.getActivity();
            }

            // Nothing is shown when the activity is gone, finishing, or the task was cancelled by
            // a redirect or a lost fragment.
            if (activity == null || activity.isFinishing() || isCancelled()) {
                Log.w(TAG, "LoadUrl task has no context");
                return;
            }
            
            if (result == null) {
                KurogoError.reportError(activity);
            } else if (statusCode == 401) {
                // On 401 the WebView loads result[0] directly, or the task's own url when the
                // result is empty. It returns before the buttons are updated and before the loader
                // is hidden.
                if (!(result.length > 0) || TextUtils.isEmpty(result[0])) {
                    fragment.webView.loadUrl(url);
                } else {
                    fragment.webView.loadUrl(result[0]);
                }
                return;            
            } else if (result.length > 2 && !TextUtils.isEmpty(result[2]) &&
                    !UrlUtils.TEXT_MIME_TYPES.contains(result[2])) {
    
                // Non-text types leave the WebView: "application/pdf" goes through IntentShare,
                // and every other type opens an app chooser for result[0].
                if ("application/pdf".equals(result[2])) {
                    // special route for pdf's 
                    IntentShare sharer = new IntentShare(result[0], activity);
                    sharer.execute();
    
                } else {
                    // other content types are handed to an external app
                    Context context = fragment.getContext();
                    if (context != null) {
                        IntentLauncher.openChooser(context, Uri.parse(result[0]));
                    }
                }
            } else {
                // Text results, or results with no MIME type, are rendered in the fragment.
                PageNavigator.loadPageData(fragment, result);
            }
    
            ((BrowserFragment)fragment).updateButtons();
            activity.hideBottomLoader();
        }

        @Override
        protected final String[] doInBackground(Object... params) {
            return fetchResponse(params);
        }        
        
        @Override
        protected final void onPostExecute(String[] result) {
            deliverResult(result);
        }
    }
}
