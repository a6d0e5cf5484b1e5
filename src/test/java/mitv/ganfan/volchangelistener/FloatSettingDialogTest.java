/*
 * Opens the floating settings dialog through HotkeyListener's ActiveHotKey and clicks its buttons.
 * The 3D buttons set the board's mode and the dialog stays open. The picture buttons set the
 * scene, and the FRC is reset when the port has no signal. Game mode toasts success or failure,
 * screenshot saves a png and shows the dialog again, close screen opens a full-screen black
 * dialog, and reboot and recovery run through su.
 */
package mitv.ganfan.volchangelistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.DisplayMetrics;

import com.xiaomi.Settings.Constant;
import com.xiaomi.Settings.ITVSettingsService;
import com.xiaomi.tv.MstarManager;

import java.io.File;

import mitv.ganfan.TvTestBase;
import mitv.ganfan.mitvhotkeyserver.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class FloatSettingDialogTest extends TvTestBase {
    private FloatSettingDialog dialog;

    @Before
    public void openDialog() {
        app.startService(new Intent(app, HotkeyListener.class));
        // Requests are served after each step, so services asked for along the way are running
        // before the dialog is used.
        host.handleServiceRequests();
        host.service(HotkeyListener.class).ActiveHotKey();
        host.handleServiceRequests();
        // The latest dialog is the one ActiveHotKey opened.
        dialog = (FloatSettingDialog) ShadowDialog.getLatestDialog();
    }

    private boolean toasted(int resId) {
        // Only the most recent toast is compared.
        return app.getString(resId).equals(ShadowToast.getTextOfLatestToast());
    }

    private boolean logged(String message) {
        return ShadowLog.getLogsForTag("Util").stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void threeDButtonsSetTheModeAndToast() {
        host.click("btn_3dleftright");
        assertTrue(host.turnUntil(() -> uart.mode3D == MstarManager.Side_by_Side_3d && toasted(R.string.setting_3d_end), 3000));
        assertTrue(dialog.isShowing());

        host.click("btn_3dnone");
        assertTrue(host.turnUntil(() -> uart.mode3D == MstarManager.off_3d, 3000));

        // auto follows what the board detects, here side by side
        uart.auto3DFormat = 4;
        // Auto takes whatever format the board reports, so the mode follows auto3DFormat.
        host.click("btn_3dauto");
        assertTrue(host.turnUntil(() -> uart.mode3D == MstarManager.Side_by_Side_3d, 3000));
    }

    @Test
    public void pictureButtonsSetTheSceneAndResetTheFrcWithoutSignal() throws RemoteException {
        ITVSettingsService svc = ITVSettingsService.Stub.asInterface(ServiceManager.getService(Constant.TVSETTINGS_SERVICE));
        uart.portsWithSignal.add(0);
        host.click("btn_film");
        assertEquals(Constant.SCENE_MODE_MOVIE, svc.getSceneMode());
        // While port 0 has a signal, the movie scene leaves the FRC board untouched at its reset
        // value.
        assertEquals(-1, uart.frcBoard);
        assertTrue(toasted(R.string.setting_pic_end));

        uart.portsWithSignal.clear();
        host.click("btn_sports");
        assertEquals(Constant.SCENE_MODE_SPORTS, svc.getSceneMode());
        // Without a signal, choosing sports also sets gameMode, frcBoard and frcMute on the board.
        assertEquals(2, uart.gameMode);
        assertEquals(0, uart.frcBoard);
        assertEquals(2, uart.frcMute);
    }

    @Test
    public void gameModeToastsSuccessOrFailure() {
        host.click("btn_game");
        assertEquals(1, uart.gameMode);
        assertEquals(6, uart.frcBoard);
        assertTrue(toasted(R.string.setting_game_mode_success));

        // a refused bypass still unmutes the picture
        uart.frcBoardAnswer = 1;
        host.click("btn_game");
        assertTrue(toasted(R.string.setting_game_mode_fail));
        assertEquals(2, uart.gameMode);
        assertEquals(2, uart.frcMute);

        // A refused mute also reports failure, not only a refused bypass.
        uart.frcMuteAnswer = 1;
        host.click("btn_game");
        assertTrue(toasted(R.string.setting_game_mode_fail));
    }

    @Test
    public void screenshotSavesAPngAndShowsTheDialogAgain() {
        host.click("btn_screen_shot");
        File dir = new File(Environment.getExternalStorageDirectory(), "Screenshots");
        // The wait lasts up to 10000 and ends once the dialog is showing again and a toast has
        // appeared.
        assertTrue(host.turnUntil(() -> dialog.isShowing() && ShadowToast.getTextOfLatestToast() != null, 10000));

        File[] shots = dir.listFiles((d, name) -> name.endsWith(".png"));
        assertEquals(1, shots.length);
        // The toast is the file name, then a space, then the saved message.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(shots[0].getName() + " " + app.getString(R.string.message_saved)));
    }

    @Test
    public void closeScreenShowsAFullScreenBlackDialog() {
        host.click("btn_closescreen");
        Dialog black = ShadowDialog.getLatestDialog();
        assertTrue(black instanceof FloatSettingDialog.BlackDialog && black.isShowing());
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // Width and height equal the display's pixel size, so the black dialog covers the whole
        // screen.
        assertEquals(dm.widthPixels, black.getWindow().getAttributes().width);
        assertEquals(dm.heightPixels, black.getWindow().getAttributes().height);
    }

    @Test
    public void rebootAndRecoveryRunThroughSu() {
        host.click("btn_reboot");
        // This is checked right after the click: Util.run waits for the shell to end and logs its
        // output before returning.
        assertTrue(logged("su: reboot"));
        host.click("btn_recovery");
        assertTrue(logged("su: reboot recovery"));
    }
}
