/*
 * Holds one native context obtained from the JNI library and passes it to a native function along
 * with each setting. The constructor loads the library and then calls nativeInit. Every setter
 * passes mCtx through. The boolean setters treat a native result of 0 as failure, log their inputs
 * and return false. release frees the context and zeroes it.
 */
package com.xiaomi.Settings;

import android.util.Log;

public class TVSettingsNative {
    private static final String TAG = "TVSettingsNative";
    /**
     * Native context handle. It is 0 when init failed or after release ran, and it is still passed
     * to the natives in that state.
     */
    private int mCtx = 0;

    private native void SPDIFSwitch(int ctx, int open);

    private native void SpeakerSwitch(int ctx, int on);

    private native void nativeFree(int ctx);

    private native int nativeInit();

    private native int setColorTemp(int ctx, int colorTemp, String colorTempValue);

    private native int setDUBIMode(int ctx, int mode, String param);

    private native int setHSIC(int ctx, float hue, float saturation, float intensity, float contrast);

    private native int setSharpness(int ctx, float sharpness);

    private native int setSoundMode(int ctx, int mode, String param);

    public TVSettingsNative() {
        // This must run before nativeInit, since native methods can be bound only once the library
        // is loaded. If the load fails, an UnsatisfiedLinkError leaves the constructor and no
        // object is built.
        System.loadLibrary("xiaomi_tvsettins-jni");
        this.mCtx = nativeInit();
        // A failed init is only logged; the object is still built, with mCtx 0.
        if (this.mCtx == 0) {
            Log.e(TAG, "TVSettingsNative: nativeInit failed!");
        }
    }

    /**
     * Frees only a non-zero handle. mCtx is 0 afterwards, so a second release frees nothing and
     * later calls pass 0, as after a failed init.
     */
    public void release() {
        if (this.mCtx != 0) {
            nativeFree(this.mCtx);
            this.mCtx = 0;
        }
    }

    public boolean setColorTemp(int colorTemp, String colorTempValue) {
        // Only 0 counts as failure; any other value, negative ones included, returns true. The
        // other boolean setters use the same test.
        if (setColorTemp(this.mCtx, colorTemp, colorTempValue) == 0) {
            Log.e(TAG, "setColorTemp: [" + colorTemp + ":" + colorTempValue + "] failed!");
            return false;
        }
        return true;
    }

    public boolean setDUBIMode(int mode, String param) {
        if (setDUBIMode(this.mCtx, mode, param) == 0) {
            Log.e(TAG, "setDUBIMode: [" + mode + ":" + param + "] failed!");
            return false;
        }
        return true;
    }

    public boolean setHSIC(float hue, float saturation, float intensity, float contrast) {
        if (setHSIC(this.mCtx, hue, saturation, intensity, contrast) == 0) {
            Log.e(TAG, "TVSettingsNative setHSIC failed!");
            return false;
        }
        return true;
    }

    public void setSPDIF(boolean open) {
        // Maps true to 1 and false to 0. The native switch returns nothing, so a failure cannot be
        // seen here; setSpeaker works the same way.
        SPDIFSwitch(this.mCtx, open ? 1 : 0);
    }

    public boolean setSharpness(float sharpness) {
        if (setSharpness(this.mCtx, sharpness) == 0) {
            Log.e(TAG, "TVSettingsNative setSharpness failed!");
            return false;
        }
        return true;
    }

    public boolean setSoundMode(int mode, String param) {
        if (setSoundMode(this.mCtx, mode, param) == 0) {
            Log.e(TAG, "setSoundMode: [" + mode + ":" + param + "] failed!");
            return false;
        }
        return true;
    }

    public void setSpeaker(boolean on) {
        SpeakerSwitch(this.mCtx, on ? 1 : 0);
    }
}
