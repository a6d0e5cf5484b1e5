package stubs;

import android.content.Context;
import android.hardware.display.IDisplayManager;
import android.os.IBinder;
import android.os.ServiceManager;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for what Robolectric leaves out of the platform's ServiceManager: addService registers
 * the binder so that getService returns it, as on the TV, and the display manager service that
 * TVSettingsService sends the backlight to is there (it accepts the calls and does nothing).
 * Applied through robolectric.properties; clear() forgets what was added.
 */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowServiceManager extends org.robolectric.shadows.ShadowServiceManager {
    private static final Map<String, IBinder> added = new HashMap<>();

    static {
        addBinderService(binderServices, Context.DISPLAY_SERVICE, IDisplayManager.class);
    }

    @Implementation
    protected static void addService(String name, IBinder service) {
        synchronized (added) {
            added.put(name, service);
        }
    }

    @Implementation
    protected static IBinder getService(String name) {
        synchronized (added) {
            IBinder b = added.get(name);
            if (b != null) return b;
        }
        return org.robolectric.shadows.ShadowServiceManager.getService(name);
    }

    public static void clear() {
        synchronized (added) {
            added.clear();
        }
    }
}
