/*
 * Base for the web bridge handlers. create() picks a subclass from the request URL's host and
 * path, and the constructor extracts the path, parameters and statusCallback id that the
 * subclasses use. A caller runs execute(), and handlers that launch another activity receive its
 * result through onActivityResult(), which does nothing here. The activity is held weakly, so
 * subclasses check it before use.
 */
package welbemex.kurogo.webbridge;

import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.url.KgoUrl;

public abstract class WebBridgeHandler
{
    protected final KgoUrl request;
    protected final String path;
    protected final HashMap<String, String> params;
    protected final int callbackId;
    /**
     * Weak so a pending handler does not keep a finished activity alive; the subclasses check it
     * for null before use.
     */
    protected WeakReference<ModuleActivity> activityRef;

    public static WebBridgeHandler create(KgoUrl request, ModuleActivity parentActivity) {
        WebBridgeHandler handler = null;
        String nativeCall = request.getHost();
        // Unknown hosts, the people and calendar hosts with a path other than /add, and dialog
        // paths other than /alert, /action and /share all leave handler null. They fall through to
        // UnsupportedHandler, so create() never returns null.
        if (nativeCall != null) {
            switch (nativeCall) {
                case "plugin_exists":
                    handler = new PluginExistsHandler(request, parentActivity);
                    break;
                case "plugin":
                    handler = new PluginHandler(request, parentActivity);
                    break;
                case "geolocation":
                    handler = new GeolocationHandler(request, parentActivity);
                    break;
                case "people": {
                    String path = request.getPath();
                    if (path != null) {
                        if (path.equals("/add")) {
                            handler = new ContactAddHandler(request, parentActivity);
                        }
                    }
                    break;
                }
                case "calendar": {
                    String path = request.getPath();
                    if (path != null) {
                        if (path.equals("/add")) {
                            handler = new CalendarAddHandler(request, parentActivity);
                        }
                    }
                    break;
                }
                case "dialog": {
                    String path = request.getPath();
                    if (path != null) {
                        if (path.equals("/alert") || path.equals("/action")) {
                            handler = new DialogHandler(request, parentActivity);
                        } else if (path.equals("/share")) {
                            handler = new ShareHandler(request, parentActivity);
                        }
                    }
                    break;
                }
            }
        }

        if (handler == null) {
            handler = new UnsupportedHandler(request, parentActivity);
        }

        return handler;
    }

    protected WebBridgeHandler(KgoUrl request, ModuleActivity parentActivity) {
        this.request = request;
        this.path = request.getPath();
        // The request's own params map is shared, not copied.
        this.params = request.params;
        // A missing or non-numeric statusCallback makes Integer.valueOf throw
        // NumberFormatException, so construction, and create() with it, fails for such a request.
        this.callbackId = Integer.valueOf(request.getParam("statusCallback"));

        activityRef = new WeakReference<>(parentActivity);
    }

    protected final KgoUrl getRequest() {
        return request;
    }

    public abstract void execute();

    public void onActivityResult(int resultCode, Intent data) {
        // default do nothing to the activity result but a few handlers need to do
    }
}
