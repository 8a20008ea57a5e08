/*
 * Receives the binding callbacks for a ServicePlugin's service and, when the binder is a
 * ServiceBinder, stores that binder's service on the plugin.
 */
package welbemex.kurogo.plugin;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class PluginServiceConnection implements ServiceConnection {
	final ServicePlugin servicePlugin;

	public PluginServiceConnection(ServicePlugin servicePlugin) {
		this.servicePlugin = servicePlugin;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// Any other binder type leaves servicePlugin.service as it was, and disconnection also
		// leaves it unchanged.
		if (binder instanceof ServiceBinder) {
			this.servicePlugin.service = ((ServiceBinder) binder).service;
		} else {
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
	}
}
