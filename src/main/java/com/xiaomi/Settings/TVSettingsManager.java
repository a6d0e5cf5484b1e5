/*
 * Forwards settings reads, writes and resets to a remote ITVSettingsService over Binder. The
 * constructor asks the system to start the service. Each call then goes through getService, which
 * finds the binder and keeps the proxy for reuse. When a call throws RemoteException, nearly every
 * wrapper prints the stack, clears the cached proxy so the next call looks it up again, and
 * returns a fixed fallback instead of passing the exception on. Setters that return boolean report
 * the service's answer, or false on any failure. Two private Binder tokens give the service a
 * distinct identity for each of this manager's 3D paths.
 */
package com.xiaomi.Settings;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.util.Log;

public class TVSettingsManager {

	private static final String TAG = "TVSettingsManager";
	private Context mContext;
	/**
	 * Stays null until the first lookup succeeds, and most catch blocks set it back to null.
	 */
	private ITVSettingsService mService;
	/**
	 * The service receives mToken from set3DMode and mLocalToken from setLocalPlayback3DMode, so
	 * the two paths pass different Binder objects.
	 */
	private final IBinder mToken = new Binder();
	private final IBinder mLocalToken = new Binder();

	public TVSettingsManager(Context ctx) {
		Log.v(TAG, "Create TVSettingsManager instance");

		mContext = ctx;

		// startService returns without waiting for the service to register, so the first
		// getService call may need to retry before the binder is found.
		mContext.startService(new Intent(Constant.TVSETTINGS_SERVICE));
	}

	/**
	 * This can block the calling thread for up to 20 x 100 ms, about 2 seconds, while the service
	 * registers. When no binder appears in that time it throws RemoteException, which each
	 * caller's catch turns into its default. A successful lookup is cached in mService.
	 */
	private ITVSettingsService getService() throws RemoteException {
		final int MAX_RETRY = 20;

		ITVSettingsService ret = null;

		if (null == mService) {
			IBinder b = null;
			// The loop stops as soon as a binder is found, and it sleeps only after a failed
			// lookup, so a service that is already up costs one lookup and no delay.
			for (int retry = 0; retry < MAX_RETRY && null == b; retry++) {
				b = ServiceManager.getService(Constant.TVSETTINGS_SERVICE);
				if (null == b) {
					Log.v(TAG, "[" + retry + "/" + MAX_RETRY + "]Wait " + Constant.TVSETTINGS_SERVICE + " ready ...");
					SystemClock.sleep(100);
				}
			}
			
			if (null == b) {
				Log.e(TAG, "NO " + Constant.TVSETTINGS_SERVICE + " avaiable!");
				
				throw new RemoteException("NO " + Constant.TVSETTINGS_SERVICE + " avaiable!");
			}

			// asInterface wraps the raw binder in the AIDL interface, and the result is cached so
			// later calls skip the lookup.
			mService = ITVSettingsService.Stub.asInterface(b);
		}

		ret = mService;
		return ret;
	}

