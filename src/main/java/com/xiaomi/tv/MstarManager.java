/*
 * Wraps a binder service looked up by name through ServiceManager and keeps the proxy in a static
 * field that every instance shares. The constructor retries the lookup and registers a callback
 * whose two methods only log. Each public method gets the proxy through service() and forwards its
 * arguments. On RemoteException it logs and returns a preset default instead of throwing. Boolean
 * methods report success when the service returns 0, except getPortStatus, which needs 1. Int
 * methods return the raw result, and byte-array methods return a fixed-size buffer handed to the
 * service.
 */
package com.xiaomi.tv;

import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.util.Log;

public class MstarManager {
    private static final String TAG = "MstarManager";
    private static final String SERVICE_NAME = "media.tvservice.uartservice";
    /**
     * Static, so once one instance finds the service, later constructors skip the lookup loop. All
     * instances then share one proxy and one registered listener.
     */
    private static IUartService remoteService = null;
    /**
     * Shared listener, registered only when a lookup succeeds. Both callbacks only log at error
     * level and change no state.
     */
    private static final IUartServiceCallback mCallback = new IUartServiceCallback.Stub() {
        @Override
        public void channelGet(int state, int flag) throws RemoteException {
            Log.e(MstarManager.TAG, "channel get" + state + flag);
        }

        @Override
        public void sourceChange(int source, int status) throws RemoteException {
            Log.e(MstarManager.TAG, "source change " + source);
        }
    };
    /**
     * Public non-final statics that nothing in this class reads. Because they are mutable, one
     * caller's change is seen by all others.
     */
    public static int sourcetype_rf = 0;
    public static int sourcetype_av = 1;
    public static int sourcetype_hdmi1 = 2;
    public static int sourcetype_hdmi2 = 3;
    public static int sourcetype_vga = 4;
    /**
     * Counted per instance, so each new instance gets up to three fresh lookups while the static
     * proxy is still null.
     */
    private int retryTimes = 0;
    public static int picAspectRatio_orig = 1;
    public static int picAspectRatio_full = 2;
    public static int picAspectRatio_smartfull = 3;
    public static int off_3d = 1;
    public static int on_3d = 2;
    public static int Frame_Packing_3d = 3;
    public static int Side_by_Side_3d = 4;
    public static int Top_Bottom_3d = 5;

    public MstarManager() {
        // At most 3 lookups with a 50 ms sleep after each miss, so the constructor waits about 150
        // ms at worst. If all three fail, remoteService stays null. Later calls then answer their
        // defaults, as service() throws RemoteException.
        while (remoteService == null && this.retryTimes < 3) {
            // When getService finds nothing, the generated asInterface yields null, which the
            // check below catches.
            remoteService = IUartService.Stub.asInterface(ServiceManager.getService(SERVICE_NAME));
            if (remoteService != null) {
                try {
                    // If registration throws, the proxy is still kept and the loop still ends, so
                    // the manager goes on working without a listener.
                    remoteService.setListener(mCallback);
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }
            } else {
                Log.e(TAG, "remote service is null");
                SystemClock.sleep(50L);
                this.retryTimes++;
            }
        }
    }

    /**
     * The uart service the constructor found. When no lookup found it, this throws the
     * RemoteException that each wrapper turns into its default.
     */
    private static IUartService service() throws RemoteException {
        if (remoteService == null) {
            throw new RemoteException("remote service is null");
        }
        return remoteService;
    }

