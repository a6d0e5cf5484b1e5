/*
 * Checks that the hotkey service, once started through the TvHost harness, opens the quick
 * settings dialog on up, down, up, down volume presses. A longer gap between the pairs, or a
 * cleared static bStart flag, must open nothing. On destroy the service must leave no volume
 * observer, stop the UDP command service and leave the foreground. Each test starts the service
 * first and presses keys after, since the presses only reach a running service's observer.
 */
package mitv.ganfan.volchangelistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;

import mitv.ganfan.TvTestBase;
import mitv.ganfan.udplistener.UDPCmdService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

public class HotkeyListenerTest extends TvTestBase {

    /**
     * Robolectric only records the start intent, so the host must create and start the service;
     * host.service gives null if nothing was started under that class name.
     */
    private HotkeyListener startHotkey() {
        app.startService(new Intent(app, HotkeyListener.class));
        host.handleServiceRequests();
        return host.service(HotkeyListener.class);
    }

    /**
     * Each pair moves the music volume one step up and back; the gap is slept on the real thread
     * between pairs, not added to looper time, and every press already idles the main looper.
     */
    private void upDownUpDown(long gapMillis) throws InterruptedException {
        host.pressVolume(true);
        host.pressVolume(false);
        Thread.sleep(gapMillis);
        host.pressVolume(true);
        host.pressVolume(false);
    }

    /**
     * The latest dialog counts only when it is a FloatSettingDialog still showing, so one that was
     * dismissed reads false.
     */
    private boolean dialogOpen() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof FloatSettingDialog && d.isShowing();
    }

    @Test
    public void upDownUpDownOpensTheQuickSettingsDialog() throws Exception {
        storePrefs(1, 0, 2000);
        HotkeyListener hl = startHotkey();
        assertTrue(HotkeyListener.bStart);
        assertNotNull(shadowOf(hl).getLastForegroundNotification());

        upDownUpDown(0);
        assertTrue(dialogOpen());
    }

    @Test
    public void aLongerGapOrAStoppedHotkeyOpensNothing() throws Exception {
        // The third storePrefs value is 1000 here against 2000 above, and the 1100 ms gap below
        // goes past it.
        storePrefs(1, 0, 1000);
        startHotkey();
        upDownUpDown(1100);
        assertFalse(dialogOpen());

        // Only the static flag is cleared while the service keeps running, so the same quick
        // sequence proves the flag alone blocks the dialog.
        HotkeyListener.bStart = false;
        upDownUpDown(0);
        assertFalse(dialogOpen());
    }

    @Test
    public void destroyingTheHotkeyStopsTheUdpService() {
        ServiceController<HotkeyListener> sc = Robolectric.buildService(HotkeyListener.class).create()
                .startCommand(0, 1).startCommand(0, 2);
        // The flag is set by hand so that destroy's clearing of it can be seen.
        UDPCmdService.bStarted = true;
        sc.destroy();

        // started twice, it leaves no volume observer behind
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());

        assertFalse(UDPCmdService.bStarted);
        // The stop request sent during destroy is checked by class name.
        assertEquals(UDPCmdService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(sc.get()).isForegroundStopped());
    }
}
