package stubs;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the platform's check on service intents, which Robolectric applies to every app:
 * as on the TV, an implicit service intent is refused only for apps that target Lollipop or
 * later; older targets (this app's) may start a service by its action. Applied through
 * robolectric.properties.
 */
@Implements(className = org.robolectric.shadows.ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowContextImpl extends org.robolectric.shadows.ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
