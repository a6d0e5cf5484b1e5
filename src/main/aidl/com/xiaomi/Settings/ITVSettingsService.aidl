package com.xiaomi.Settings;

/** The TV-settings service, as TVSettingsManager calls it and TVSettingsService implements it. */
interface ITVSettingsService {
    int getDUBIMode();
    int get3DMode();
    int getBacklight();
    int getBootUpVideoVolume();
    boolean getCABLSwitch();
    int getColorTemp();
    int getContrast();
    int getHue();
    int getIntensity();
    int getMStarAutoDetect3DMode();
    int getPictureMode();
    boolean getSPDIFMode();
    boolean getSPeakerMode();
    int getSaturation();
    int getSceneMode();
    int getSharpness();
    int getSoundMode();
    boolean getThermalSwitch();
    void resetAll();
    void resetPicture();
    void resetSound();
    void set3DModeBinder(IBinder binder, int mode);
    boolean setBacklight(int value);
    void setBootUpVideoVolume(int value);
    void setCABLSwitch(boolean cablSwitch);
    boolean setColorTemp(int value);
    boolean setContrast(int value);
    boolean setDUBIMode(int mode);
    void setEnterFullSource(boolean en);
    boolean setHSIC(int hue, int satu, int inte, int cont);
    boolean setHue(int value);
    boolean setIntensity(int value);
    void setMstar3DTo2D();
    boolean setPictureMode(int value);
    void setPlayback3DModeBinder(IBinder binder, int mode, boolean ifor2D);
    void setSPDIFMode(boolean force);
    boolean setSaturation(int value);
    boolean setSceneMode(int value);
    boolean setSharpness(int value);
    boolean setSoundMode(int value);
    void setSpeakerMode(boolean on);
    void setThermalSwitch(boolean thermalSwitch);
}
