package stubs;

import com.xiaomi.tv.IUartService;
import com.xiaomi.tv.IUartServiceCallback;

/**
 * Stand-in for the MStar board's UART service, "media.tvservice.uartservice" (a device). It keeps
 * what it is told, answers 0 (success) to the setters, and keeps the callback it is given.
 * Register it with ServiceManager.addService(UartService.NAME, ...) before the app starts.
 */
public class UartService extends IUartService.Stub {
    public static final String NAME = "media.tvservice.uartservice";

    public IUartServiceCallback listener;
    public int mode3D = -1, mode3Dto2D, frcMute, frcBoard = -1, gameMode, currentPort, auto3DFormat;
    public int channel, port, volume, led, bootArea, aspectRatio, hdmiCec, scanStart, scanEnd;
    /** Ports whose status reads 1 (signal). */
    public final java.util.Set<Integer> portsWithSignal = new java.util.HashSet<>();
    /** What setFRCMute answers: 0 takes the value, anything else refuses it. */
    public int frcMuteAnswer = 0;
    /** What setFRCBoard (the RGB bypass) answers: 0 takes the value, anything else refuses it. */
    public int frcBoardAnswer = 0;
    public byte[] hdcpKey = new byte[289];

    @Override public void setListener(IUartServiceCallback callback) { listener = callback; }
    @Override public int aDCCalibration() { return 0; }
    @Override public int allResetMstar() { return 0; }
    @Override public int autoSynVGA() { return 0; }
    @Override public int cleanChannelTable() { return 0; }
    @Override public int exitScan() { return 0; }
    @Override public int getADCData(int index) { return 0; }
    @Override public int getAuto3DFormat() { return auto3DFormat; }
    @Override public int getCECName(int ch, byte[] name) { return 0; }
    @Override public int getCECNumber() { return 0; }
    @Override public int getChannelAmount() { return 0; }
    @Override public int getCurrentChannel() { return channel; }
    @Override public int getCurrentPort() { return currentPort; }
    @Override public int getDTVChannelName(int position, byte[] name) { return 0; }
    @Override public int getDTVScanResult() { return 0; }
    @Override public int getFrameRate() { return 60; }
    @Override public int getHDMICEC() { return hdmiCec; }
    @Override public int getHDMIVIC() { return 0; }
    @Override public int getHdcpKey(byte[] key) {
        System.arraycopy(hdcpKey, 0, key, 0, Math.min(key.length, hdcpKey.length));
        return 0;
    }
    @Override public int getHdcpKeyKSV(byte[] ksv) { return 0; }
    @Override public int getMstarBuildVer(byte[] version) { return 0; }
    @Override public int getPicAspectRatio() { return aspectRatio; }
    @Override public int getPortStatus(int index) { return portsWithSignal.contains(index) ? 1 : 0; }
    @Override public int getScanFreq() { return scanStart; }
    @Override public int getVGAVIC() { return 0; }
    @Override public int powerOff() { return 0; }
    @Override public int presetChannel() { return 0; }
    @Override public int rebootMstar(int msec) { return 0; }
    @Override public int resetMstar() { return 0; }
    @Override public int resumeScan() { return 0; }
    @Override public int selectChannel(int ch) { channel = ch; return 0; }
    @Override public int setChannelWithoutAudio(int ch) { channel = ch; return 0; }
    @Override public int selectPort(int p) { currentPort = p; return 0; }
    @Override public int sendIRCode(int gpio, int value) { return 0; }
    @Override public int set3D(int value) { mode3D = value; return 0; }
    @Override public int set3Dto2D(int value) { mode3Dto2D = value; return 0; }
    @Override public int setADCData(int regData, int regDataIndex) { return 0; }
    @Override public int setBootArea(int index) { bootArea = index; return 0; }
    @Override public int setCleanDTVTable() { return 0; }
    @Override public int setDTVChannel(int position) { channel = position; return 0; }
    @Override public int setDTVManualScan(int position) { return 0; }
    @Override public int setExitDTVScan() { return 0; }
    @Override public int setFRCMute(int value) {
        if (frcMuteAnswer == 0) frcMute = value;
        return frcMuteAnswer;
    }
    @Override public int setFRCBoard(int position) {
        if (frcBoardAnswer == 0) frcBoard = position;
        return frcBoardAnswer;
    }
    @Override public int setGameMode(int value) { gameMode = value; return 0; }
    @Override public int setHDMICEC(int enable) { hdmiCec = enable; return 0; }
    @Override public int setHdcpKey(byte[] key) { hdcpKey = key.clone(); return 0; }
    @Override public int setLED(int index) { led = index; return 0; }
    @Override public int setMstarVolume(int v) { volume = v; return 0; }
    @Override public int setPWMDC(int index, int data) { return 0; }
    @Override public int setPicAspectRatio(int position) { aspectRatio = position; return 0; }
    @Override public int setResumeDTVScan() { return 0; }
    @Override public int setShowDTVEPGInfo() { return 0; }
    @Override public int setStartDTVScan() { return 0; }
    @Override public int setStopDTVScan() { return 0; }
    @Override public int startScan(int start, int end) { scanStart = start; scanEnd = end; return 0; }
    @Override public int stopScan() { return 0; }
    @Override public int update() { return 0; }
}
