/*
 * Drives the TV-settings service the way the app reaches it, through TVSettingsManager and the
 * registered binder, and reads the board side back from the uart fields that TvTestBase resets.
 * Each test starts from a fresh service's defaults. The tests cover how scene, picture and sound
 * settings pull each other along, how 3D modes and broadcasts reach the board and system
 * properties, and what callers get when the service is missing or a value is out of range.
 * Broadcasts and 3D changes are checked only after settle() or turnUntil has let the host run its
 * queued work.
 */
package com.xiaomi.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.ServiceManager;
import android.os.SystemProperties;

import com.xiaomi.tv.MstarManager;

import mitv.ganfan.TvTestBase;

import org.junit.Before;
import org.junit.Test;

import stubs.ShadowServiceManager;

/** The TV-settings service as the app reaches it: TVSettingsManager, the binder, TVSettingsService. */
public class TVSettingsServiceTest extends TvTestBase {
    private TVSettingsManager tv;

    @Before
    public void connect() {
        tv = new TVSettingsManager(app);
        // TVSettingsServer registers the service when it is started, and it is started by
        // TVSettingsManager, so the host must serve that start request before any call can reach
        // the service.
        host.handleServiceRequests();
    }

    private void settle() {
        // The condition never holds, so the host turns for its full limit of 50 and everything
        // queued in that window gets run.
        host.turnUntil(() -> false, 50);
    }

    @Test
    public void sceneModeSetsItsPictureSoundAndColourTemperature() {
        assertEquals(Constant.SCENE_MODE_DEFAULT, tv.getSceneMode());
        assertTrue(tv.setSceneMode(Constant.SCENE_MODE_MOVIE));

        assertEquals(Constant.SCENE_MODE_MOVIE, tv.getSceneMode());
        assertEquals(Constant.PIC_MODE_MOVIE, tv.getPictureMode());
        assertEquals(Constant.SND_MODE_MOVIE, tv.getSoundMode());
        assertEquals(Constant.COLOR_TEMP_WARM, tv.getColorTemp());
        // 150 of 255 on a 0–100 scale is 58.8, which is reported as 58.
        assertEquals(58, tv.getBacklight()); // 150 of 255
        // 0.75 of 2 on a 0–100 scale is 37.5, which is reported as 37.
        assertEquals(37, tv.getSaturation()); // 0.75 of 0..2
    }

    @Test
    public void aPictureChangeMovesToTheUserSceneKeepingTheRest() {
        tv.setSceneMode(Constant.SCENE_MODE_MOVIE);
        // Changing one picture value while a preset scene is active moves the scene to user, but
        // the preset's other values stay: saturation 37 and warm colour temperature.
        assertTrue(tv.setBacklight(40));
        assertEquals(Constant.SCENE_MODE_USER, tv.getSceneMode());
        assertEquals(40, tv.getBacklight());
        assertEquals(37, tv.getSaturation());
        assertEquals(Constant.COLOR_TEMP_WARM, tv.getColorTemp());

        assertTrue(tv.setHSIC(10, 20, 30, 40));
        assertEquals(10, tv.getHue());
        assertEquals(20, tv.getSaturation());
        assertEquals(30, tv.getIntensity());
        assertEquals(40, tv.getContrast());
        assertTrue(tv.setSharpness(60));
        assertEquals(60, tv.getSharpness());
        assertTrue(tv.setColorTemp(Constant.COLOR_TEMP_COOL));
        assertEquals(Constant.COLOR_TEMP_COOL, tv.getColorTemp());
        // Picking a picture mode explicitly also leaves the scene at user, not at the matching
        // preset scene.
        assertTrue(tv.setPictureMode(Constant.PIC_MODE_MOVIE));
        assertEquals(Constant.SCENE_MODE_USER, tv.getSceneMode());
        assertEquals(Constant.PIC_MODE_MOVIE, tv.getPictureMode());
    }

