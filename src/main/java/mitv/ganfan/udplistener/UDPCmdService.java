/*
 * Runs a foreground service that listens for UDP datagrams on UDP_PORT and turns each valid one
 * into a TV action. onStartCommand opens the socket once and starts a ListenThread. That thread
 * checks each datagram for the 'G','F' prefix and posts its third and fourth bytes as arg1 and
 * arg2 of a GANFAN_UDP_MSG_TYPE message to a UDPCmdHandler on the main looper. The handler
 * dispatches by command type to the service methods for 3D, picture scene, game mode, screenshot,
 * screen blanking or reboot. A screenshot runs its shell command on a BackCmdRun thread, which
 * reports back to the same handler with a GANFAN_ADB_MSG_TYPE message shown as a toast.
 */
package mitv.ganfan.udplistener;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.xiaomi.Settings.TVSettingsManager;
import com.xiaomi.tv.MstarManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mitv.ganfan.mitvhotkeyserver.R;
import mitv.ganfan.mitvhotkeyserver.Util;
import mitv.ganfan.volchangelistener.HotkeyListener;
import mitv.ganfan.volchangelistener.Toast;

public class UDPCmdService extends Service {

    public final static String UDPSERVICE_NAME = "mitv.ganfan.UDPListener.UDPCmdService";

    public final static int UDP_PORT = 10241;

    public final static int GANFAN_UDP_MSG_TYPE = 1024;
    public final static int GANFAN_ADB_MSG_TYPE = 1025;

    public final static int CMD_TYPE_3D = 3;
    public final static int CMD_TYPE_SCENE = 4;
    public final static int CMD_TYPE_SCREENSHOT = 5;
    public final static int CMD_TYPE_GAMEMODE = 6;
    public final static int CMD_TYPE_REBOOT = 7;

    public final static int CMD_VAL_REBOOT_SHUTSCREEN = 1;
    public final static int CMD_VAL_REBOOT_REBOOT = 17;
    public final static int CMD_VAL_REBOOT_RECOVERY = 18;

    /**
     * Gate read by UDPCmdHandler: while it is false, every message the handler gets is dropped,
     * including screenshot results. The constructor resets it to false for each new service
     * instance.
     */
    public static boolean bStarted = false;

    public final static int SCENE_MODE_DEFAULT = 0;
    public final static int SCENE_MODE_USER = 1;
    public final static int SCENE_MODE_MONITOR = 2;
    public final static int SCENE_MODE_MOVIE = 3;
    public final static int SCENE_MODE_GAME = 4;
    public final static int SCENE_MODE_PICTURE = 5;
    public final static int SCENE_MODE_SPORTS = 6;

    public TVSettingsManager mTVSM;
    public MstarManager mMSM;
    public DatagramSocket mSock;
    public DatagramPacket mPack;
    public Thread mThread;
    /**
     * Shared by mPack and the listening thread, so each receive overwrites it in place. Only the
     * first four bytes are read, and a datagram longer than 128 bytes is cut to fit.
     */
    public byte[] mRecvBuf = new byte[128];

    public UDPCmdHandler mHdlr;

    private static final int NOTIFY_ID = 1209;

    public UDPCmdService() {
        bStarted = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stays 0 when the socket cannot be opened, so that path returns 0 instead of
        // START_STICKY.
        int iret = 0;

        super.onStartCommand(intent, flags, startId);
        // A repeated start keeps the socket and thread that are already listening.
        if (mSock != null) {
            return START_STICKY;
        }

        try {
            // If binding throws, the catch leaves mSock null, and no thread, handler or
            // notification is created.
            mSock = new DatagramSocket(UDP_PORT);
        } catch (Exception e) {
            mSock = null;
            Log.d(UDPSERVICE_NAME, "Open Socket Error");
        }
        if (mSock != null) {
            // bRunning is static and shared by all ListenThread instances, so clearing it tells an
            // earlier loop to stop at its next check. The new thread's run sets it to true again.
            if (ListenThread.bRunning) {
                ListenThread.bRunning = false;
            }
            mTVSM = new TVSettingsManager(getApplicationContext());
            mMSM  = new MstarManager();
            mPack = new DatagramPacket(mRecvBuf, mRecvBuf.length);
            // Bound to the main looper so the command methods, which show toasts and dialogs, run
            // on the UI thread.
            mHdlr = new UDPCmdHandler(getMainLooper(), this);
            mThread = new Thread(new ListenThread(mPack, mSock, mRecvBuf, mHdlr));
            mThread.start();

            Notification.Builder nb = new Notification.Builder(getApplicationContext());
            nb.setContentTitle(getApplicationContext().getText(R.string.app_name));
            nb.setContentText(getApplicationContext().getText(R.string.udp_service_name));
            nb.setSmallIcon(R.drawable.ic_launcher);
            Notification nc = nb.build();
            // Keeps the service in the foreground with a persistent notification, which onDestroy
            // removes again with stopForeground(true).
            startForeground(NOTIFY_ID, nc);

            iret = START_STICKY;
        }

        return iret;
    }

