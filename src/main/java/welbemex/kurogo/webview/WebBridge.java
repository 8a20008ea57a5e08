package welbemex.kurogo.webview;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * The JavaScript interface "interception". The script from {@link #getInterceptHeader()} reports
 * form submissions and link clicks of the page through it, and it passes them on to its
 * {@link BridgeListener} on the main thread.
 */
public class WebBridge {
    public static final String TAG = WebBridge.class.getSimpleName();

    /**
     * Script run on each finished page and on resume; it adds its listeners only once per page.
     * A submit that the page's own script cancels is not reported.
     */
    private static final String INTERCEPT_HEADER = "(function() {\n"
            + "  if (window._kgoInterception || !window.interception) { return; }\n"
            + "  window._kgoInterception = true;\n"
            + "  window.addEventListener('submit', function(event) {\n"
            + "    var form = event.target;\n"
            + "    if (event.defaultPrevented || !form || !form.elements) { return; }\n"
            + "    var method = (form.getAttribute('method') || 'GET').toUpperCase();\n"
            + "    var fields = {};\n"
            + "    for (var i = 0; i < form.elements.length; i++) {\n"
            + "      var field = form.elements[i];\n"
            + "      if (!field.name || field.disabled || field.type == 'file') { continue; }\n"
            + "      if ((field.type == 'checkbox' || field.type == 'radio') && !field.checked) { continue; }\n"
            + "      fields[field.name] = field.value;\n"
            + "    }\n"
            + "    window.interception.onFormStart(method);\n"
            + "    window.interception.onFormMessage(method, JSON.stringify(fields),\n"
            + "        form.enctype || '', form.action || window.location.href);\n"
            + "  }, false);\n"
            + "  document.addEventListener('click', function(event) {\n"
            + "    var link = event.target;\n"
            + "    while (link && !(link.tagName == 'A' && link.href)) { link = link.parentElement; }\n"
            + "    if (link && link.href.indexOf('javascript:') != 0) {\n"
            + "      window.interception.onNavigation(link.href);\n"
            + "    }\n"
            + "  }, true);\n"
            + "})();";

    private final BridgeListener listener;
    /**
     * JavascriptInterface methods are called on a WebView thread, not the main thread. Every
     * report is posted here so the listener only ever runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * @param listener receives the page's reports; may be null, then they are dropped.
     */
    public WebBridge(BridgeListener listener) {
        this.listener = listener;
    }

    /**
     * @return JavaScript source for evaluateJavascript that hooks the page up to this bridge.
     */
    public static String getInterceptHeader() {
        // Safe to evaluate again on the same page: the _kgoInterception flag makes a second run
        // return at once. It also does nothing when the "interception" interface is not attached.
        return INTERCEPT_HEADER;
    }

    /**
     * A form of the page is about to be sent.
     */
    @JavascriptInterface
    public void onFormStart(String method) {
        // With no listener, reports are dropped here, before anything is posted.
        if (listener == null) {
            return;
        }
        final FormStartEvent event = new FormStartEvent(method);
        // The script calls onFormStart before onFormMessage for each submit. Both go through the
        // same handler, so onPendingRequest always reaches the listener before onFormMessage for
        // that submit.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPendingRequest(event);
            }
        });
    }

    /**
     * The contents of the form being sent: its fields as a JSON object, its encoding type and
     * the URL it goes to.
     */
    @JavascriptInterface
    public void onFormMessage(String method, String contents, String encType, String target) {
        if (listener == null) {
            return;
        }
        // Built on the calling thread. The runnable only sees this finished event.
        final MessageEvent event = new MessageEvent(method, contents, encType, target);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFormMessage(event);
            }
        });
    }

    /**
     * A link of the page was clicked.
     */
    @JavascriptInterface
    public void onNavigation(final String url) {
        if (listener == null) {
            return;
        }
        // The URL is what the script read from link.href. Links starting with "javascript:" are
        // never reported.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.setLastNavigatedUrl(url);
            }
        });
    }

    /**
     * Every method is called on the main thread, in the order the page reported.
     */
    public interface BridgeListener {
        void onPendingRequest(FormStartEvent event);

        void onFormMessage(MessageEvent event);

        void setLastNavigatedUrl(String url);
    }

    public static class FormStartEvent {
        /** The HTTP method, upper case; GET when the page gave none. */
        public String method;

        public FormStartEvent(String method) {
            // The script already upper-cases the method and defaults it to GET. This guards
            // against a null method from the interface.
            this.method = method != null ? method : "GET";
        }
    }

    public static class MessageEvent {
        /** The HTTP method, upper case; GET when the page gave none. */
        public String method;
        /** The form fields as a JSON object. */
        public String contents;
        /**
         * The form's enctype as the page reports it. The script sends an empty string, not null,
         * when the form has none.
         */
        public String encType;
        /** The URL the form is sent to. */
        public String target;

        public MessageEvent(String method, String contents, String encType, String target) {
            this.method = method != null ? method : "GET";
            // Unlike method, contents, encType and target are kept as given, even when null.
            this.contents = contents;
            this.encType = encType;
            this.target = target;
        }
    }
}
