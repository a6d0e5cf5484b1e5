/*
 * Holds the integer codes that the settings manager and its service exchange for sound, picture,
 * scene, colour-temperature, 3D and DUBI modes, plus the service name used to start the service
 * and to look up its binder. convertHAL3DMode reduces a bitmask of HAL 3D flags to one THREED_MODE
 * code. The get...Name helpers turn a mode code into a fixed upper-case label for logging and
 * return "UNKNOWN" for any code they do not list. Adding a mode means adding a constant, adding a
 * case to its name helper and, where a MAX bound exists, moving that bound.
 */
package com.xiaomi.Settings;

import android.util.Log;

public class Constant {
	/** HAL 3D mode flags, see convertHAL3DMode() */
	public static final int HAL_NO_3D = 0;
	/**
	 * Each HAL flag is one distinct bit: the IN flags sit in bits 16 to 20 and the OUT flags in
	 * bits 11 to 15, so several can be combined in one int without overlap.
	 */
	public static final int HAL_3D_IN_INTERLEAVE = 0x00040000;// interleave
	public static final int HAL_3D_IN_SIDE_BY_SIDE_L_R = 0x00010000;// side by side (half) L/R
	public static final int HAL_3D_IN_TOP_BOTTOM = 0x00020000;// top to bottom (half)
	public static final int HAL_3D_IN_SIDE_BY_SIDE_R_L = 0x00080000;// side by side (half) R/L
	public static final int HAL_3D_IN_FRAME_PACKING = 0x00100000;// frame packing
	public static final int HAL_3D_OUT_SIDE_BY_SIDE = 0x00001000;// side by side (half) L/R
	public static final int HAL_3D_OUT_TOP_BOTTOM = 0x00002000;// top to bottom (half)
	public static final int HAL_3D_OUT_FRAME_PACKING = 0x00000800;// frame packing
	public static final int HAL_3D_OUT_INTERLEAVE = 0x00004000;// interleave
	public static final int HAL_3D_OUT_MONOSCOPIC = 0x00008000;// monoscopic
	
	/** Values for TVSettingsManager.getSoundMode() */
	public static final int SND_MODE_DEFAULT = 0;
	public static final int SND_MODE_MOVIE = 1;
	public static final int SND_MODE_NEWS = 2;

	public static final int SND_MODE_UNKNOWN = -1;

	/**
	 * MIN equals the UNKNOWN code and MAX is one past the highest real code, here 2 + 1 = 3, so
	 * the real sound modes 0..2 lie strictly between the two bounds.
	 */
	public static final int SND_MODES_MIN = SND_MODE_UNKNOWN;
	public static final int SND_MODES_MAX = SND_MODE_NEWS + 1;

	/** Values for TVSettingsManager.getPictureMode() */
	public static final int PIC_MODE_UNKNOWN = -1;

	public static final int PIC_MODE_DEFAULT = 0;
	public static final int PIC_MODE_USER = 1;
	public static final int PIC_MODE_MONITOR = 2;
	public static final int PIC_MODE_MOVIE = 3;
	public static final int PIC_MODE_GAME = 4;
	public static final int PIC_MODE_PICTURE = 5;
	public static final int PIC_MODE_SPORTS = 6;

	/**
	 * The same bound scheme applies here: -1 < mode < 7 covers the picture modes 0..6.
	 */
	public static final int PIC_MODES_MIN = PIC_MODE_UNKNOWN;
	public static final int PIC_MODES_MAX = PIC_MODE_SPORTS + 1;

	/** Values for TVSettingsManager.getSceneMode() */
	public static final int SCENE_MODE_UNKNOWN = -1;

	public static final int SCENE_MODE_DEFAULT = 0;
	public static final int SCENE_MODE_USER = 1;
	public static final int SCENE_MODE_MONITOR = 2;
	public static final int SCENE_MODE_MOVIE = 3;
	public static final int SCENE_MODE_GAME = 4;
	public static final int SCENE_MODE_PICTURE = 5;
	public static final int SCENE_MODE_SPORTS = 6;

	public static final int SCENE_MODES_MIN = SCENE_MODE_UNKNOWN;
	public static final int SCENE_MODES_MAX = SCENE_MODE_SPORTS + 1;

	/** Values for TVSettingsManager.getColorTemp() */
	public static final int COLOR_TEMP_UNKNOWN = -1;
	/**
	 * Colour-temperature codes start at 1 and there is no code 0, so getTempColorModeName gives
	 * "UNKNOWN" for 0 as well as for -1.
	 */
	public static final int COLOR_TEMP_COOL = 1;
	public static final int COLOR_TEMP_STANDARD = 2;
	public static final int COLOR_TEMP_WARM = 3;

	public static final int COLOR_TEMP_MIN = COLOR_TEMP_UNKNOWN;
	public static final int COLOR_TEMP_MAX = COLOR_TEMP_WARM + 1;

	/** Values for TVSettingsManager.get3DMode() */
	public static final int THREED_MODE_ON = 0;
	public static final int THREED_MODE_OFF = 1;
	public static final int THREED_MODE_SIDE_BY_SIDE = 2;
	public static final int THREED_MODE_TOP_AND_BOTTOM = 3;
	public static final int THREED_MODE_FRAMEPACKING = 4;

	/**
	 * No UNKNOWN 3D constant exists, so the lower bound is the literal -1, while MAX is 4 + 1 = 5.
	 */
	public static final int THREED_MODE_MIN = -1;
	public static final int THREED_MODE_MAX = THREED_MODE_FRAMEPACKING + 1;