    public boolean aDCCalibration() {
        // Starting at -1 means any failure, a missing service included, returns false. Every
        // boolean wrapper that tests for 0 follows this pattern.
        int ret = -1;
        try {
            ret = service().aDCCalibration();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean allResetMstar() {
        int ret = -1;
        try {
            ret = service().allResetMstar();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean autoSynVGA() {
        int ret = -1;
        try {
            ret = service().autoSynVGA();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean cleanChannelTable() {
        int ret = -1;
        try {
            ret = service().cleanChannelTable();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean exitScan() {
        int ret = -1;
        try {
            ret = service().exitScan();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public int getADCData(int index) {
        // A failed call returns -1, so callers cannot tell a failed call from a service that
        // itself answers -1. The other getters with a -1 default share this.
        int ret = -1;
        try {
            ret = service().getADCData(index);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public int getAuto3DFormat() {
        // Unlike most getters, this one defaults to 0, so a failed call reads the same as a
        // service answer of 0. getCECNumber, getDTVScanResult and getPicAspectRatio do the same.
        int ret = 0;
        try {
            ret = service().getAuto3DFormat();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public byte[] getCECName(int channel) {
        // A fixed 16-byte buffer goes to the service along with the channel. It is returned even
        // when service() throws, in which case it is still all zeros; its length never depends on
        // the name.
        byte[] name = new byte[16];
        try {
            service().getCECName(channel, name);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return name;
    }

    public int getCECNumber() {
        int ret = 0;
        try {
            ret = service().getCECNumber();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public int getChannelAmount() {
        int ret = -1;
        try {
            ret = service().getChannelAmount();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public int getCurrentChannel() {
        int ret = -1;
        try {
            ret = service().getCurrentChannel();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public int getCurrentPort() {
        int ret = -1;
        try {
            ret = service().getCurrentPort();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public byte[] getDTVChannelName(int position) {
        // Same fixed-buffer pattern as getCECName: the position picks the entry, and a 16-byte
        // array comes back whether or not the call worked.
        byte[] buf = new byte[16];
        try {
            service().getDTVChannelName(position, buf);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return buf;
    }

    public int getDTVScanResult() {
        int ret = 0;
        try {
            ret = service().getDTVScanResult();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public int getFrameRate() {
        int ret = -1;
        try {
            ret = service().getFrameRate();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public int getHDMICEC() {
        int ret = -1;
        try {
            ret = service().getHDMICEC();
            // The only getter that logs its result, at verbose level, and only when the call
            // returned without throwing.
            Log.v(TAG, "####### getHDMICEC: ret[" + ret + "] ########");
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public int getHDMIVIC() {
        int ret = -1;
        try {
            ret = service().getHDMIVIC();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public byte[] getHdcpKey() {
        // The buffer length is fixed here and the array is passed to the service. On failure the
        // caller still gets a fresh array of this length with no error flag, so the length alone
        // never signals success.
        byte[] staHDCPByte = new byte[289];
        try {
            service().getHdcpKey(staHDCPByte);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return staHDCPByte;
    }

    public byte[] getHdcpKeyKSV() {
        // Same pattern as getHdcpKey with a 5-byte array; nothing in the return value marks a
        // failed call.
        byte[] staHDCPKeyKSVByte = new byte[5];
        try {
            service().getHdcpKeyKSV(staHDCPKeyKSVByte);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return staHDCPKeyKSVByte;
    }

    public byte[] getMstarBuildVer() {
        // A 13-byte buffer, returned untouched when service() throws.
        byte[] version = new byte[13];
        try {
            service().getMstarBuildVer(version);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return version;
    }

    public int getPicAspectRatio() {
        int ret = 0;
        try {
            ret = service().getPicAspectRatio();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public boolean getPortStatus(int index) {
        // The only wrapper that treats 1 as true. The -1 default and any other answer, 0 included,
        // give false.
        int ret = -1;
        try {
            ret = service().getPortStatus(index);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 1;
    }

    public int getScanFreq() {
        int ret = -1;
        try {
            ret = service().getScanFreq();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public int getVGAVIC() {
        int ret = -1;
        try {
            ret = service().getVGAVIC();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public boolean powerOff() {
        int ret = -1;
        try {
            ret = service().powerOff();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean presetChannel() {
        int ret = -1;
        try {
            ret = service().presetChannel();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean rebootMstar(int msec) {
        int ret = -1;
        try {
            ret = service().rebootMstar(msec);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean resetMstar() {
        int ret = -1;
        try {
            ret = service().resetMstar();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean resumeScan() {
        int ret = -1;
        try {
            ret = service().resumeScan();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean selectChannel(int channel) {
        int ret = -1;
        try {
            ret = service().selectChannel(channel);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean selectChannelWithoutAudio(int channel) {
        int ret = -1;
        try {
            // Forwards to the service's setChannelWithoutAudio, whose name differs from this
            // wrapper's; success is still a result of 0.
            ret = service().setChannelWithoutAudio(channel);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean selectPort(int port) {
        int ret = -1;
        try {
            ret = service().selectPort(port);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public int sendIRCodeToCEC(int gpio, int value) {
        // Returns the raw result of the service's sendIRCode, or 0 on failure, so a failed call
        // looks like an answer of 0.
        int ret = 0;
        try {
            ret = service().sendIRCode(gpio, value);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public boolean set3Dmode(int value) {
        int ret = -1;
        try {
            ret = service().set3D(value);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean set3Dto2D(int value) {
        int ret = -1;
        try {
            ret = service().set3Dto2D(value);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean setADCData(int regData, int regDataIndex) {
        int ret = -1;
        try {
            ret = service().setADCData(regData, regDataIndex);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean setBootArea(int index) {
        int ret = -1;
        try {
            ret = service().setBootArea(index);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public int setCleanDTVTable() {
        // setExitDTVScan, setResumeDTVScan, setStartDTVScan and this one default to 0 on failure,
        // while setDTVChannel, setDTVManualScan and setShowDTVEPGInfo default to -1. Check which
        // default applies before testing the result.
        int ret = 0;
        try {
            ret = service().setCleanDTVTable();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public int setDTVChannel(int position) {
        int ret = -1;
        // Returns the service's raw int, or -1 when the call cannot be made.
        try {
            ret = service().setDTVChannel(position);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public int setDTVManualScan(int position) {
        int ret = -1;
        try {
            ret = service().setDTVManualScan(position);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public int setExitDTVScan() {
        int ret = 0;
        try {
            ret = service().setExitDTVScan();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public boolean setFRCMute(int value) {
        int ret = -1;
        try {
            ret = service().setFRCMute(value);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean setFRCRGBBypass(int position) {
        int ret = -1;
        try {
            // Calls the service's setFRCBoard with the position; the remote call's name differs
            // from this wrapper's.
            ret = service().setFRCBoard(position);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean setGameMode(int value) {
        int ret = -1;
        try {
            ret = service().setGameMode(value);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean setHDMICEC(int enable) {
        int ret = -1;
        try {
            ret = service().setHDMICEC(enable);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean setHdcpKey(byte[] HDCPKey) {
        // The array is forwarded as given; nothing here checks for null or length before it
        // reaches the service.
        int ret = -1;
        try {
            ret = service().setHdcpKey(HDCPKey);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean setLED(int index) {
        int ret = -1;
        try {
            ret = service().setLED(index);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean setMstarVolume(int volume) {
        int ret = -1;
        try {
            ret = service().setMstarVolume(volume);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean setPWMDC(int index, int data) {
        int ret = -1;
        try {
            ret = service().setPWMDC(index, data);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean setPicAspectRatio(int position) {
        int ret = -1;
        try {
            ret = service().setPicAspectRatio(position);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public int setResumeDTVScan() {
        int ret = 0;
        try {
            ret = service().setResumeDTVScan();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public int setShowDTVEPGInfo() {
        int ret = -1;
        try {
            ret = service().setShowDTVEPGInfo();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public int setStartDTVScan() {
        int ret = 0;
        try {
            ret = service().setStartDTVScan();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public int setStopDTVScan() {
        int ret = 0;
        try {
            ret = service().setStopDTVScan();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public boolean startScan() {
        int ret = -1;
        try {
            // Sends a fixed start and end in the same order as the two-argument overload, so this
            // behaves like startScan(43250000, 867250000).
            ret = service().startScan(43250000, 867250000);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean startScan(int scan_start_freq, int scan_end_freq) {
        int ret = -1;
        try {
            // Both values pass through unchecked, so an end below the start is sent as is.
            ret = service().startScan(scan_start_freq, scan_end_freq);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean stopScan() {
        int ret = -1;
        try {
            ret = service().stopScan();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }

    public boolean update() {
        int ret = -1;
        try {
            ret = service().update();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        return ret == 0;
    }
}
