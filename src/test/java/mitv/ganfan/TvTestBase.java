/*
 * Base class for the Robolectric tests. Before each test it clears the static running flags of
 * HotkeyListener and UDPCmdService, creates a new TvHost and resets the shared uart fields to the
 * baseline the tests compare against. After each test it stops the host's work and lets the toast
 * queue drain. storePrefs and storedPref read and write HotkeyListener's preference file.
 */
package mitv.ganfan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import mitv.ganfan.udplistener.UDPCmdService;
import mitv.ganfan.volchangelistener.HotkeyListener;
import mitv.ganfan.volchangelistener.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TvHost;
import stubs.UartService;

/**
 * The TV around each test: the host with the UART device registered, and the app's process-wide
 * state as a fresh start leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TvTestBase {
    protected Application app;
    protected TvHost host;
    protected UartService uart;

    @Before
    public void startTv() {
        // These static fields keep their values from one test to the next unless reset here.
        HotkeyListener.mSP = null;
        HotkeyListener.bStart = false;
        UDPCmdService.bStarted = false;
        app = RuntimeEnvironment.getApplication();
        host = new TvHost();
        // TvHost.uart() is static, so every test gets the same object, and its fields must be
        // reset each time.
        uart = TvHost.uart();
        // -1 here, and for frcBoard, lets a test tell that no call reached the board.
        uart.mode3D = -1;
        uart.mode3Dto2D = 0;
        uart.frcMute = 0;
        uart.frcBoard = -1;
        uart.gameMode = 0;
        uart.currentPort = 0;
        uart.auto3DFormat = 0;
        uart.frcMuteAnswer = 0;
        uart.frcBoardAnswer = 0;
        uart.portsWithSignal.clear();
    }

    @After
    public void stopTv() {
        host.stopAll();
        // The project's toast queue lives for the whole process: let it empty before the next test.
        for (int i = 0; i < 30 && Toast.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    protected void storePrefs(int autoStart, int saveExt, int interval) {
        // commit writes the values synchronously, so they are stored before the activity or
        // service reads them.
        app.getSharedPreferences(HotkeyListener.PROFILE_NAME, Context.MODE_PRIVATE).edit()
                .putInt(HotkeyListener.AUTOSTART, autoStart)
                .putInt(HotkeyListener.SAVETOEXT, saveExt)
                .putInt(HotkeyListener.HITTIME_INTERVAL, interval)
                .commit();
    }

    protected int storedPref(String key) {
        // A missing key gives -1, which no test ever stores.
        return app.getSharedPreferences(HotkeyListener.PROFILE_NAME, Context.MODE_PRIVATE).getInt(key, -1);
    }
}
