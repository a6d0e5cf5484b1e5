/*
 * Sends UDP packets to UDPCmdService on the loopback address at UDP_PORT, then turns the host
 * until the effects show. The effects checked are the board's 3D mode, the scene on the
 * TV-settings service, a screenshot file with its toast, game mode on the board, a shut-screen
 * dialog and reboot commands logged through Util. A command packet is four bytes: 'G', 'F', a
 * command type and a value. A packet with a byte missing, a different first byte, or sent while
 * bStarted is false has no effect.
 */
package mitv.ganfan.udplistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.xiaomi.Settings.Constant;
import com.xiaomi.Settings.ITVSettingsService;
import com.xiaomi.tv.MstarManager;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import mitv.ganfan.TvTestBase;
import mitv.ganfan.mitvhotkeyserver.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.TvHost;

public class UDPCmdServiceTest extends TvTestBase {
    private ITVSettingsService svc;

    @Before
    public void startUdpService() {
        app.startService(new Intent(app, UDPCmdService.class));
        host.handleServiceRequests();
        // The settings binder is looked up only after the start requests have been served.
        svc = ITVSettingsService.Stub.asInterface(ServiceManager.getService(Constant.TVSETTINGS_SERVICE));
        // The flag is set directly, which puts the service in its handling state without a start
        // button.
        UDPCmdService.bStarted = true;
    }

    private void send(int... bytes) throws Exception {
        byte[] b = new byte[bytes.length];
        // Each int is cut to its low byte. A new socket is used for each packet and closed by
        // try-with-resources.
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), UDPCmdService.UDP_PORT));
        }
    }

    private boolean turnUntil(BooleanSupplier done) {
        return host.turnUntil(done, 5000);
    }

    private boolean toasted(int resId) {
        return TvHost.toastTexts().contains(app.getString(resId));
    }

    private int scene() {
        try {
            // The RemoteException is rethrown unchecked because BooleanSupplier lambdas cannot
            // throw checked exceptions.
            return svc.getSceneMode();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void threeDAndSceneCommandsReachTheTv() throws Exception {
        send('G', 'F', UDPCmdService.CMD_TYPE_3D, Constant.THREED_MODE_TOP_AND_BOTTOM);
        assertTrue(turnUntil(() -> uart.mode3D == MstarManager.Top_Bottom_3d && toasted(R.string.setting_3d_end)));

        send('G', 'F', UDPCmdService.CMD_TYPE_SCENE, Constant.SCENE_MODE_MOVIE);
        assertTrue(turnUntil(() -> scene() == Constant.SCENE_MODE_MOVIE));
    }

    @Test
    public void anOutOfRangeSceneEndsInTheServicesInvalidPath() throws Exception {
        // 9 is outside the scene range, so the service logs it as invalid under its own tag and
        // leaves the scene at its default.
        send('G', 'F', UDPCmdService.CMD_TYPE_SCENE, 9);
        assertTrue(turnUntil(() -> ShadowLog.getLogsForTag("TVSettingsService").stream()
                .anyMatch(l -> l.msg.endsWith("Invalid scene mode[9]"))));
        assertEquals(Constant.SCENE_MODE_DEFAULT, scene());
    }

    @Test
    public void screenshotCommandSavesAPngAndToastsIt() throws Exception {
        send('G', 'F', UDPCmdService.CMD_TYPE_SCREENSHOT, 0);
        File dir = new File(Environment.getExternalStorageDirectory(), "Screenshots");
        // The toast names the saved file, and exactly one png must have been written to
        // Screenshots.
        assertTrue(turnUntil(() -> TvHost.toastTexts().stream().anyMatch(t -> t.endsWith(app.getString(R.string.message_saved)))));
        File[] shots = dir.listFiles((d, name) -> name.endsWith(".png"));
        assertEquals(1, shots.length);
        assertTrue(TvHost.toastTexts().get(0).contains(shots[0].getName()));
    }

    @Test
    public void gameModeCommandRunsOnlyWithValueOne() throws Exception {
        // Only the packet with value 1 runs game mode, so a single success toast and one set of
        // board values result.
        send('G', 'F', UDPCmdService.CMD_TYPE_GAMEMODE, 0);
        send('G', 'F', UDPCmdService.CMD_TYPE_GAMEMODE, 1);
        assertTrue(turnUntil(() -> toasted(R.string.setting_game_mode_success)));
        assertEquals(1, uart.gameMode);
        assertEquals(6, uart.frcBoard);

        // a refused bypass still unmutes the picture
        uart.frcBoardAnswer = 1;
        // With the bypass refused, failure is toasted, and the picture is still unmuted through
        // frcMute.
        send('G', 'F', UDPCmdService.CMD_TYPE_GAMEMODE, 1);
        assertTrue(turnUntil(() -> toasted(R.string.setting_game_mode_fail)));
        assertEquals(2, uart.gameMode);
        assertEquals(2, uart.frcMute);
    }

    @Test
    public void rebootCommandsShutTheScreenRebootOrRecover() throws Exception {
        send('G', 'F', UDPCmdService.CMD_TYPE_REBOOT, UDPCmdService.CMD_VAL_REBOOT_SHUTSCREEN);
        assertTrue(turnUntil(() -> ShadowDialog.getLatestDialog() instanceof UDPCmdService.ShutDialog));

        send('G', 'F', UDPCmdService.CMD_TYPE_REBOOT, UDPCmdService.CMD_VAL_REBOOT_REBOOT);
        send('G', 'F', UDPCmdService.CMD_TYPE_REBOOT, UDPCmdService.CMD_VAL_REBOOT_RECOVERY);
        // Util logs each line the shell prints as "su: <line>", so both commands must have gone
        // through su.
        assertTrue(turnUntil(() -> ShadowLog.getLogsForTag("Util").stream().map(l -> l.msg)
                .filter(m -> m.equals("su: reboot") || m.equals("su: reboot recovery")).count() == 2));
    }

    @Test
    public void stoppedHandlingShortAndForeignPacketsDoNothing() throws Exception {
        UDPCmdService.bStarted = false;
        send('G', 'F', UDPCmdService.CMD_TYPE_SCENE, Constant.SCENE_MODE_SPORTS);
        // While bStarted is false the packet is dropped, so after waiting the scene is still the
        // default.
        host.turnUntil(() -> false, 300);
        assertEquals(Constant.SCENE_MODE_DEFAULT, scene());

        UDPCmdService.bStarted = true;
        // The first packet lacks its value byte and the second starts with 'X'. The valid 3D
        // packet sent last marks when handling has caught up, and the unchanged scene shows the
        // earlier two did nothing.
        send('G', 'F', UDPCmdService.CMD_TYPE_SCENE);
        send('X', 'F', UDPCmdService.CMD_TYPE_SCENE, Constant.SCENE_MODE_SPORTS);
        send('G', 'F', UDPCmdService.CMD_TYPE_3D, Constant.THREED_MODE_SIDE_BY_SIDE);
        assertTrue(turnUntil(() -> uart.mode3D == MstarManager.Side_by_Side_3d));
        assertEquals(Constant.SCENE_MODE_DEFAULT, scene());
    }
}
