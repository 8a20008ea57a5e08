/*
 * Describes a plugin component by its name, version and class. Static factories build one from an
 * activity's or a service's manifest meta-data, returning an ActivityPlugin or a ServicePlugin.
 * They return null when the component has no plugin name or its class can't be loaded.
 */
package welbemex.kurogo.plugin;

import android.app.Service;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;

public abstract class Plugin {
    public static final String TAG = "b";

    public final String name;
    public final String version;
    public final Class<? extends Context> pluginClass;

    /**
     * Creates a new Plugin for an activity.
     */
    public static ActivityPlugin createForActivity(ActivityInfo actInfo) {
        // Components with no meta-data or no com.welbemex.PluginName entry are not plugins and
        // yield null.
        if (actInfo.metaData != null) {
            String name = actInfo.metaData.getString("com.welbemex.PluginName");
            if (name != null) {
                // The version is read with get and toString, so a non-string value such as a
                // number is accepted.
                String version = actInfo.metaData.get("com.welbemex.PluginVersion").toString();
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Context> actyType = (Class<? extends Context>) Class.forName(actInfo.name);
                    return new ActivityPlugin(name, version, actyType);
                } catch (ClassNotFoundException e) {
                    Log.w(TAG, "Could not initialize plugin for component: " + actInfo.name);
                }
            }
        }

        return null;
    }

    /**
     * Creates a new Plugin for a service.
     */
    public static Plugin createForService(ServiceInfo svcInfo) {
        if (svcInfo.metaData != null) {
            String name = svcInfo.metaData.getString("com.welbemex.PluginName");
            if (name != null) {
                // getString returns null for a non-string value, so a numeric version gives a null
                // version here.
                String version = svcInfo.metaData.getString("com.welbemex.PluginVersion");
                try {
                    // A class that isn't a Service makes asSubclass throw ClassCastException,
                    // which this catch block does not handle.
                    Class<? extends Service> svcType = Class.forName(svcInfo.name).asSubclass(Service.class);
                    return new ServicePlugin(name, version, svcType);
                } catch (ClassNotFoundException e) {
                    Log.w(TAG, "Could not initialize plugin for component: " + svcInfo.name);
                }
            }
        }

        return null;
    }

    public Plugin(String name, String version, Class<? extends Context> pluginClass) {
        this.name = name;
        this.version = version;
        this.pluginClass = pluginClass;
    }
}
