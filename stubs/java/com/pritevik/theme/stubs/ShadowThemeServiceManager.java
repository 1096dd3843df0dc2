/*
 * Stand-in for the phone's service registry: Robolectric's ServiceManager.addService does nothing
 * and getService knows only Robolectric's own services. This shadow keeps each added binder under
 * its name and returns it from getService; any other name gets Robolectric's answer.
 */
package com.pritevik.theme.stubs;

import android.os.IBinder;
import android.os.ServiceManager;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowThemeServiceManager extends ShadowServiceManager {
    private static final Map<String, IBinder> added = new HashMap<>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        added.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder service = added.get(name);
        return service != null ? service : ShadowServiceManager.getService(name);
    }
}