	public boolean getDUBIMode() {
		boolean ret = false;

		try {
			// The result is true only when the service reports DUBI_MODE_ON (0); DUBI_MODE_OFF,
			// any other code or a failure all give false.
			if (Constant.DUBI_MODE_ON == getService().getDUBIMode()) {
				ret = true;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			// Clearing the proxy makes the next call repeat the lookup, for example after the
			// service process has restarted.
			mService = null;
		}

		return ret;
	}
	
	public int get3DMode() {
		Log.v(TAG, "get3DMode: ENTER");
		// On failure this returns THREED_MODE_ON (0), not OFF.
		int ret = Constant.THREED_MODE_ON;

		try {
			ret = getService().get3DMode();
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		Log.v(TAG, "set3DMode: EXIT");
		return ret;
	}

	public int getBacklight() {
		// The level getters return -1 when the service cannot be reached.
		int ret = -1;

		try {
			ret = getService().getBacklight();
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}
	
	public int getBootUpVideoVolume() {
		// The fallback here is 0, not -1.
		int ret = 0;

		try {
			ret = getService().getBootUpVideoVolume();
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}
		return ret;
    }

	public boolean getCABLSwitch(){
		boolean ret = false;

		try {
			ret = getService().getCABLSwitch();
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}

	public int getColorTemp() {
		// The fallback COLOR_TEMP_UNKNOWN becomes "UNKNOWN" in Constant.getTempColorModeName.
		int ret = Constant.COLOR_TEMP_UNKNOWN;

		try {
			ret = getService().getColorTemp();
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}

	public int getContrast() {
		int ret = -1;

		try {
			ret = getService().getContrast();
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}
	
	public int getHue() {
		int ret = -1;

		try {
			ret = getService().getHue();
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}

	public int getIntensity() {
		int ret = -1;

		try {
			ret = getService().getIntensity();
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}

	public int getMStarAutoDetect3DMode() {
		Log.v(TAG, "getMStarAutoDetect3DMode: ENTER");
		// The fallback HAL_NO_3D is the value that Constant.convertHAL3DMode maps to
		// THREED_MODE_OFF without a warning.
		int ret = Constant.HAL_NO_3D;

		try {
			ret = getService().getMStarAutoDetect3DMode();
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		Log.v(TAG, "getMStarAutoDetect3DMode: EXIT");
		return ret;
	}
	
	public int getPictureMode() {
		// PIC_MODE_UNKNOWN (-1) lies at PIC_MODES_MIN, outside the real picture codes.
		int ret = Constant.PIC_MODE_UNKNOWN;

		try {
			ret = getService().getPictureMode();
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}

	public boolean getSPDIFMode() {
		boolean ret = false;

		try {
			ret = getService().getSPDIFMode();
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}

	public boolean getSPeakerMode() {
		boolean ret = false;

		try {
			ret = getService().getSPeakerMode();
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}
	
	public int getSaturation() {
		int ret = -1;

		try {
			ret = getService().getSaturation();
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}

	public int getSceneMode() {
		// As with picture mode, the fallback -1 is the scene range's exclusive lower bound.
		int ret = Constant.SCENE_MODE_UNKNOWN;

		try {
			ret = getService().getSceneMode();
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}
	
	public int getSharpness() {
		int ret = -1;

		try {
			ret = getService().getSharpness();
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}

	public int getSoundMode() {
		int ret = Constant.SND_MODE_UNKNOWN;

		try {
			ret = getService().getSoundMode();
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}

	public boolean getThermalSwitch(){
		boolean ret = false;

		try {
			ret = getService().getThermalSwitch();
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;	
	}

	/**
	 * The reset calls return nothing, so a failure shows only in the printed stack trace.
	 */
	public void resetAll() {

		try {
			getService().resetAll();
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}
	}

	public void resetPicture() {

		try {
			getService().resetPicture();
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}
	}
	
	public void resetSound() {

		try {
			getService().resetSound();
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}
	}

	public void set3DMode(int mode) {
		// Passes this manager's own token. set3DModeBinder lets a caller supply a different binder
		// instead.
		set3DModeBinder(mToken, mode);
	}
	
	public void set3DModeBinder(IBinder binder, int mode) {
		Log.v(TAG, "set3DMode: ENTER");

		try {
			getService().set3DModeBinder(binder, mode);
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		Log.v(TAG, "set3DMode: EXIT");
	}

	public boolean setBacklight(int value) {
		boolean ret = false;

		try {
			// Returns false in two cases: the service answered false, which is logged, or the call
			// threw, which also drops the proxy.
			if (!getService().setBacklight(value)) {
				Log.e(TAG, "setBacklight: service return failed!");
			} else {
				ret = true;
			}

		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}

	public void setBootUpVideoVolume(int value) {

		try {
			getService().setBootUpVideoVolume(value);
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}
	}
	
	public void setCABLSwitch(boolean cablSwitch) {

		try {
			getService().setCABLSwitch(cablSwitch);
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}
	}

	public boolean setColorTemp(int value) {
		boolean ret = false;

		try {
			if (!getService().setColorTemp(value)) {
				Log.e(TAG, "setColorTemp: service return failed!");
			} else {
				ret = true;
			}

		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}

	public boolean setContrast(int value) {
		boolean ret = false;

		try {
			if (!getService().setContrast(value)) {
				Log.e(TAG, "setContrast: service return failed!");
			} else {
				ret = true;
			}

		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}

	public boolean setDUBIMode(boolean enabled) {
		boolean ret = false;
		// Converts the boolean to the service's codes: true becomes DUBI_MODE_ON (0) and false
		// becomes DUBI_MODE_OFF (1).
		int subMode = enabled ? Constant.DUBI_MODE_ON : Constant.DUBI_MODE_OFF;

		try {
			if (!getService().setDUBIMode(subMode)) {
				Log.e(TAG, "setDUBIMode: service return failed!");
			} else {
				ret = true;
			}

		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}
	
	public void setEnterFullSource(boolean en) {

		try {
			getService().setEnterFullSource(en);
		} catch (RemoteException e) {
			// This catch only logs the exception and leaves mService as it is, unlike the other
			// wrappers here.
			Log.e(TAG, "setEnterFullSource find error " + e);
		}
	}

	public boolean setHSIC(int hue, int satu, int inte, int cont) {
		boolean ret = false;

		try {
			// Sends hue, saturation, intensity and contrast in one call, and one boolean answers
			// for all four values.
			if (!getService().setHSIC(hue, satu, inte, cont)) {
				Log.e(TAG, "setHSIC: service return failed!");
			} else {
				ret = true;
			}

		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}
	
	// Hue
	public boolean setHue(int value) {
		boolean ret = false;

		try {
			if (!getService().setHue(value)) {
				Log.e(TAG, "setHue: service return failed!");
			} else {
				ret = true;
			}

		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}

	public boolean setIntensity(int value) {
		boolean ret = false;

		try {
			if (!getService().setIntensity(value)) {
				Log.e(TAG, "setIntensity: service return failed!");
			} else {
				ret = true;
			}

		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}
	
	public void setLocalPlayback3DMode(int mode, boolean ifor2D) {
		// Passes mLocalToken where setPlayback3DModeBinder would take a caller's binder. mode and
		// ifor2D are forwarded unchanged.
		setPlayback3DModeBinder(mLocalToken, mode, ifor2D);
	}
	
	public void setMstar3DTo2D() {
		Log.v(TAG, "setMstar3DTo2D: ENTER");

		try {
			// This call returns nothing, so the caller cannot tell whether the switch took effect.
			getService().setMstar3DTo2D();
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		Log.v(TAG, "setMstar3DTo2D: EXIT");
	}
	
	public boolean setPictureMode(int value) {
		boolean ret = false;

		try {
			if (!getService().setPictureMode(value)) {
				Log.e(TAG, "setPictureMode: service return failed!");
			} else {
				ret = true;
			}

		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}
	
	public void setPlayback3DModeBinder(IBinder binder, int mode, boolean ifor2D) {
		Log.v(TAG, "setLocalPlayback3DMode: ENTER");

		try {
			// Forwards the caller's binder together with both arguments, and failures are handled
			// like every other void wrapper.
			getService().setPlayback3DModeBinder(binder, mode, ifor2D);
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		Log.v(TAG, "setLocalPlayback3DMode: EXIT");
	}

	public void setSPDIFMode(boolean force) {

		try {
			getService().setSPDIFMode(force);
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}
	}
	
	public boolean setSaturation(int value) {
		boolean ret = false;

		try {
			if (!getService().setSaturation(value)) {
				Log.e(TAG, "setSaturation: service return failed!");
			} else {
				ret = true;
			}

		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}
	
	public boolean setSceneMode(int value) {
		boolean ret = false;

		try {
			if (!getService().setSceneMode(value)) {
				Log.e(TAG, "setSceneMode: service return failed!");
			} else {
				ret = true;
			}

		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}
	
	public boolean setSharpness(int value) {
		boolean ret = false;

		try {
			if (!getService().setSharpness(value)) {
				Log.e(TAG, "setSharpness: service return failed!");
			} else {
				ret = true;
			}

		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}
	
	public boolean setSoundMode(int value) {
		boolean ret = false;

		try {
			if (!getService().setSoundMode(value)) {
				Log.e(TAG, "setSoundMode: service return failed!");
			} else {
				ret = true;
			}

		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}

		return ret;
	}

	public void setSpeakerMode(boolean on) {

		try {
			// This setter is void and cannot report a rejection, so only a thrown RemoteException
			// is noticed, and that only clears the proxy.
			getService().setSpeakerMode(on);
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}
	}

	public void setThermalSwitch(boolean thermalSwitch){

		try {
			// Like setCABLSwitch, this forwards the boolean unchanged and gives no result to the
			// caller.
			getService().setThermalSwitch(thermalSwitch);
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
		}
	}

}
