/*
 * Opens SettingActivity with Robolectric and drives its controls. On opening, the stored
 * preferences must fill the check boxes, the radio group and the timeout label, and both services
 * must be started. Clicking a box or radio button must write both the preference and
 * HotkeyListener's static field. The start and stop buttons must flip the running flags of both
 * services and show the new state in a toast.
 */
package mitv.ganfan.mitvhotkeyserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import mitv.ganfan.TvTestBase;
import mitv.ganfan.udplistener.UDPCmdService;
import mitv.ganfan.volchangelistener.HotkeyListener;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.TvHost;

public class SettingActivityTest extends TvTestBase {

    private SettingActivity open() {
        // setup() takes the activity through create, start and resume, so the views exist and the
        // opening work has already run.
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private String label(SettingActivity a) {
        return ((TextView) a.findViewById(R.id.textOperateTimeout)).getText().toString();
    }

    @Test
    public void opensWithSavedPreferencesAndStartsBothServices() {
        storePrefs(1, 0, 3000);
        SettingActivity a = open();

        assertTrue(a.btnAutoStart.isChecked());
        assertFalse(a.btnSaveExt.isChecked());
        assertEquals(R.id.radio3000ms, a.rdoTime.getCheckedRadioButtonId());
        // The label is the prompt followed by the chosen interval in full-width parentheses.
        assertEquals(a.getString(R.string.setting_timeout_prompt) + "（" + a.getString(R.string.setting_timeout_3000ms) + "）", label(a));

        HashSet<String> started = new HashSet<>();
        // Every started-service intent is drained into a set, so the order of the starts does not
        // matter.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i.getComponent().getClassName());
        assertEquals(new HashSet<>(Arrays.asList(UDPCmdService.class.getName(), HotkeyListener.class.getName())), started);
    }

    @Test
    public void intervalsOutsideTheChoicesShowAsFourSeconds() {
        // Neither 800 nor 2500 is one of the choices, and neither is rounded to a nearby choice:
        // both fall back to 4000, in the radio group and in HotkeyListener.iHitInterval.
        for (int stored : new int[] {800, 2500}) {
            storePrefs(0, 0, stored);
            // Cleared again, as startTv does, so that the second pass does not inherit state from
            // the first.
            HotkeyListener.mSP = null;
            SettingActivity a = open();
            assertEquals(R.id.radio4000ms, a.rdoTime.getCheckedRadioButtonId());
            assertEquals(4000, HotkeyListener.iHitInterval);
            assertTrue(label(a).contains(a.getString(R.string.setting_timeout_4000ms)));
        }
    }

    @Test
    public void autoStartBoxStoresTheChoiceAndTheNextHotkeyStartHandles() {
        storePrefs(0, 0, 4000);
        SettingActivity a = open();

        // The click is asserted so that a missing view fails the test here, not later.
        assertTrue(host.click("btn_set_autorun"));
        assertTrue(a.btnAutoStart.isChecked());
        assertEquals(1, storedPref(HotkeyListener.AUTOSTART));

        // Once the start requests are served, both services report that they are running.
        host.handleServiceRequests();
        assertTrue(HotkeyListener.bStart);
        assertTrue(UDPCmdService.bStarted);

        host.click("btn_set_autorun");
        assertFalse(a.btnAutoStart.isChecked());
        assertEquals(0, storedPref(HotkeyListener.AUTOSTART));
    }

    @Test
    public void saveToExternalBoxStoresTheChoice() {
        storePrefs(0, 0, 4000);
        SettingActivity a = open();

        host.click("btn_set_savelocal");
        assertTrue(a.btnSaveExt.isChecked());
        // bSaveToExternal is an int flag, so checked means 1.
        assertEquals(1, HotkeyListener.bSaveToExternal);
        assertEquals(1, storedPref(HotkeyListener.SAVETOEXT));

        host.click("btn_set_savelocal");
        assertFalse(a.btnSaveExt.isChecked());
        assertEquals(0, storedPref(HotkeyListener.SAVETOEXT));
    }

    @Test
    public void intervalChoiceIsStoredAndShown() {
        storePrefs(0, 0, 4000);
        SettingActivity a = open();

        host.click("radio2000ms");
        assertEquals(2000, HotkeyListener.iHitInterval);
        assertEquals(2000, storedPref(HotkeyListener.HITTIME_INTERVAL));
        assertTrue(label(a).contains(a.getString(R.string.setting_timeout_2000ms)));
    }

    @Test
    public void startAndStopSwitchHandlingAndToastIt() {
        SettingActivity a = open();

        // The start button sets both running flags and shows exactly one toast, the started
        // message.
        host.click("btn_start");
        assertTrue(HotkeyListener.bStart);
        assertTrue(UDPCmdService.bStarted);
        assertEquals(Arrays.asList(a.getString(R.string.state_service_started)), TvHost.toastTexts());

        host.click("btn_stop");
        assertFalse(HotkeyListener.bStart);
        assertFalse(UDPCmdService.bStarted);
        // The stopped toast can take a while to be the only one listed, so this polls for up to
        // 6000.
        assertTrue(host.turnUntil(() -> TvHost.toastTexts().equals(Arrays.asList(a.getString(R.string.state_service_stopped))), 6000));
    }
}