    @Test
    public void soundDubiSpdifSpeakerAndTheResets() {
        assertTrue(tv.setSoundMode(Constant.SND_MODE_NEWS));
        assertEquals(Constant.SND_MODE_NEWS, tv.getSoundMode());
        assertTrue(tv.setDUBIMode(false));
        assertFalse(tv.getDUBIMode());
        tv.setSPDIFMode(true);
        assertTrue(tv.getSPDIFMode());
        tv.setSpeakerMode(false);
        assertFalse(tv.getSPeakerMode());

        // resetSound restores the default sound mode, DUBI on and SPDIF off. resetPicture restores
        // backlight 100 and the standard colour temperature. resetAll goes further and also
        // returns the scene to its default.
        tv.resetSound();
        assertEquals(Constant.SND_MODE_DEFAULT, tv.getSoundMode());
        assertTrue(tv.getDUBIMode());
        assertFalse(tv.getSPDIFMode());

        tv.setBacklight(10);
        tv.resetPicture();
        assertEquals(100, tv.getBacklight());
        assertEquals(Constant.COLOR_TEMP_STANDARD, tv.getColorTemp());

        tv.setSPDIFMode(true);
        tv.resetAll();
        assertEquals(Constant.SCENE_MODE_DEFAULT, tv.getSceneMode());
        assertFalse(tv.getSPDIFMode());
    }

    @Test
    public void threeDModesReachTheBoardAndTheVideoProperty() {
        // One 3D change sets three things: the board's 3D mode, the "mpq.osd.3dmode" property and
        // the FRC mute value. Turning 3D off later clears the property to empty.
        tv.set3DMode(Constant.THREED_MODE_SIDE_BY_SIDE);
        settle();
        assertEquals(MstarManager.Side_by_Side_3d, uart.mode3D);
        assertEquals("2", SystemProperties.get("mpq.osd.3dmode"));
        assertEquals(Constant.THREED_MODE_SIDE_BY_SIDE, tv.get3DMode());
        assertEquals(2, uart.frcMute);

        // Passing false as the second argument sends the mode to the board just as set3DMode does.
        tv.setLocalPlayback3DMode(Constant.THREED_MODE_TOP_AND_BOTTOM, false);
        settle();
        assertEquals(MstarManager.Top_Bottom_3d, uart.mode3D);
        assertEquals(Constant.THREED_MODE_TOP_AND_BOTTOM, tv.get3DMode());

        tv.set3DMode(Constant.THREED_MODE_OFF);
        settle();
        assertEquals(MstarManager.off_3d, uart.mode3D);
        assertEquals("", SystemProperties.get("mpq.osd.3dmode"));

        // With true, the board is not switched and stays off_3d; a later set3DMode still takes
        // over.
        tv.setLocalPlayback3DMode(Constant.THREED_MODE_ON, true); // local auto: the player decides
        settle();
        assertEquals(MstarManager.off_3d, uart.mode3D);
        tv.set3DMode(Constant.THREED_MODE_TOP_AND_BOTTOM);
        settle();
        assertEquals(MstarManager.Top_Bottom_3d, uart.mode3D);
        assertEquals(Constant.THREED_MODE_TOP_AND_BOTTOM, tv.get3DMode());
    }

    @Test
    public void boardEventsDriveAutoDetectTo2dAndScreenOn() {
        tv.set3DMode(Constant.THREED_MODE_ON); // auto, nothing detected yet
        settle();
        // -1 is the reset value from TvTestBase, so auto mode with nothing detected sent no 3D
        // mode to the board.
        assertEquals(-1, uart.mode3D);

        // In auto mode the 3D event broadcast switches the board to the format it reports.
        app.sendBroadcast(new Intent("com.xiaomi.tv.3devent").putExtra("event", 3)); // side by side
        settle();
        assertEquals(MstarManager.Side_by_Side_3d, uart.mode3D);

        tv.set3DMode(Constant.THREED_MODE_OFF);
        settle();
        app.sendBroadcast(new Intent("com.xiaomi.tv.3devent").putExtra("event", 1)); // frame packing
        settle();
        // With 3D off, the event does not switch the board, but the detected format is still kept
        // and getMStarAutoDetect3DMode returns it.
        assertEquals(Constant.THREED_MODE_FRAMEPACKING, tv.getMStarAutoDetect3DMode());

        uart.currentPort = MstarManager.sourcetype_hdmi1;
        tv.setMstar3DTo2D();
        assertEquals(1, uart.mode3Dto2D);

        // Cleared first so that only a restore triggered by screen on can set it again.
        uart.mode3D = -1;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle();
        assertEquals(-1, uart.mode3D); // 3D is off: screen on has nothing to restore
        tv.set3DMode(Constant.THREED_MODE_FRAMEPACKING);
        settle();
        uart.mode3D = -1;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle();
        assertEquals(MstarManager.on_3d, uart.mode3D);
    }

