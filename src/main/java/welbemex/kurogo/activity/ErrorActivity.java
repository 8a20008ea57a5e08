/*
 * Displays an error screen built from a KurogoError. createIntent turns the error into intent
 * extras: the layout resource, a title and an HTML page. onCreate reads these back into a title
 * view and a WebView, and the page's title also becomes the action bar title. Links in the page
 * never navigate; only a kgonative link with host resetserver has an effect, restoring the default
 * site.
 */
package welbemex.kurogo.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.HashMap;

import welbemex.kurogo.R;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.error.GenericError;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.error.NativeError;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.util.StringUtils;

public class ErrorActivity extends SimpleDrawerActivity {

    public static final Intent createIntent(Context context, KurogoError error) {
        Intent intent = new Intent(context, ErrorActivity.class);

        intent.putExtra("LayoutResource", R.layout.activity_error);

        if (error.message != null) {
            intent.putExtra("error_title", error.message);
        }

        String html;
        // A GenericError with code 410 gets the bundled server-gone template, filled with an empty
        // variable map. Every other error gets a minimal page whose title is the message and whose
        // body is the detail, each left out when null.
        if (error instanceof GenericError && error.code == 410) {
            HashMap<String, String> introVariables = new HashMap<String,String>();
            html = StringUtils.loadTemplate(context, R.raw.server_gone, introVariables);
            intent.putExtra("error_html", html);
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("<html><head><title>");
            if (error.message != null) {
                builder.append(error.message);
            }
            builder.append("</title></head><body>");
            if (error.getDetail() != null) {
                builder.append(error.getDetail());
            }
            builder.append("</body></html>");

            intent.putExtra("error_html", builder.toString());
        }

        return intent;
    }

    /**
     * True for a GenericError with code 410 or a NativeError with code 114. The same code on the
     * other error type returns false.
     */
    public static boolean isServerResetError(KurogoError error) {
        return ((error instanceof GenericError) && (error.code == 410)) ||
                ((error instanceof NativeError && error.code == 114));

    }

    @Override
    public void runSearch(KgoUrl search) {
        // The search runs first, then the error screen finishes so it does not stay in the back
        // stack.
        super.runSearch(search);
        finish();
    }


    @Override
    public void menuClick(View view) {
        // As in runSearch, the error screen closes once the menu action has run.
        super.menuClick(view);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getIntent().getExtras();

        TextView titleView = (TextView)findViewById(R.id.errorActivityTitleText);
        Intent intent = getIntent();

        if (args.containsKey("error_title")) {
            titleView.setText(args.getString("error_title"));
        }

        TextView descView = (TextView) findViewById(R.id.errorActivityDescriptionText);
        // createIntent does not set error_message, so for its intents the plain description is
        // hidden and only the WebView shows text.
        if (args.containsKey("error_message")) {
            descView.setText(args.getString("error_message"));
        } else {
            descView.setVisibility(View.GONE);
        }

        String html = intent.getStringExtra("error_html");
        if (html != null) {
            WebView webView = (WebView)findViewById(R.id.errorActivityDescriptionWebView);
            webView.setWebViewClient(new ErrorWebViewClient());
            webView.setWebChromeClient(new TitleChromeClient());
            webView.setVisibility(View.VISIBLE);
            // With a null base URL the page is loaded from the string alone.
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
    }

    private final class ErrorWebViewClient extends WebViewClient {
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (scheme != null && scheme.equals("kgonative") &&
                    uri.getHost().equals("resetserver")) {
                KurogoSite.restoreDefaultSite();
            }

            return true;
        }

    }

    private final class TitleChromeClient extends WebChromeClient {
        @Override
        public final void onReceivedTitle(WebView view, String title) {
            // Null or empty titles are ignored, so a page without a title leaves the action bar as
            // it was.
            if (title != null && title.length() > 0) {
                getSupportActionBar().setTitle(title);
            }
        }
    }
}
