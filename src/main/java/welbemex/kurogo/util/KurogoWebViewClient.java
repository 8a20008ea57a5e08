/*
 * Every link the WebView tries to load goes to openUrl, and returning true stops the WebView
 * loading it itself.
 */
package welbemex.kurogo.util;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class KurogoWebViewClient extends WebViewClient {

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webview, String url) {
        IntentLauncher.openUrl(webview.getContext(), url);
        return true;
    }
}