    @Test
    public void fullSourcePlayFollowsTheTimingChangeOfTheCurrentPort() {
        // 0.91 of 2 on a 0–100 scale is 45.5, shown as 45.
        assertEquals(45, tv.getSaturation()); // RF default: 0.91
        uart.currentPort = MstarManager.sourcetype_hdmi1;
        tv.setEnterFullSource(true);
        app.sendBroadcast(new Intent("com.xiaomi.tv.timingchange").putExtra("sourcetype", MstarManager.sourcetype_hdmi1));
        settle();
        // The HDMI defaults take longer to arrive than a settle, so this polls for up to 2000.
        host.turnUntil(() -> tv.getSaturation() != 45, 2000);
        // 0.95 of 2 on a 0–100 scale is 47.5, shown as 47. Full-source play is on, and the timing
        // change names the current port, so the port's picture defaults are applied.
        assertEquals(47, tv.getSaturation()); // HDMI default: 0.95
    }

    @Test
    public void cablThermalAndBootVolumeSwitches() {
        assertFalse(tv.getCABLSwitch()); // the daemon can't be reached
        tv.setCABLSwitch(true);
        settle();
        assertTrue(tv.getCABLSwitch());

        // Writing ctl.stop or ctl.start asks Android's init to stop or start thermald, so the
        // thermal switch on stops it and off starts it.
        tv.setThermalSwitch(true);
        assertTrue(tv.getThermalSwitch());
        assertEquals("thermald", SystemProperties.get("ctl.stop"));
        tv.setThermalSwitch(false);
        assertFalse(tv.getThermalSwitch());
        assertEquals("thermald", SystemProperties.get("ctl.start"));

        tv.setBootUpVideoVolume(55);
        assertEquals(55, tv.getBootUpVideoVolume());
        // The volume is stored as a fraction of 100: 55 becomes "0.55".
        assertEquals("0.55", SystemProperties.get("persist.bootup_video.volume"));
    }

    @Test
    public void withoutTheServiceEachCallAnswersItsDefault() {
        // Emptying the registry means the new manager finds no service. Getters then answer -1,
        // setters false, and void calls must not throw.
        ShadowServiceManager.clear();
        TVSettingsManager none = new TVSettingsManager(app);
        assertEquals(-1, none.getBacklight());
        assertFalse(none.setSceneMode(Constant.SCENE_MODE_MOVIE));
        none.set3DMode(Constant.THREED_MODE_TOP_AND_BOTTOM);
    }

    @Test
    public void outOfRangeValuesAnswerFalseAndChangeNothing() throws Exception {
        // The raw binder is used so that setDUBIMode can be sent an int (3); the manager's API
        // only takes a boolean.
        ITVSettingsService svc = ITVSettingsService.Stub.asInterface(ServiceManager.getService(Constant.TVSETTINGS_SERVICE));
        // Each value lies outside its setting's range, so every set is refused. The checks below
        // show that the defaults survive.
        assertFalse(tv.setSceneMode(9));
        assertFalse(tv.setColorTemp(7));
        assertFalse(tv.setSoundMode(5));
        assertFalse(tv.setPictureMode(8));
        assertFalse(svc.setDUBIMode(3));
        assertEquals(Constant.SCENE_MODE_DEFAULT, tv.getSceneMode());
        assertEquals(Constant.COLOR_TEMP_STANDARD, tv.getColorTemp());
        assertTrue(tv.getDUBIMode());
    }
}