    @Override
    public void onDestroy(){
        try {
            // Closing the socket makes a receive blocked in ListenThread throw, which ends its
            // loop and clears bRunning. A null mSock after a failed bind lands in the catch and is
            // only logged.
            mSock.close();
        } catch (Exception e) {
            Log.d(UDPSERVICE_NAME, e.toString());
        }
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Runs one shell command through Util.run off the main thread, then posts a
     * GANFAN_ADB_MSG_TYPE message with the toast text to mHdlr. strName is the file the command is
     * expected to create, and its existence decides success.
     */
    public class BackCmdRun implements Runnable {
        public String strCmd;
        public Handler mHdlr;
        public String strName;

        public BackCmdRun(String cmd, Handler hl, String name) {
            strCmd = cmd;
            mHdlr  = hl;
            strName = name;
        }

        public void run() {
            String strMsg = null;
            Message msg;
            boolean bSuccess = false;
            try {
                // Reaching this line only means Util.run returned without throwing. Whether the
                // capture worked is decided below by checking that the file exists.
                Util.run("su", strCmd);
                bSuccess = true;
            } catch (Exception e) {
            }
            if (bSuccess) {
                File file = new File(strName);
                if (file.exists()) {
                    bSuccess = true;
                    // Example: "/sdcard/Screenshots/x.png" splits into "", "sdcard", "Screenshots"
                    // and "x.png", so strFile becomes "x.png".
                    String[] strTmp = strName.split("/");
                    String strFile;
                    if (strTmp.length > 0)
                        strFile = strTmp[strTmp.length-1];
                    else
                        strFile = "";
                    // The storage label depends only on whether the path contains "sdcard". Any
                    // other path, such as one under /mnt/usb, gets the external label.
                    if (strName.contains("sdcard")) {
                        strMsg = getApplicationContext().getString(R.string.intenal_storage);
                    } else {
                        strMsg = getApplicationContext().getString(R.string.external_storage);
                    }
                    strMsg = strMsg + " " + strFile +
                        " " + getApplicationContext().getString(R.string.message_saved);
                } else
                    bSuccess = false;
            }
            if (bSuccess) {
                msg = mHdlr.obtainMessage(GANFAN_ADB_MSG_TYPE, strMsg);
            } else {
                msg = mHdlr.obtainMessage(GANFAN_ADB_MSG_TYPE,
                        getApplicationContext().getString(R.string.screenshot_failed));
            }
            mHdlr.sendMessage(msg);
        }
    }

    /**
     * Passes the raw command value straight to set3DMode. When mTVSM is null, nothing happens and
     * no toast is shown.
     */
    protected void Set3DMode ( int iMode ) {
        if (mTVSM != null) {
            mTVSM.set3DMode(iMode);
            Toast.makeText(getApplicationContext(),
                    getApplicationContext().getString(R.string.setting_3d_end),
                    Toast.LENGTH_SHORT).show();
        }
    }

    protected void SetGameMode () {
        Boolean bRet;

        bRet = doSetGameMode(true);
        if (bRet) {
            Toast.makeText(getApplicationContext(),
                    getApplicationContext().getString(R.string.setting_game_mode_success),
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(),
                    getApplicationContext().getString(R.string.setting_game_mode_fail),
                    Toast.LENGTH_SHORT).show();
        }
        return;
    }

    /**
     * Calls setFRCMute(1), then setGameMode with 1 and bypass 6 for bGame true, or with 2 and
     * bypass 0 for false. It then sleeps 500 ms and calls setFRCMute(2). The do/while(false) lets
     * any failed step break out with bRet false. If the bypass call fails, setFRCMute(2) is still
     * sent but its result is ignored. In the game branch that failure also reverts with
     * setGameMode(2).
     */
    protected Boolean doSetGameMode ( boolean bGame ) {
        Boolean bRet = false;

        if (mMSM != null) {
            do {
                bRet = mMSM.setFRCMute(1);
                if (!bRet) {
                    break;
                }
                if (bGame) {
                    mMSM.setGameMode(1);
                    bRet = mMSM.setFRCRGBBypass(6);
                    if (!bRet) {
                        mMSM.setGameMode(2);
                        SystemClock.sleep(500);
                        mMSM.setFRCMute(2);
                        break;
                    } else {
                        SystemClock.sleep(500);
                        bRet = mMSM.setFRCMute(2);
                        if (!bRet) {
                            break;
                        }
                    }
                } else {
                    mMSM.setGameMode(2);
                    bRet = mMSM.setFRCRGBBypass(0);
                    if (!bRet) {
                        SystemClock.sleep(500);
                        mMSM.setFRCMute(2);
                        break;
                    } else {
                        SystemClock.sleep(500);
                        bRet = mMSM.setFRCMute(2);
                        if (!bRet) {
                            break;
                        }
                    }
                }
            } while (false);
        }

        return bRet;
    }

    /**
     * Applies the scene through mTVSM first. The FRC adjustment runs only when mMSM exists and the
     * port status check below gives false. Example: iMode 3 runs the full sequence with bypass 0,
     * iMode 2 calls doSetGameMode(true), and iMode 4 changes nothing more. The toast appears
     * whenever mMSM is non-null.
     */
    protected void SetPicMode ( int iMode ) {
        Boolean bSync = false;

        if (mTVSM != null) {
            mTVSM.setSceneMode(iMode);
        }

        if (mMSM != null) {
            int iPort = mMSM.getCurrentPort();
            Boolean bTmp = false;
            // Only ports from 0 through sourcetype_vga+1 are queried. Any other port number leaves
            // bTmp false, so the adjustment still runs.
            if (iPort >= 0 && iPort <= (MstarManager.sourcetype_vga+1)) {
                bTmp = mMSM.getPortStatus(iPort);
            }
            if (!bTmp) {
                if (iMode != SCENE_MODE_GAME) {
                    if (iMode != SCENE_MODE_MONITOR) {
                        mMSM.setFRCMute(1);
                        mMSM.setGameMode(2);
                        mMSM.setFRCRGBBypass(0);
                        SystemClock.sleep(500);
                        mMSM.setFRCMute(2);
                    } else {
                        bSync = true;
                    }
                }
                if (bSync)
                    doSetGameMode(true);
            }

            Toast.makeText(getApplicationContext(),
                    getApplicationContext().getString(R.string.setting_pic_end),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ShutDialog is built on the application context, and its own onCreate gives it a window type
     * that can show from a service.
     */
    protected void ShutScreen() {
        ShutDialog dlg = new ShutDialog(getApplicationContext());
        dlg.show();
    }

    /**
     * Runs on the main thread through Util.run with "su" as its first argument, and nothing is
     * reported back afterwards.
     */
    protected void Reboot() {
        String strCmd = "reboot";
        Util.run("su", strCmd);
    }

    protected void RebootRecovery() {
        String strCmd = "reboot recovery";
        Util.run("su", strCmd);
    }

    /**
     * Builds <root>/Screenshots/<yyyyMMddHHmmss>.png and creates the folder through Util.run when
     * File.exists reports it missing. The screencap command then goes to a BackCmdRun thread so
     * capture does not hold the main thread. Example: root /mnt/usb/sda1 gives
     * /mnt/usb/sda1/Screenshots/<timestamp>.png.
     */
    protected void ScreenShot(){
    String strPath;

        if (HotkeyListener.bSaveToExternal != 0) {
            strPath = GetStorageRoot(true);
        } else {
            strPath = GetStorageRoot(false);
        }
        Date curDate = new Date(System.currentTimeMillis());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINESE);
        String strName = formatter.format(curDate);

        strPath += "/Screenshots";
        try {
            File dir = new File(strPath);
            String strCmd = "mkdir " + strPath;
            if (!dir.exists()) {
                Util.run("su", strCmd);
            }
        } catch (Exception e) {
        }
        strName = strPath + "/" + strName + ".png";
        String strCmd = "screencap -p " + strName;
        BackCmdRun runner = new BackCmdRun(strCmd, mHdlr, strName);
        Thread thd = new Thread(runner);
        thd.start();
    }

    /**
     * Returns the external storage directory. With bFirstUSB it returns the first suitable
     * directory listed by "ls -l /mnt/usb/" instead. If no name matches or the listing throws, the
     * external storage path is kept.
     */
    public static String GetStorageRoot(boolean bFirstUSB) {
        String strRet = Environment.getExternalStorageDirectory().getAbsolutePath();

        if (bFirstUSB) {
            String strName = "";
            try {
                String strLine;
                String [] strParts;
                Process proc = Runtime.getRuntime().exec("ls -l /mnt/usb/");
                BufferedReader pIn = new BufferedReader(new InputStreamReader(proc.getInputStream()));

                // pick the first mounted directory whose name contains "sd" but not "sdcard"
                do {
                    strLine = pIn.readLine();
                    if (strLine != null) {
                        if (strLine.contains("drwx")) {
                            // Splits only at whitespace just after a word character, so later
                            // pieces may keep leading spaces, which is why the name is trimmed
                            // before use. A line ending in "sda1" yields "sda1", which is taken
                            // because it contains "sd" but not "sdcard".
                            strParts = strLine.split("\\b\\s");
                            if (strParts != null)
                                strName = strParts[strParts.length-1];
                            if (strName.contains("sdcard")) {
                                strName = "";
                                continue;
                            } else if (strName.contains("sd")) {
                                break;
                            } else {
                                strName = "";
                                continue;
                            }
                        }
                    } else
                        break;
                } while (true);
                // Ends the ls process once reading stops. An exception anywhere in the block
                // leaves strName empty, so the default root is returned.
                proc.destroy();
            } catch (Exception e) {
                strName = "";
            }
            if (strName != "") {
                strRet = "/mnt/usb/" + strName.trim();
            }
        }

        return strRet;
    }

    /**
     * Static so it holds the service only through mSvc. arg1 selects the command and arg2 its
     * value, and unknown types or values reach a default branch that does nothing.
     */
    public static class UDPCmdHandler extends Handler {
        UDPCmdService mSvc;

        public UDPCmdHandler(Looper looper, UDPCmdService svc) {
            super(looper);
            mSvc = svc;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!bStarted) {
                return;
            }
            if (msg.what == GANFAN_UDP_MSG_TYPE) {
                if (mSvc != null) {
                    switch (msg.arg1) {
                        case CMD_TYPE_3D:
                            mSvc.Set3DMode(msg.arg2);
                            break;
                        case CMD_TYPE_SCENE:
                            mSvc.SetPicMode(msg.arg2);
                            break;
                        case CMD_TYPE_SCREENSHOT:
                            mSvc.ScreenShot();
                            break;
                        case CMD_TYPE_GAMEMODE:
                            // Any other value is ignored, so this command can only switch game
                            // mode on.
                            if (msg.arg2 == 1) {
                                mSvc.SetGameMode();
                            }
                            break;
                        case CMD_TYPE_REBOOT:
                            switch (msg.arg2) {
                                case CMD_VAL_REBOOT_SHUTSCREEN:
                                    mSvc.ShutScreen();
                                    break;
                                case CMD_VAL_REBOOT_REBOOT:
                                    mSvc.Reboot();
                                    break;
                                case CMD_VAL_REBOOT_RECOVERY:
                                    mSvc.RebootRecovery();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else if (msg.what == GANFAN_ADB_MSG_TYPE) {
                // msg.obj is the String that BackCmdRun built, either the saved-file text or the
                // failure text.
                Toast.makeText(mSvc.getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loops on a blocking receive while the static bRunning is true. Any exception, including the
     * one thrown when the service closes the socket, ends the loop and clears bRunning.
     */
    public static class ListenThread implements Runnable {
        public DatagramSocket mSock;
        public DatagramPacket mPack;
        public byte[] mRecvBuf;
        public Handler mHandler;
        public static boolean bRunning = false;

        public ListenThread(DatagramPacket pack, DatagramSocket sock, byte[] buf, Handler hdr) {
            mPack = pack;
            mSock = sock;
            mRecvBuf = buf;
            mHandler = hdr;
            bRunning = false;
        }

        @Override
        public void run() {
            try {
                bRunning = true;
                while (bRunning) {
                    mSock.receive(mPack);
                    // packet layout: 'G', 'F', command type, command value
                    if (mPack.getLength() >= 4) {
                        if ((mRecvBuf[0] == 'G') && (mRecvBuf[1] == 'F')) {
                            Message msg = mHandler.obtainMessage(GANFAN_UDP_MSG_TYPE);
                            // Bytes are signed, so values 128 to 255 arrive as negative numbers
                            // and match no command. Example: bytes 'G','F',7,17 post arg1 7
                            // (CMD_TYPE_REBOOT) and arg2 17 (CMD_VAL_REBOOT_REBOOT).
                            msg.arg1 = mRecvBuf[2];
                            msg.arg2 = mRecvBuf[3];
                            mHandler.sendMessage(msg);
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("d", e.toString());
            }
            bRunning = false;
        }
    }

    /**
     * Shows the blackdialog layout stretched over the whole display. It is created from the
     * application context rather than an activity.
     */
    public class ShutDialog extends AlertDialog {

        public ShutDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            // TYPE_SYSTEM_ALERT lets the dialog show without an activity window. The width and
            // height are then copied from the default display's metrics, so the dialog covers the
            // screen in pixels.
            getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            setContentView(R.layout.blackdialog);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = getWindow().getWindowManager();
            wm.getDefaultDisplay().getMetrics(dm);
            lp.width = dm.widthPixels;
            lp.height = dm.heightPixels;
            getWindow().setAttributes(lp);
        }
    }
}
