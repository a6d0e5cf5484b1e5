/*
 * Checks the project's Toast queue. Toasts show one at a time, a short one for 2 to 3 seconds and
 * a long one for 5 to 6 seconds of looper time. A toast shown twice while it is up comes back
 * after its hide for its full length. The until helper drives the looper clock, so the tests
 * measure looper time, not real time.
 */
package mitv.ganfan.volchangelistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mitv.ganfan.TvTestBase;

import org.junit.Test;

import stubs.TvHost;

public class ToastTest extends TvTestBase {

    /** Advances the clock until exactly these toasts are on screen; answers the time it took. */
    private long until(List<String> texts) {
        long start = SystemClock.uptimeMillis();
        // Each pass moves the clock 50 ms, so the time returned is a multiple of 50 and may
        // overshoot the real hide by one step. The 200 passes cap the wait at 10 seconds, after
        // which the assert fails.
        for (int i = 0; i < 200 && !TvHost.toastTexts().equals(texts); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(texts, TvHost.toastTexts());
        return SystemClock.uptimeMillis() - start;
    }

    @Test
    public void toastsShowOneAtATimeForTheirLength() {
        Toast.makeText(app, "first", Toast.LENGTH_SHORT).show();
        Toast.makeText(app, "second", Toast.LENGTH_LONG).show();
        // idle runs posted work without moving the clock, so at time zero only the first toast is
        // up.
        host.idle();
        assertEquals(Arrays.asList("first"), TvHost.toastTexts());

        long first = until(Arrays.asList("second"));
        assertTrue("first shown for " + first, first >= 2000 && first < 3000);

        long second = until(Collections.emptyList());
        assertTrue("second shown for " + second, second >= 5000 && second < 6000);
        assertFalse(Toast.isShowing());

        // the same toast shown twice comes back after its hide and stays its full time
        Toast again = Toast.makeText(app, "again", Toast.LENGTH_SHORT);
        again.show();
        again.show();
        until(Arrays.asList("again"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(Arrays.asList("again"), TvHost.toastTexts());
    }
}
