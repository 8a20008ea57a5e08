package welbemex.kurogo.webview;

/**
 * The object WebFragment adds to each {@link KgouiWebView} as the JavaScript interface
 * "customQuery". It holds the web view it was made for and the name it is registered under;
 * no code in the app calls it.
 */
public class CustomQueryBridge {
    public static final String TAG = CustomQueryBridge.class.getSimpleName();

    private final KgouiWebView webView;
    private final String name;

    /**
     * The web view is held strongly, and the web view in turn holds this bridge in its customQuery
     * field.
     */
    public CustomQueryBridge(KgouiWebView webView, String name) {
        this.webView = webView;
        this.name = name;
    }
}
