/*
 * Decides, for a module activity's WebView, whether each navigation is handled by the app or
 * loaded by the WebView, and tracks form POST submissions. Unparsable URLs are dropped and the
 * superclass gets the first say. Only when the current content fragment is a WebFragment does this
 * client route the URL, fetch downloads and calendars via AJAX, reset the server, or post an
 * in-app navigation to the UI thread. For POSTs, shouldInterceptRequest reads the navigation
 * parent from the pending form data, and onPageFinished resets the form state and records the
 * loaded URL. The redirectPending flag links the request-based override to onPageFinished, so on
 * Android N and later a redirect's finish does not record its URL.
 */
package welbemex.kurogo.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Iterator;
import java.util.List;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.fragment.WebViewFragment;
import welbemex.kurogo.navigation.Navigator;
import welbemex.kurogo.navigation.PageNavigator;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.util.UrlUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleWebViewClient extends KurogoWebViewClient {
    public static final String TAG = "g";
    /**
     * Set when a request reports a redirect; on N and later a POST's onPageFinished skips
     * recording the URL once and clears the flag.
     */
    private boolean redirectPending;

    public ModuleWebViewClient(ModuleActivity activity) {
        super(activity);
        redirectPending = false;
    }

    /**
     * This request-based overload exists only from API 24 (N), which is why redirect tracking in
     * onPageFinished is limited to N and later.
     */
    @Override
    public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
        if(request.isRedirect()){
            redirectPending = true;
        }
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url){

        final KgoUrl kgoUrl = KgoUrl.create(url);

        if( kgoUrl == null || kgoUrl.getExternalUrl() == null )
            return true; // disregard this load attempt

        // If the superclass consumes the URL, this class does nothing further with it.
        if( super.shouldOverrideUrlLoading( view, url ) )
            return true;

        final String scheme = kgoUrl.getScheme();

        ModuleActivity activity = PageNavigator.resolveActivity(activityRef);

        WebViewFragment clickFragment = null;

        if(activity != null){
            clickFragment = activity.getCurrentContentFragment();
        }else {
            clickFragment = null;
        }
        // With no activity, clickFragment stays null and this check returns false; so past this
        // point the activity is non-null and the fragment is a WebFragment.
        if(!(clickFragment instanceof WebFragment)) {
            return false;
        }
        // Only the KgoUrl is switched to https; the local scheme keeps "webcal", so the kgonative
        // check below still sees the original value.
        if( scheme.equals( "webcal" ) ){  // webcal -> https
            kgoUrl.setScheme( "https" );
        }else {
            // Non-calendar URLs are offered to Navigator routing first, and a handled route ends
            // the load.
            if (Navigator.routeUrl(activity, kgoUrl)) return true; // KurogoUrl responded with handled
        }

        // Download-flagged or calendar URLs are fetched with an AJAX load instead of being
        // navigated to.
        if( kgoUrl.hasParam( "_kgourl_download" ) || UrlUtils.isCalendarUrl(kgoUrl.getExternalUrl()) ){
            WebFragment.runAjaxLoad(kgoUrl.getExternalUrl(), activity);
            return true;
        } else {
            String host = kgoUrl.getHost();
            if (scheme.equals("kgonative") && host != null && host.equals("resetserver")){
                AppSettings.resetServer(activity);
                Navigator.navigate(activity, KgoUrl.create(KurogoApplication.getDefaultSiteUrl()));
                return true;
            }

            // A load counts as a click if the inherited flag was set or the URL repeats the last
            // navigated one; the flag is cleared so one click covers only one load.
            boolean isClickEvent = linkClicked || kgoUrl.getExternalUrl().equals(lastNavigatedUrl);
            linkClicked = false;

            if( !isClickEvent ){ // attribute loads of non-clicked links to lastAccessedUrl
                WebFragment webFragment = (WebFragment) clickFragment;
                clickFragment.pageUrl = webFragment.lastAccessedUrl;
            }

            // A path such as /people/search has a "search" segment, so the soft keyboard is hidden
            // before navigating.
            List<String> segments = kgoUrl.absoluteUri != null ? kgoUrl.absoluteUri.getPathSegments() : null;
            final boolean isSearch = segments != null && segments.contains( "search" );
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PageNavigator.markLoginPending();
                    // A navigation parent of "current" loads the URL as a page in place rather
                    // than opening it through Navigator.
                    if(kgoUrl.getNavigationParent() != null && kgoUrl.getNavigationParent().equals( "current" )){
                        PageNavigator.loadPage( activity, kgoUrl);
                    } else{
                        if(isSearch){
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                        }
                        // open this url unless a login redirect is pending
                        if (!Navigator.isLoginRedirectPending()){
                            Navigator.openUrl(activity, kgoUrl);
                        }
                    }
                }
            });
            // Returning true means the WebView never loads this URL itself; the posted runnable
            // does the navigation.
            return true;
        }
     }

    @Override
    public WebResourceResponse shouldInterceptRequest (WebView view, WebResourceRequest request){

        KgoUrl kgoUrl = KgoUrl.create(request.getUrl().toString());

        if( kgoUrl == null || kgoUrl.getExternalUrl() == null )
            return null;

        // Form data is consumed only for a POST while the superclass reports a pending POST, and
        // formContents must parse as a JSON object.
        if (request.getMethod().equalsIgnoreCase("POST") && isPostRequest()){
            if (formContents != null && formTarget != null) {
                try {
                    ModuleActivity activity = PageNavigator.resolveActivity(activityRef);
                    if(activity != null){
                        activity.showBottomLoader();
                    }
                    processPostData(new JSONObject(formContents));
                    // Clearing the form fields makes each submission's data processed once.
                    formTarget = null;
                    formContents = null;
                } catch (Exception e) {
                    // On a parse or processing failure the form fields stay set and the request
                    // still goes to the superclass.
                    return super.shouldInterceptRequest(view, request);
                }
            }

        }

        // The response always comes from the superclass; this override only reads form data and
        // never substitutes its own response.
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Only the _kgourl_navigationparent key has an effect, applied to the current WebFragment; a
     * JSONException from any key ends the whole loop.
     */
    private void processPostData(JSONObject postData) {
        try {
            Iterator<String> keys = postData.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                String value = postData.getString(key);
                if (key.equals("_kgourl_navigationparent")) {
                    ModuleActivity activity = PageNavigator.resolveActivity(activityRef);
                    if(activity != null){
                        WebViewFragment fragment = activity.getCurrentContentFragment();
                        if (fragment instanceof WebFragment && fragment.webView != null) {
                            try {
                                ((WebFragment) fragment).setNavigationParent(value);
                            } catch (Exception e) {
                                // navigation data could not be updated on form POST
                            }
                        }
                    }

                }
            }
        } catch (JSONException je){
            // malformed POST data is ignored
        }
    }
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
       super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Finishing a POST returns the client to GET and clears all form state, so later loads are
        // not treated as submissions.
        if (isPostRequest()){
            httpMethod = "GET";
            formContents = null;
            formTarget = null;
            formRequestPending = false;
            ModuleActivity activity = PageNavigator.resolveActivity(activityRef);
            if(activity != null) {
                WebViewFragment fragment = activity.getCurrentContentFragment();
                if (fragment instanceof WebFragment && fragment.webView != null) {
                    WebFragment webFragment = (WebFragment) fragment;
                    webFragment.dirty = false;
                    // On N and later, a redirect's finish skips URL recording and the loader
                    // update and only clears the flag; older versions have no redirect information
                    // and always record.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (!redirectPending) {
                            // Only http and https URLs are stored, so a finish for a data: or
                            // about:blank URL leaves the fragment's URLs unchanged.
                            if (URLUtil.isNetworkUrl(url)) { //store http
                                // originalUrl is set only by the first recorded load and is never
                                // overwritten here.
                                if (webFragment.originalUrl == null) {
                                    webFragment.setOriginalUrl(url);
                                }
                                webFragment.setLastAccessedUrl(url);
                                webFragment.setLastAjaxUrl(url);
                            }
                            activity.updateBottomLoader(false);
                        } else {
                            redirectPending = false;
                        }
                    } else {
                        activity.updateBottomLoader(false);
                        if (URLUtil.isNetworkUrl(url)) { //store http
                            if (webFragment.originalUrl == null) {
                                webFragment.setOriginalUrl(url);
                            }
                            webFragment.setLastAccessedUrl(url);
                            webFragment.setLastAjaxUrl(url);
                        }
                    }
                }
            }
            // Cleared in every POST path so a stale redirect flag cannot suppress the next page's
            // recording.
            redirectPending = false;
        } else {
            // Non-POST finishes are handled entirely by the superclass.
            super.onPageFinished(view, url);
        }
    }
}
