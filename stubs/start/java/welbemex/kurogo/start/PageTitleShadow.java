/*
 * Stands in for the web view's renderer in one respect: Robolectric's WebView renders nothing, and
 * its getTitle() answers the page's URL. A browser answers the title of the loaded document, which
 * is what the app puts in the toolbar; this shadow reads it from the HTML the app loaded.
 * Registered for every run in robolectric.properties.
 */
package welbemex.kurogo.start;

import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageTitleShadow extends ShadowWebView {

    private static final Pattern TITLE = Pattern.compile("(?is)<title>(.*?)</title>");

    @Implementation
    @Override
    protected String getTitle() {
        // Only pages given through loadDataWithBaseURL yield a title here, unlike Android's
        // WebView.
        LoadDataWithBaseURL page = getLastLoadDataWithBaseURL();
        if (page != null && page.data != null) {
            Matcher title = TITLE.matcher(page.data);
            if (title.find()) {
                return title.group(1).trim();
            }
        }
        return super.getTitle();
    }
}
