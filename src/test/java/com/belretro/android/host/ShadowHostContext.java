/*
 * Makes the app's own services (package com.belretro.android) run under Robolectric as they would
 * on a phone. A start, or a bind with BIND_AUTO_CREATE, builds the service once, calls its
 * onCreate and keeps it by class name in a static map that every context shares. A start then
 * calls onStartCommand with a rising start id, and a stop removes the service and destroys it. A
 * bind registers the service's binder with Robolectric before the recorded bind, so the connection
 * receives it. The static state lasts until reset, which TestMogApplication calls before each app
 * starts.
 */
package com.belretro.android.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part, done by Android itself on a phone: creates the app's own services when they are started
 * or bound, runs their start commands and hands their binders to the connections. Robolectric by itself only
 * records such calls. Registered for every test in robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowHostContext extends ShadowContextImpl {
    /**
     * Keyed by class name, so each service class has at most one instance across all contexts
     * until reset clears the map.
     */
    private static final Map<String, Service> services = new HashMap<>();
    /**
     * It is pre-incremented on each start of any service, so the first start gets 1 and the second
     * gets 2; a stop does not lower it.
     */
    private static int startId;

    /**
     * Without this call before each new app, a service created, and not stopped, for one app would
     * be handed already created to the next.
     */
    @Resetter
    public static void reset() {
        services.clear();
        startId = 0;
    }

    /**
     * Implicit intents and other packages' components get null and are left to Robolectric's
     * recording alone. When create is false, only an existing instance is returned.
     */
    private static Service service(Intent intent, boolean create) {
        ComponentName name = intent.getComponent();
        if (name == null || !name.getPackageName().equals("com.belretro.android")) {
            return null;
        }
        Service service = services.get(name.getClassName());
        if (service == null && create) {
            try {
                Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(type, intent).get();
                // The service is stored before onCreate, so a start or bind made from inside
                // onCreate finds this instance instead of building a second one.
                services.put(name.getClassName(), service);
                service.onCreate();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return service;
    }

    @Override
    @Implementation
    protected ComponentName startService(Intent intent) {
        // Robolectric's own handling runs first, so its record of the start stays the same as
        // without this shadow.
        ComponentName result = super.startService(intent);
        Service service = service(intent, true);
        if (service != null) {
            service.onStartCommand(intent, 0, ++startId);
        }
        return result;
    }

    @Override
    @Implementation
    protected boolean stopService(Intent intent) {
        boolean result = super.stopService(intent);
        if (intent.getComponent() != null) {
            // If the service was never created, remove returns null and nothing is destroyed. The
            // result is still Robolectric's own.
            Service service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.onDestroy();
            }
        }
        return result;
    }

    @Override
    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // Without BIND_AUTO_CREATE, only a service that an earlier start already created is
        // returned.
        Service service = service(intent, (flags & Context.BIND_AUTO_CREATE) != 0);
        if (service == null && intent.getComponent() != null
                && intent.getComponent().getPackageName().equals("com.belretro.android")) {
            return true; // connects once the service is started, as on a phone
        }
        if (service != null) {
            // onBind runs on every bind, not once. Its binder is registered for this intent before
            // super.bindService, which is where the connection is served from that registration.
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, intent.getComponent(), service.onBind(intent));
        }
        return super.bindService(intent, connection, flags);
    }
}
