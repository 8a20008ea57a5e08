package welbemex.kurogo.application;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.plugin.ActivityPlugin;
import welbemex.kurogo.plugin.Plugin;
import welbemex.kurogo.plugin.PluginServiceConnection;
import welbemex.kurogo.plugin.RouteItem;
import welbemex.kurogo.plugin.ServicePlugin;
import welbemex.kurogo.util.StringUtils;

/**
 * Registry of the plugins declared in the app's own manifest: activities and services carrying
 * the com.welbemex.PluginName / com.welbemex.PluginVersion meta-data. Service plugins are bound
 * when found.
 */
public final class PluginManager {
    public static final String TAG = PluginManager.class.getSimpleName();

    /**
     * Guarded by the class lock. Every public method is synchronized, and findPlugin is only
     * called from them.
     */
    private static final List<Plugin> plugins = new ArrayList<>();

    /**
     * Set once the manifest was scanned; initPlugins runs on every activity start.
     */
    private static boolean initialized = false;

    private PluginManager() {
    }

    /**
     * Scans the app's activities and services for plugins, once.
     */
    public static synchronized void initPlugins(Context context) {
        // On a failed manifest read the flag stays false, so the next activity start scans again.
        if (initialized) {
            return;
        }
        // Services are bound to the application, so they outlive the activity that started the scan
        Context appContext = context.getApplicationContext();
        PackageInfo info;
        try {
            info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot read the app's components: " + e.toString());
            return;
        }

        if (info.activities != null) {
            for (ActivityInfo activityInfo : info.activities) {
                ActivityPlugin plugin = Plugin.createForActivity(activityInfo);
                // Only non-null results are plugins. Other components of the manifest are skipped.
                if (plugin != null) {
                    plugins.add(plugin);
                    Log.d(TAG, "Found activity plugin " + plugin.name + " " + plugin.version);
                }
            }
        }

        if (info.services != null) {
            for (ServiceInfo serviceInfo : info.services) {
                Plugin plugin = Plugin.createForService(serviceInfo);
                if (plugin instanceof ServicePlugin) {
                    ServicePlugin servicePlugin = (ServicePlugin) plugin;
                    // The connection is kept on the plugin. BIND_AUTO_CREATE starts the service if
                    // it is not running, and the service is bound to the application context.
                    servicePlugin.connection = new PluginServiceConnection(servicePlugin);
                    appContext.bindService(new Intent(appContext, servicePlugin.pluginClass),
                            servicePlugin.connection, Context.BIND_AUTO_CREATE);
                    plugins.add(servicePlugin);
                    Log.d(TAG, "Found service plugin " + plugin.name + " " + plugin.version);
                }
            }
        }

        initialized = true;
    }

    /**
     * The activity plugin with this name and version, or null. Callers cast the result to
     * ActivityPlugin, so service plugins are never returned.
     */
    public static synchronized Plugin getPlugin(String name, String version) {
        Plugin plugin = findPlugin(name, version);
        // A name and version that match a service plugin yield null here, just as an unknown name
        // does.
        return plugin instanceof ActivityPlugin ? plugin : null;
    }

    /**
     * The plugin a _kgourl_nativeplugin route names: the first path segment is the plugin name and
     * _kgourl_version its version ("1" when absent). An activity plugin comes back as a new
     * instance whose extras hold the route's query parameters. Null when no plugin matches.
     */
    public static synchronized Plugin createPlugin(RouteItem route) {
        String name = route.getFirstPathSegment();
        String version = route.getParam("_kgourl_version");
        if (version == null) {
            // A route without a version asks for "1", which also matches a plugin declared as
            // "1.0".
            version = "1";
        }

        Plugin plugin = findPlugin(name, version);
        if (!(plugin instanceof ActivityPlugin)) {
            // Service plugins and null go back as found. Only activity plugins are copied.
            return plugin;
        }

        // A fresh instance, so one route's extras never stay on the registered plugin shared by
        // later calls.
        ActivityPlugin activityPlugin = new ActivityPlugin(plugin.name, plugin.version, plugin.pluginClass);
        // Without query parameters no extras bundle is set.
        if (!route.params.isEmpty()) {
            Bundle extras = new Bundle();
            for (Map.Entry<String, String> param : route.params.entrySet()) {
                extras.putString(param.getKey(), param.getValue());
            }
            activityPlugin.extras = extras;
        }
        return activityPlugin;
    }

    private static Plugin findPlugin(String name, String version) {
        // A route without a path segment has no name and matches nothing.
        if (name == null) {
            return null;
        }
        for (Plugin plugin : plugins) {
            // Versions compare as versions, so "1" and "1.0" match
            if (name.equals(plugin.name) && StringUtils.compareVersions(plugin.version, version) == 0) {
                return plugin;
            }
        }
        return null;
    }
}