	/** Values for the service's DUBI mode */
	public static final int DUBI_MODE_UNKNOWN = -1;
	public static final int DUBI_MODE_ON = 0;
	public static final int DUBI_MODE_OFF = 1;

	public static final int DUBI_MODES_MIN = DUBI_MODE_UNKNOWN;
	public static final int DUBI_MODES_MAX = DUBI_MODE_OFF + 1;

	/**
	 * This one string serves as the Intent action passed to startService and as the ServiceManager
	 * lookup key.
	 */
	public static final String TVSETTINGS_SERVICE = "com.xiaomi.Settings.TVSettingsServer";

	private static final String TAG = "TVSettingsService::Constant";
	
	/**
	 * The flags are tested in a fixed order, side-by-side L/R, then top/bottom, then frame
	 * packing, and the first match wins. For example, 0x00030000 has both of the first two bits
	 * set and yields SIDE_BY_SIDE. A value carrying only other flags, such as 0x00080000 (R/L),
	 * yields OFF with a warning, while 0 yields OFF silently. THREED_MODE_ON is never returned.
	 */
	public static final int convertHAL3DMode(int val) {
		int mode3D = THREED_MODE_OFF;
		
		if (0 != (val & HAL_3D_IN_SIDE_BY_SIDE_L_R)) {
			mode3D = THREED_MODE_SIDE_BY_SIDE;
		} else if (0 != (val & HAL_3D_IN_TOP_BOTTOM)) {
			mode3D = THREED_MODE_TOP_AND_BOTTOM;
		} else if (0 != (val & HAL_3D_IN_FRAME_PACKING)) {
			mode3D = THREED_MODE_FRAMEPACKING;
		} else if (HAL_NO_3D != val) {
			Log.w(TAG, "convertHAL3DMode: unsupport HAL 3D Mode[" + val + "]");
		}

		return mode3D;
	}
	
	/**
	 * The switch covers the five THREED_MODE codes, so -1, 5 or any other value gives "UNKNOWN".
	 */
	public static String get3DModeName(int mode) {
		String name;

		switch (mode) {
		case THREED_MODE_ON:
			name = "ON";
			break;
		case THREED_MODE_OFF:
			name = "OFF";
			break;
		case THREED_MODE_SIDE_BY_SIDE:
			name = "SIDE_BY_SIDE";
			break;
		case THREED_MODE_TOP_AND_BOTTOM:
			name = "TOP_AND_BOTTOM";
			break;
		case THREED_MODE_FRAMEPACKING:
			name = "FRAMEPACKING";
			break;
		default:
			name = "UNKNOWN";
			break;
		}

		return name;
	}

	/**
	 * The picture and scene codes share the numbers 0..6 and the labels, so getSceneModeName
	 * mirrors this method case for case.
	 */
	public static String getPictureModeName(int mode) {
		String name;

		switch (mode) {
		case PIC_MODE_DEFAULT:
			name = "DEFAULT";
			break;
		case PIC_MODE_USER:
			name = "USER";
			break;
		case PIC_MODE_MONITOR:
			name = "MONITOR";
			break;
		case PIC_MODE_MOVIE:
			name = "MOVIE";
			break;
		case PIC_MODE_GAME:
			name = "GAME";
			break;
		case PIC_MODE_PICTURE:
			name = "PICTURE";
			break;
		case PIC_MODE_SPORTS:
			name = "SPORTS";
			break;
		default:
			name = "UNKNOWN";
			break;
		}

		return name;
	}

	public static String getSceneModeName(int mode) {
		String name;

		switch (mode) {
		case SCENE_MODE_DEFAULT:
			name = "DEFAULT";
			break;
		case SCENE_MODE_USER:
			name = "USER";
			break;
		case SCENE_MODE_MONITOR:
			name = "MONITOR";
			break;
		case SCENE_MODE_MOVIE:
			name = "MOVIE";
			break;
		case SCENE_MODE_GAME:
			name = "GAME";
			break;
		case SCENE_MODE_PICTURE:
			name = "PICTURE";
			break;
		case SCENE_MODE_SPORTS:
			name = "SPORTS";
			break;
		default:
			name = "UNKNOWN";
			break;
		}

		return name;
	}

	/**
	 * Only the codes 0..2 have labels, so SND_MODE_UNKNOWN and every out-of-range value map to
	 * "UNKNOWN".
	 */
	public static String getSoundModeName(int mode) {
		String name;

		switch (mode) {
		case SND_MODE_DEFAULT:
			name = "DEFAULT";
			break;
		case SND_MODE_MOVIE:
			name = "MOVIE";
			break;
		case SND_MODE_NEWS:
			name = "NEWS";
			break;
		default:
			name = "UNKNOWN";
			break;
		}

		return name;
	}

	/**
	 * COLOR_TEMP_UNKNOWN is not a case, so it reaches the default branch along with every value
	 * outside 1..3.
	 */
	public static String getTempColorModeName(int mode) {
		String name;

		switch (mode) {
		case COLOR_TEMP_COOL:
			name = "COOL";
			break;
		case COLOR_TEMP_STANDARD:
			name = "STANDARD";
			break;
		case COLOR_TEMP_WARM:
			name = "WARM";
			break;
		default:
			name = "UNKNOWN";
			break;
		}

		return name;
	}
}
