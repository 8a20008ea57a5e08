/*
 * A plugin for a Service class, holding the bound service, which PluginServiceConnection fills in,
 * and a public ServiceConnection field.
 */
package welbemex.kurogo.plugin;

import android.app.Service;
import android.content.ServiceConnection;

public final class ServicePlugin extends Plugin {

    /**
     * Stores the service for this plugin.
     */
    Service service;
    public ServiceConnection connection;
    public ServicePlugin(String name, String version, Class<? extends Service> pluginClass) {
        super(name, version, pluginClass);
    }
}
