/*
 * Answers a plugin_exists bridge call by looking up a plugin by the request path and version and
 * returning the capabilities it declares. The capabilities come from a static
 * supportedCapabilities() method on the plugin's class, found by reflection, and are copied entry
 * by entry into the JSON sent to the page. An unknown plugin gets a 404 error instead.
 */
package welbemex.kurogo.webbridge;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.PluginManager;
import welbemex.kurogo.error.ParcelableError;
import welbemex.kurogo.plugin.ActivityPlugin;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginExistsHandler extends WebBridgeHandler
{
    public final static String TAG = PluginExistsHandler.class.getSimpleName();

    protected PluginExistsHandler(KgoUrl request, ModuleActivity parentActivity) {
        super(request, parentActivity);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void execute() {
        ModuleActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        // Without _kgourl_version the lookup asks for version "1".
        String version = "1";
        if (this.params.containsKey("_kgourl_version")) {
            version = this.params.get("_kgourl_version");
        }

        ActivityPlugin plugin =
            (ActivityPlugin) PluginManager.getPlugin(StringUtils.trimChars(this.path, "/"), version);

        if (plugin != null) {
            Map<String, Object> capabilities;

            // invoke(null) works only for a static method; a missing method, an instance method or
            // any exception it throws leaves the capabilities empty rather than failing the call.
            try {
                Method method =
                    plugin.pluginClass.getMethod("supportedCapabilities");
                Object result = method.invoke(null);
                if (result instanceof Map<?, ?>) {
                    capabilities = (Map<String, Object>) result;
                } else {
                    capabilities = null;
                }
            } catch (Exception e) {
                capabilities = new HashMap<String, Object>();
            }

            // An empty map makes the page receive {}, the same answer as a plugin that declares no
            // capabilities.
            if (capabilities == null) {
                // method returned something other than a Map
                capabilities = new HashMap<String, Object>();
            }

            JSONObject json = new JSONObject();
            Iterator<Entry<String, Object>> i = capabilities.entrySet().iterator();
            while (i.hasNext()) {
                Entry<String, Object> entry = i.next();
                // A value JSONObject rejects, such as a NaN double, is replaced by JSONObject.NULL
                // and logged; if even that put fails, the key is left out.
                try {
                    json.put(entry.getKey(), entry.getValue());

                } catch (JSONException ex) {
                    try {
                        json.put(entry.getKey(), JSONObject.NULL);
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                    Log.e(TAG, "Capability structure is not valid for key: " + entry.getKey());
                }
            }

            activity.sendApiCallback(this.callbackId, json, null);

        } else {
            /* Plugin not found */
            ParcelableError error = new ParcelableError(404, "Plugin not found", "");
            activity.sendApiCallback(this.callbackId, null, error);
        }
    }
}
