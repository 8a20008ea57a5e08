package welbemex.kurogo.webview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of a Kurogo page (layout fragment_kgo). It lets its parent pull-to-refresh layout
 * start a refresh only while the page is scrolled to the top, and holds the page's custom query
 * bridge and address bar state.
 */
public class KgouiWebView extends WebView {
    public static final String TAG = KgouiWebView.class.getSimpleName();

    /** When set, each page is asked once to hide its address bar after it finishes loading. */
    public static boolean hideAddressBarEnabled = false;

    /** Set once the address bar hiding script has run in this web view. */
    public boolean addressBarHidden = false;

    /** The "customQuery" JavaScript interface, added once per web view by WebFragment. */
    public CustomQueryBridge customQuery;

    private SwipeRefreshLayout parentSwipeRefreshLayout;

    public KgouiWebView(Context context) {
        super(context);
    }

    public KgouiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the pull-to-refresh layout that holds this view; null releases it when the fragment's
     * view goes away.
     */
    public void setParentSwipeRefreshLayout(SwipeRefreshLayout layout) {
        this.parentSwipeRefreshLayout = layout;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // t is the new vertical scroll offset, 0 at the top. This runs only when the page scrolls,
        // so a changed tag takes effect at the next scroll.
        if (parentSwipeRefreshLayout != null) {
            // WebFragment.applyPageOptions keeps the page's pull-to-refresh option as the layout's
            // tag; a page that turned it off stays off when it is scrolled back to the top.
            parentSwipeRefreshLayout.setEnabled(t == 0
                    && !Boolean.FALSE.equals(parentSwipeRefreshLayout.getTag()));
        }
    }
}
