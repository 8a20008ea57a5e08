/*
 * A Binder that carries a Service reference for PluginServiceConnection to read; its no-argument
 * constructor throws on every call.
 */
package welbemex.kurogo.plugin;

import android.app.Service;
import android.os.Binder;

public class ServiceBinder extends Binder {

    /** Stores the service that created this binder. */
    Service service;

    public ServiceBinder() {
        super();

        throw new RuntimeException(ServiceBinder.class.getSimpleName() +
                " must be instantiated with a service");
    }
}
