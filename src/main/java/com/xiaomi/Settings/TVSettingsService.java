package com.xiaomi.Settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.IDisplayManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import com.xiaomi.Property.XMProperty;
import com.xiaomi.tv.MstarManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Binder stub implementation whose state lives in instance fields shared by the binder entry
 * points, the broadcast receiver and mHndlr; the getters index mSceneModes and mPicModes, so they
 * rely on the constructor having built those arrays.
 */
public class TVSettingsService extends ITVSettingsService.Stub
{
	private static final String TAG = "TVSettingsService";

	/**
	 * Compared with key_version at startup; any other stored value, including 0 for a missing key,
	 * makes the constructor wipe the table and write defaults, so changing this number discards
	 * every saved setting.
	 */
	private static final int VAL_PROP_VERSION = 5;
	private static final String PROP_FILE = "/persist/tvsettings";

	/**
	 * System property carrying the 3D format for the video path; doSet3DMode writes it, and the
	 * code treats both an empty string and the string of VAL_3D_MODE_OFF as 3D off.
	 */
	private static final String MPQ_3DMODE_PROP = "mpq.osd.3dmode";
	private final static int MPQ_VIDEO_3D_FORMAT_INVALID = -1;

	/**
	 * Raw ranges that mapValue converts to and from the 0..MAX_FROM_UI UI scale; e.g. hue spans
	 * -90..90, so UI hue 50 is raw 0.
	 */
	private static final float MIN_BACKLIGHT = 0;
	private static final float MAX_BACKLIGHT = 255;
	private static final float MIN_HUE = -90;
	private static final float MAX_HUE = 90;
	private static final float MIN_SATURATION = 0;
	private static final float MAX_SATURATION = 2;
	private static final float MIN_INTENSITY = -50;
	private static final float MAX_INTENSITY = 50;
	private static final float MIN_CONTRAST = 0.4f;
	private static final float MAX_CONTRAST = 1.3f;
	private static final float MIN_SHARPNESS = -7.0f;
	private static final float MAX_SHARPNESS = 7.0f;

	/**
	 * Top of the integer UI scale used by the getters and setUI* setters; the bottom is always 0.
	 */
	private static final int MAX_FROM_UI = 100;
	/**
	 * Sentinel for no MstarManager call: doSet3DMode calls set3Dmode only when its chosen value is
	 * >= 0.
	 */
	private static final int MSTAR_3D_INVALID = -1;
	
	private static final int MSTAR_3D_OFF = MstarManager.off_3d;
	private static final int MSTAR_3D_FRAMEPACKING_TO_TOPBOTTOM_ON = MstarManager.on_3d;
	private static final int MSTAR_3D_FRAMEPACKING_TO_TOPBOTTOM_OFF = MstarManager.Frame_Packing_3d;
	private static final int MSTAR_3D_SIDE_BY_SIDE = MstarManager.Side_by_Side_3d;
	private static final int MSTAR_3D_TOP_AND_BOTTOM = MstarManager.Top_Bottom_3d;

	/**
	 * Message codes for mHndlr; MSG_SAVE_PROP and MSG_SET_3D_MODE are removed before each post, so
	 * a burst of requests collapses into one run.
	 */
	private static final int MSG_SAVE_PROP = 1;
	private static final int MSG_SET_3D_MODE = 2;
	private static final int MSG_SET_3D_MODE_IGNORED = 3;
	private static final int MSG_SET_CABL_MODE = 4;
	private static final int MSG_SOURCE_CHANGE = 5;
	private static final int MSG_SET_THERMAL_MODE = 6;
	/**
	 * Controls only whether getLogIndent builds its '+' prefix; when false every log line gets an
	 * empty indent.
	 */
	private final boolean SHOW_VERBOSE = true;
	
	/**
	 * Each wrapper builds its prefix with getLogIndent, which captures a stack trace, so every log
	 * call pays that cost even when the level is filtered out.
	 */
	private final void ALOGE(String tag, String s) { Log.e(tag, getLogIndent() + s); }
	private final void ALOGV(String tag, String s) { Log.v(tag, getLogIndent() + s); }
	private final void ALOGW(String tag, String s) { Log.w(tag, getLogIndent() + s); }
	
private static final String KEY_PIC_MODE_DEFAULT = "default"; 
	private static final String KEY_PIC_MODE_PICTURE = "picture";
	private static final String KEY_PIC_MODE_USER = "user";
	private static final String KEY_PIC_MODE_MONITOR = "monitor";
	private static final String KEY_PIC_MODE_MOVIE = "movie";
	private static final String KEY_PIC_MODE_GAME = "game";
	private static final String KEY_PIC_MODE_SPORTS = "sports";

	private static final int DEFAULT_PIC_MODE = 1;

	private static final String KEY_SND_MODE_DEFAULT = "default";
	private static final String KEY_SND_MODE_MOVIE = "movie";
	private static final String KEY_SND_MODE_SPORTS = "sports";
	private static final String KEY_SND_MODE_GAME = "game";
	private static final String KEY_SND_MODE_NEWS = "news";
	private static final String KEY_SND_MODE_VOICE = "voice";
	
	/**
	 * Sound-mode index used by initSceneModeForPort when snd_mode_val is absent from the table.
	 */
	private static final int DEFAULT_SND_MODE = 0;
	
	private static final String KEY_DUBI_MODE_NAME = "dubi_mode_name";
	private static final String KEY_DUBI_MODE_VAL = "dubi_mode_val";
	private static final String KEY_DUBI_MODE_ON = "on";
	private static final String KEY_DUBI_MODE_OFF = "off";
	
	/**
	 * DUBI index used when dubi_mode_val is absent, and the one resetAll and resetSound restore.
	 */
	private static final int DEFAULT_DUBI_MODE = 0;
	
	private static final String KEY_COLOR_TEMP_STANDARD = "standard";
	private static final String KEY_COLOR_TEMP_COOL = "cool";
	private static final String KEY_COLOR_TEMP_WARM = "warm";

	private static final String KEY_SCENE_MODE_VAL = "scene_mode_val";
	/**
	 * Color-temperature index used when color_temp_val is absent, and the one resetPicture
	 * restores through setColorTemp.
	 */
	private static final int DEFAULT_CLR_MODE = 2;

	/**
	 * Keys into the XMProperty table; scene_mode_val is only ever used with a port prefix from
	 * getPortPrefix, while the sound, color-temperature and DUBI keys are shared by all ports.
	 */
	private static final String KEY_PROP_VERSION = "key_version";
	private static final String KEY_PIC_MODE_NAME = "pic_mode_name";
	private static final String KEY_PIC_MODE_VAL = "pic_mode_val";
	private static final String KEY_SND_MODE_NAME = "snd_mode_name";
	private static final String KEY_SND_MODE_VAL = "snd_mode_val";
	private static final String KEY_COLOR_TEMP_NAME = "color_temp_name";
	private static final String KEY_COLOR_TEMP_VAL = "color_temp_val";
	private static final String KEY_PROP_3D_EVENT = "key_3d_event";
	private static final String KEY_PROP_SPDIF_ON = "key_spdif_on";
	private static final String KEY_PROP_SPEAKER_ON = "key_speaker_on";
	private static final String KEY_PROP_CABL = "key_cabl_switch";
	private static final String KEY_PROP_THERMAL = "key_thermal_switch";
	/**
	 * Broadcast actions handled by m3DModeReceiver; the 3D action carries an int extra 'event',
	 * the timing change carries 'sourcetype' and 'framerate'.
	 */
	private static final String THREED_EVENT = "com.xiaomi.tv.3devent";
		private static final String TIMINGCHANGE_EVENT = "com.xiaomi.tv.timingchange";
	private static final String KEY_PROP_BOOTUP_VOLUME = "key_bootup_volume";
	private static final String KEY_SCENE_MODE_NAME = "scene_mode_name";

	private static final String KEY_SCENE_MODE_DEFAULT = "default"; 
	private static final String KEY_SCENE_MODE_PICTURE = "picture";
	private static final String KEY_SCENE_MODE_USER = "user";
	private static final String KEY_SCENE_MODE_MONITOR = "monitor";
	private static final String KEY_SCENE_MODE_MOVIE = "movie";
	private static final String KEY_SCENE_MODE_GAME = "game";
	private static final String KEY_SCENE_MODE_SPORTS = "sports";

	/**
	 * Keys holding the raw values of the user picture parameters, written by
	 * savePictureParamsPolicy and read back into PIC_MODE_USER by initPictureModeForPort.
	 */
	private static final String KEY_BACKLIGHT = "backlight";
	private static final String KEY_CONTRAST = "contrast";
	private static final String KEY_HUE = "hue";
	private static final String KEY_SATURATION = "saturation";
	private static final String KEY_INTENSITY = "intensity";
	private static final String KEY_SHARPNESS = "sharpness";

	/**
	 * Keys holding the raw values last pushed to the hardware by the doSet* methods, written on
	 * every apply whichever picture mode produced them.
	 */
	private static final String KEY_LOADER_BACKLIGHT = "loader_backlight";
	private static final String KEY_LOADER_CLRTMP = "loader_color_temp";
	private static final String KEY_LOADER_CONTRAST = "loader_contrast";
	private static final String KEY_LOADER_HUE = "loader_hue";
	private static final String KEY_LOADER_SATURATION = "loader_saturation";
	private static final String KEY_LOADER_INTENSITY = "loader_intensity";
	private static final String KEY_LOADER_SHARPNESS = "loader_sharpness";

	/**
	 * Column indexes into the Def_* tables; initPictureModeForPort reads only the first six, not
	 * INDEX_CT.
	 */
	private static final int INDEX_BACKLIGHT = 0;
	private static final int INDEX_INTENSITY = 1;
	private static final int INDEX_CONTRAST = 2;
	private static final int INDEX_SATURATION = 3;
	private static final int INDEX_HUE = 4;
	private static final int INDEX_SHARPNESS = 5;
	private static final int INDEX_CT = 6;

	/**
	 * RF port defaults: row i is applied to picture mode i by initPictureModeForPort, columns
	 * follow the INDEX_* constants; e.g. the MOVIE backlight 150 maps to UI backlight 150/255*100
	 * = 58.8, stored as 58.
	 */
	private final float[][] Def_rf = { 
		{255.0f, 0.0f,   1.0f, 0.91f, 0.0f,  0.0f, 2.0f},   /* DEFAULT */
		{255.0f, 0.00f,  1.0f, 1.00f, 0.0f,   1.0f, 2.0f},   /* USER */
		{210.0f, 4.00f,  1.02f, 0.92f, 00.0f,  -1.0f, 2.0f},  /* MONITOR */
		{150.0f, 7.00f,  0.92f, 0.75f, 0.0f,  -2.0f, 3.0f},   /* MOVIE */
		{210.0f, 4.00f, 1.02f, 0.92f, 0.0f,  -1.0f, 2.0f},  /* GAME */
		{255.0f, 0.00f,  1.00f, 1.00f, 0.0f,   1.0f, 1.0f},   /* PICTURE */
		{210.0f, -1.00f, 1.00f, 1.00f, 0.0f,  0.0f, 2.0f}  /* SPORTS */
	};
	/**
	 * AV port defaults; they differ from Def_rf only in the GAME row.
	 */
	private final float[][] Def_av = { 
		{255.0f, 0.0f,   1.0f, 0.91f, 0.0f,  0.0f, 2.0f},   /* DEFAULT */
		{255.0f, 0.00f,  1.0f, 1.00f, 0.0f,   1.0f, 2.0f},   /* USER */
		{210.0f, 4.00f,  1.02f, 0.92f, 00.0f,  -1.0f, 2.0f},  /* MONITOR */
		{150.0f, 7.00f,  0.92f, 0.75f, 0.0f,  -2.0f, 3.0f},   /* MOVIE */
		{210.0f, 1.00f, 1.02f, 1.01f, 0.0f,  0.0f, 2.0f},  /* GAME */
		{255.0f, 0.00f,  1.00f, 1.00f, 0.0f,   1.0f, 1.0f},   /* PICTURE */
		{210.0f, -1.00f, 1.00f, 1.00f, 0.0f,  0.0f, 2.0f}  /* SPORTS */
	};
	/**
	 * HDMI1 defaults; compared with Def_rf the DEFAULT row raises saturation from 0.91 to 0.95 and
	 * several rows use other sharpness values.
	 */
	private final float[][] Def_hdmi1 = { 
		{255.0f, 0.0f,   1.0f, 0.95f, 0.0f,  0.0f, 2.0f},   /* DEFAULT */
		{255.0f, 0.00f,  1.0f, 1.00f, 0.0f,   1.0f, 2.0f},   /* USER */
		{210.0f, 4.00f,  1.00f, 1.00f, 00.0f,  1.0f, 2.0f},  /* MONITOR */
		{150.0f, 7.00f,  0.92f, 0.80f, 0.0f,  0.0f, 3.0f},   /* MOVIE */
		{210.0f, 1.00f, 1.02f, 1.01f, 0.0f,  1.0f, 2.0f},  /* GAME */
		{255.0f, 0.00f,  1.00f, 1.00f, 0.0f,   1.0f, 1.0f},   /* PICTURE */
		{210.0f, -1.00f, 1.00f, 1.00f, 0.0f,  1.0f, 2.0f}  /* SPORTS */
	};
	/* HDMI2 has the same default values as HDMI1. */
	private final float[][] Def_hdmi2 = {
		{255.0f, 0.0f,  1.0f, 0.95f, 0.0f,  0.0f, 2.0f},	/* DEFAULT */
		{255.0f, 0.00f, 1.0f, 1.00f, 0.0f,	 1.0f,	2.0f},	/* USER */
		{210.0f, 4.00f, 1.00f, 1.00f, 00.0f,  1.0f,	  2.0f},/* MONITOR */
		{150.0f, 7.00f, 0.92f, 0.80f, 0.0f,  0.0f,	  3.0f},/* MOVIE */
		{210.0f, 1.00f, 1.02f, 1.01f, 0.0f,  1.0f,	  2.0f},/* GAME */
		{255.0f, 0.00f, 1.00f, 1.00f, 0.0f,	 1.0f, 1.0f},	/* PICTURE */
		{210.0f, -1.00f, 1.00f, 1.00f, 0.0f, 1.0f,	  2.0f} /* SPORTS */
	};
	/**
	 * VGA port defaults; initPictureModeForPort uses Def_rf for any port value that matches none
	 * of the five sources.
	 */
	private final float[][] Def_vga = { 
		{255.0f, 0.0f,   1.0f, 0.91f, 0.0f,  1.0f, 2.0f},   /* DEFAULT */
		{255.0f, 0.00f,  1.0f, 1.00f, 0.0f,   1.0f, 2.0f},   /* USER */
		{210.0f, 4.00f,  1.00f, 1.00f, 00.0f,  0.0f, 2.0f},  /* MONITOR */
		{150.0f, 7.00f,  0.92f, 0.80f, 0.0f,  1.0f, 3.0f},   /* MOVIE */
		{210.0f, 1.00f, 1.02f, 1.01f, 0.0f,  -1.0f, 2.0f},  /* GAME */
		{255.0f, 0.00f,  1.00f, 1.00f, 0.0f,   1.0f, 1.0f},   /* PICTURE */
		{210.0f, -1.00f, 1.00f, 1.00f, 0.0f,  0.0f, 2.0f}  /* SPORTS */
	};

	// picture mode, sound mode, color temperature
	private final int[][] SceneDef = { 
		{0, 0, 2},   /* DEFAULT */
		{1, 0, 2},   /* USER */
		{2, 0, 2},   /* MONITOR */
		{3, 1, 3},   /* MOVIE */
		{4, 0, 2},   /* GAME */
		{5, 0, 1},   /* PICTURE */
		{6, 0, 2}  /* SPORTS */
	};

	/**
	 * Set once in the constructor; mXMProp is the in-memory table for PROP_FILE and is written to
	 * disk only by the MSG_SAVE_PROP handler.
	 */
	private Context mContext = null;
	private XMProperty mXMProp = null;
	private TVSettingsNative mSettingsNative = null;

	/**
	 * Indexed by picture-mode number, slot i named getPictureName(i); its values are reloaded from
	 * the current port's Def_* table on every source change.
	 */
	private PictureMode[] mPicModes = null;
	private int mUIHue     = 0;
	private int mUISaturation	= 0;
	private int mUIIntensity	= 0;
	private int mUIConstant 	= 0;
	private int mUISharpness	= 0;
	private int mUIBacklight	= 0;

	/**
	 * Lookup tables indexed by mode number; SceneMode entries hold indexes into them, so each
	 * stored index must lie within the matching array for the doSet* and dump calls.
	 */
	private SoundMode[] mSndModes = null;
	private ColorTemp[] mClrTemps = null;
	private DUBIMode[] mDUBIModes = null;
	/**
	 * Last DUBI index applied by setDUBIMode, or loaded from the table in the constructor.
	 */
	private int mCurDUBIMode = 1;
	/**
	 * Selects the active scene, whose picture, sound and color-temperature indexes the getters
	 * report.
	 */
	private SceneMode[] mSceneModes = null;
	private int mCurSceneMode = 0;

	/**
	 * Codes carried by the 3D broadcast; only values strictly between UNKNOWN and MAX are
	 * accepted, and UNKNOWN also stands for nothing detected.
	 */
	private final int THREED_EVENT_UNKNOWN = 0;
	private final int THREED_EVENT_FRAMEPACKING = 1;
	private final int THREED_EVENT_TOP_AND_BOTTOM = 2;
	private final int THREED_EVENT_SIDE_BY_SIDE = 3;
	private final int THREED_EVENT_OFF = 4;
	private final int THREED_EVENT_MAX = 5;

	/**
	 * Off value for the requested mode and for the mpq.osd.3dmode string; m3DMode starts here, so
	 * the constructor's set3DMode(OFF) returns early when the property is empty or already off.
	 */
	private static final int VAL_3D_MODE_OFF = 1;

	private MstarManager mMstarMgr = null;

	/**
	 * Mode last handed to doSet3DMode; reapplied on screen-on and checked in set3DModeBinder to
	 * skip a redundant off.
	 */
	private int m3DMode = VAL_3D_MODE_OFF;

	/* 3D mode requested from TV settings manager */
	private int mReq3DMode = VAL_3D_MODE_OFF;

	/* true: 3D mode is set by playback in local, otherwise it's requested by TV settings manager */
	private boolean mReq3DLocal = false;
	/**
	 * Set by setPlayback3DModeBinder when local playback asks for automatic format selection;
	 * get3DMode reports THREED_MODE_ON while it is true.
	 */
	private boolean mLocalAuto3D = false;

	/**
	 * Latest detected format, from broadcasts, getAuto3DFormat or the table; doSet3DMode resets it
	 * to UNKNOWN after a successful set3Dmode.
	 */
	private int mMstar3DEvent = THREED_EVENT_UNKNOWN;
	/**
	 * Snapshot of mMstar3DEvent taken in each set3DModeBinder; the receiver compares new events
	 * with it to drop repeats.
	 */
	private int mGetMstar3DEvent = THREED_EVENT_UNKNOWN;
	/**
	 * MstarManager mode last accepted by set3Dmode; doSetSceneMode checks it before turning on
	 * game bypass.
	 */
	private int mMstar3DMode = MSTAR_3D_INVALID;

	/**
	 * True from the post of MSG_SET_3D_MODE until doSet3DMode ends; requests arriving meanwhile
	 * are parked in the mIgnored* fields and replayed once through MSG_SET_3D_MODE_IGNORED.
	 */
	private boolean mSet3DInProgress = false;
	private boolean mIgnoredLocalAuto3D = false;
	private int mIgnored3DMode = MSTAR_3D_INVALID;
	private boolean mProcessIgnored3DSetting = false;
	/**
	 * Cached switch states; mCABLOn and mThermalOn use -1 for not yet known, 0 for off and 1 for
	 * on.
	 */
	private boolean mSPDIFOn = false;
	private boolean mSPeakerOn = false;
	private int mCABLOn = -1;
	private int mThermalOn = -1;
	
	/**
	 * Boot video volume as a percentage, persisted as key_bootup_volume.
	 */
	private int mBootupVideoVolume = 0;
	/**
	 * Port whose settings are loaded; mPlayFullSource decides whether it follows
	 * MstarManager.getCurrentPort() or stays sourcetype_rf.
	 */
	private int mCurPort = 0;
	private boolean mPlayFullSource = false;

	
	/**
	 * Reusable buffer of '+' bytes that getLogIndent slices, grown to at least 32 bytes.
	 */
	private byte[] mIndentSpace = null;

	/**
	 * Binder of the last client that passed a token with a 3D request; its death turns 3D off
	 * through m3DModeMonitor.
	 */
	private IBinder mToken;

	private Mode3DSetterMonitor m3DModeMonitor = new Mode3DSetterMonitor();

	private class ColorTemp extends ModeBase
	{
		public ColorTemp(int mode, String name)
		{
			super(mode, name);
		}
	}

	private class DUBIMode extends ModeBase
	{
		public DUBIMode(int mode, String name)
		{
			super(mode, name);
		}
	}

	private class SoundMode extends ModeBase
	{
		public SoundMode(int mode, String name)
		{
			super(mode, name);
		}
	}

	/**
	 * Death recipient for mToken: when that client dies the link is dropped, mToken is cleared and
	 * 3D is forced off through the normal set3DMode path.
	 */
	class Mode3DSetterMonitor implements IBinder.DeathRecipient
	{
		Mode3DSetterMonitor()
		{
		}

		public void binderDied()
		{
			mToken.unlinkToDeath(this, 0);
			// Cleared so the next token given to check3DModeToken is linked fresh instead of being
			// compared with a dead binder.
			mToken = null;
			set3DMode(VAL_3D_MODE_OFF);
		}
	}

	/**
	 * Holds a mode's numeric index and name; every array here puts the mode with index i in slot
	 * i, which transformToUserSceneMode relies on when it reuses mode() as an index.
	 */
	private class ModeBase
	{
		private String mName = "Unknown";
		private int mMode = -1;

		public ModeBase(int mode, String name)
		{
			mMode = mode;
			mName = name;
		}

		/**
		 * Produces e.g. 'ModeName[3:movie]' after the indent.
		 */
		public String dump(String indent)
		{
			StringBuilder sb = new StringBuilder(indent);

			sb.append("ModeName[");
			sb.append(mMode);
			sb.append(":");
			sb.append(mName);
			sb.append("]");

			return new String(sb);
		}

		public int mode()
		{
			return mMode;    
		}

		public String name()
		{
			return mName;    
		}
	}

	/**
	 * Picture mode keeping raw hardware values and their UI equivalents together: changeValues
	 * sets raw and derives UI, the setUI* methods set UI and derive raw, and copyFrom copies both
	 * sides.
	 */
	private class PictureMode extends ModeBase
	{
		/**
		 * Port whose defaults were last loaded into this mode by initPictureModeForPort; copyFrom
		 * leaves it unchanged.
		 */
		public int mPort = -1;

		private float mHue = 0.0f;
		private float mSaturation = 0.0f;
		private float mIntensity = 0.0f;
		private float mContrast = 0.0f;
		private float mSharpness = 0.0f;
		private float mBacklight = 0.0f;

		private int mUIHue = 0;
		private int mUISaturation = 0;
		private int mUIIntensity = 0;
		private int mUIContrast = 0;
		private int mUISharpness = 0;
		private int mUIBacklight = 0;

		public PictureMode(int mode, String name)
		{
			super(mode, name);
		}

		public PictureMode(int mode, String name, float hue, float saturation, float intensity, float contrast, float sharpness, float backlight)
		{
			super(mode, name);
			changeValues(hue, saturation, intensity, contrast, sharpness, backlight);
		}

		public int UIBacklight()
		{
			return mUIBacklight;
		}

		public int UIContrast()
		{
			return mUIContrast;
		}

		public int UIHue()
		{
			return mUIHue;
		}

		public int UIIntensity()
		{
			return mUIIntensity;
		}

		public int UISaturation()
		{
			return mUISaturation;
		}

		public int UISharpness()
		{
			return mUISharpness;
		}

		public float backlight()
		{
			return mBacklight;
		}

		/* set raw values and derive the UI (0..100) values from them */
		public void changeValues(float hue, float saturation, float intensity, float contrast, float sharpness, float backlight)
		{
			mHue = hue;
			mSaturation = saturation;
			mIntensity = intensity;
			mContrast = contrast;
			mSharpness = sharpness;
			mBacklight = backlight;

			// UI values are truncated toward zero: saturation 0.91 gives 0.91/2*100 = 45.5, stored
			// as 45, and contrast 1.0 gives (1.0-0.4)/0.9*100 = 66.67, stored as 66; a raw value
			// below its minimum gives UI 0.
			mUIHue = (int) mapValue(hue, MIN_HUE, MAX_HUE, 0, MAX_FROM_UI);
			mUISaturation = (int) mapValue(saturation, MIN_SATURATION, MAX_SATURATION, 0, MAX_FROM_UI);
			mUIIntensity = (int) mapValue(intensity, MIN_INTENSITY, MAX_INTENSITY, 0, MAX_FROM_UI);
			mUIContrast = (int) mapValue(contrast, MIN_CONTRAST, MAX_CONTRAST, 0, MAX_FROM_UI);
			mUISharpness = (int) mapValue(sharpness, MIN_SHARPNESS, MAX_SHARPNESS, 0, MAX_FROM_UI);
			mUIBacklight = (int) mapValue(backlight, MIN_BACKLIGHT, MAX_BACKLIGHT, 0, MAX_FROM_UI);
		}

		public float contrast()
		{
			return mContrast;
		}

		/**
		 * Copies every raw and UI value but not the index, name or mPort, so the target keeps its
		 * identity.
		 */
		public void copyFrom(PictureMode mode)
		{
			mHue = mode.mHue;
			mSaturation = mode.mSaturation;
			mIntensity = mode.mIntensity;
			mContrast = mode.mContrast;
			mSharpness = mode.mSharpness;
			mBacklight = mode.mBacklight;

			mUIHue = mode.mUIHue;
			mUISaturation = mode.mUISaturation;
			mUIIntensity = mode.mUIIntensity;
			mUIContrast = mode.mUIContrast;
			mUISharpness = mode.mUISharpness;
			mUIBacklight = mode.mUIBacklight;
		}

		@Override
		public String dump(String indent)
		{
			return indent + super.dump("")
				+ " mHue[" + mHue + "]"
				+ " mSaturation[" + mSaturation + "]"
				+ " mIntensity[" + mIntensity + "]"
				+ " mContrast[" + mContrast + "]"
				+ " mSharpness[" + mSharpness + "]"
				+ " mBacklight[" + mBacklight + "]"
				+ " mUIHue[" + mUIHue + "]"
				+ " mUISaturation[" + mUISaturation + "]"
				+ " mUIIntensity[" + mUIIntensity + "]"
				+ " mUIContrast[" + mUIContrast + "]"
				+ " mUISharpness[" + mUISharpness + "]"
				+ " mUIBacklight[" + mUIBacklight + "]";
		}

		public float hue()
		{
			return mHue;
		}

		public float intensity()
		{
			return mIntensity;
		}

		public float saturation()
		{
			return mSaturation;
		}

		public void setUIBacklight(int backlight)
		{
			mUIBacklight = backlight;
			// The UI value is stored as given with no range check; e.g. 80 gives raw 80/100*255 =
			// 204, while -10 clamps raw to 0 yet keeps -10 as the UI value.
			mBacklight = mapValue(backlight, 0, MAX_FROM_UI, MIN_BACKLIGHT, MAX_BACKLIGHT);
		}

		public void setUIContrast(int contrast)
		{
			mUIContrast = contrast;
			// E.g. UI contrast 50 gives 0.5*0.9+0.4 = 0.85.
			mContrast = mapValue(contrast, 0, MAX_FROM_UI, MIN_CONTRAST, MAX_CONTRAST);
		}

		public void setUIHue(int hue)
		{
			mUIHue = hue;
			// E.g. UI hue 0 gives -90, 50 gives 0 and 100 gives 90.
			mHue = mapValue(hue, 0, MAX_FROM_UI, MIN_HUE, MAX_HUE);
		}

		public void setUIIntensity(int intensity)
		{
			mUIIntensity = intensity;
			mIntensity = mapValue(intensity, 0, MAX_FROM_UI, MIN_INTENSITY, MAX_INTENSITY);
		}

		public void setUISaturation(int saturation)
		{
			mUISaturation = saturation;
			mSaturation = mapValue(saturation, 0, MAX_FROM_UI, MIN_SATURATION, MAX_SATURATION);
		}

		public void setUISharpness(int sharpness)
		{
			mUISharpness = sharpness;
			// E.g. UI sharpness 50 gives 0.0 and 100 gives 7.0.
			mSharpness = mapValue(sharpness, 0, MAX_FROM_UI, MIN_SHARPNESS, MAX_SHARPNESS);
		}

		public float sharpness()
		{
			return mSharpness;
		}
	}

	/**
	 * Scene that bundles a picture-mode, a sound-mode and a color-temperature index; the
	 * two-argument constructor leaves all three at 0 until changeValues runs.
	 */
	private class SceneMode extends ModeBase
	{
		private int mPictureMode;
		private int mSoundMode;
		private int mColorTemp;

		public SceneMode(int mode, String name)
		{
			super(mode, name);
		}

		public SceneMode(int mode, String name, int pictureMode, int soundMode, int colorTemp)
		{
			super(mode, name);
			mPictureMode = pictureMode;
			mSoundMode = soundMode;
			mColorTemp = colorTemp;
		}

		public void changeValues(int pictureMode, int soundMode, int colorTemp)
		{
			mPictureMode = pictureMode;
			mSoundMode = soundMode;
			mColorTemp = colorTemp;
		}

		public int colorTemp()
		{
			return mColorTemp;
		}

		@Override
		public String dump(String indent)
		{
			// Resolves its indexes in mPicModes, mSndModes and mClrTemps, so it works only once
			// all three arrays are filled.
			return "Scene mode: " + super.dump("") + "\n"
				+ indent + "  Picture mode: " + mPicModes[mPictureMode].dump("") + "\n"
				+ indent + "    Sound mode: " + mSndModes[mSoundMode].dump("") + "\n"
				+ indent + "    Color temp: " + mClrTemps[mColorTemp].dump("") + "\n";
		}

		public int pictureMode()
		{
			return mPictureMode;
		}

		public void setColorTemp(int colorTemp)
		{
			mColorTemp = colorTemp;
		}

		public void setPictureMode(int pictureMode)
		{
			mPictureMode = pictureMode;
		}

		public void setSoundMode(int soundMode)
		{
			mSoundMode = soundMode;
		}

		public int soundMode()
		{
			return mSoundMode;
		}
	}

	private float mapValue(float val, float inMax, float outMax)
	{
		return ((val / inMax) * outMax);
	}

	/**
	 * Linear map from [inMin,inMax] to [outMin,outMax] clamped only at the bottom: hue 45 maps to
	 * (45+90)/180*100 = 75, while an input above inMax yields more than outMax.
	 */
	private float mapValue(float val, float inMin, float inMax, float outMin, float outMax)
	{
		float value =  ((val - inMin) / (inMax - inMin)) * (outMax - outMin) + outMin;
		return value < outMin ? outMin : value;
	}

	/**
	 * Prefix that keeps per-port keys such as scene_mode_val apart; a port matching none of the
	 * five sources yields an empty prefix, i.e. the bare key.
	 */
	private final String getPortPrefix(int port)
	{
		String prefix = "";
	
		if(MstarManager.sourcetype_rf == port )
			prefix = "rf_";
		else if(MstarManager.sourcetype_av == port)
			prefix = "av_";
		else if(MstarManager.sourcetype_hdmi1 == port)
			prefix = "hdmi1__";
		else if(MstarManager.sourcetype_hdmi2 == port)
			prefix = "hdmi2_";
		else if(MstarManager.sourcetype_vga == port)
			prefix = "vga_";

		return prefix;
	}
	
	/**
	 * Maps a picture-mode index to its name key; an index outside the listed constants yields an
	 * empty string.
	 */
	private final String getPictureName(int index)
	{
		String name = "";

		switch (index) {
		case Constant.PIC_MODE_DEFAULT:
			name = KEY_PIC_MODE_DEFAULT;
		  break;
		case Constant.PIC_MODE_USER:
			name = KEY_PIC_MODE_USER;
		  break;
		case Constant.PIC_MODE_MONITOR:
			name = KEY_PIC_MODE_MONITOR;
		  break;
		case Constant.PIC_MODE_MOVIE:
			name = KEY_PIC_MODE_MOVIE;
		  break;
		case Constant.PIC_MODE_GAME:
			name = KEY_PIC_MODE_GAME;
		  break;
		case Constant.PIC_MODE_PICTURE:
			name = KEY_PIC_MODE_PICTURE;
		  break;
		case Constant.PIC_MODE_SPORTS:
			name = KEY_PIC_MODE_SPORTS;
		  break;
		}

		return name;
	};
	
	private final String getSceneName(int index)
	{
		String name = "";

		switch (index) {
		case Constant.SCENE_MODE_DEFAULT:
			name = KEY_SCENE_MODE_DEFAULT;
		  break;
		case Constant.SCENE_MODE_USER:
			name = KEY_SCENE_MODE_USER;
		  break;
		case Constant.SCENE_MODE_MONITOR:
			name = KEY_SCENE_MODE_MONITOR;
		  break;
		case Constant.SCENE_MODE_MOVIE:
			name = KEY_SCENE_MODE_MOVIE;
		  break;
		case Constant.SCENE_MODE_GAME:
			name = KEY_SCENE_MODE_GAME;
		  break;
		case Constant.SCENE_MODE_PICTURE:
			name = KEY_SCENE_MODE_PICTURE;
		  break;
		case Constant.SCENE_MODE_SPORTS:
			name = KEY_SCENE_MODE_SPORTS;
		  break;
		}

		return name;
	};
	

	/**
	 * Names for logging only; UNKNOWN and any out-of-range code both print UNKNOWN.
	 */
	private String getMstar3DEventName(int event)
	{
		String name = "UNKNOWN";

		switch (event) {
		case THREED_EVENT_FRAMEPACKING:
			name = "FRAMEPACKING";
			break;
		case THREED_EVENT_TOP_AND_BOTTOM:
			name = "TOP-AND-BOTTOM";
			break;
		case THREED_EVENT_SIDE_BY_SIDE:
			name = "SIDE-BY-SIDE";
			break;
		case THREED_EVENT_OFF:
			name = "3D OFF";
			break;
		}

		return name;
	}

	private String getMstar3DModeName(int mode)
	{
		String name = "UNKNOWN";

		if (mode == MSTAR_3D_OFF)
			name = "OFF";
		else if (mode == MSTAR_3D_FRAMEPACKING_TO_TOPBOTTOM_ON)
			name = "FRAMEPACKING_TO_TOPBOTTOM_ON";
		else if (mode == MSTAR_3D_FRAMEPACKING_TO_TOPBOTTOM_OFF)
			name = "FRAMEPACKING_TO_TOPBOTTOM_OFF";
		else if (mode == MSTAR_3D_SIDE_BY_SIDE)
			name = "SIDE_BY_SIDE";
		else if (mode == MSTAR_3D_TOP_AND_BOTTOM)
			name = "TOP_AND_BOTTOM";

		return name;
	}

	private String getMPQ3DModeName(int mode)
	{
		return Constant.get3DModeName(mode);
	}

	/**
	 * Registered without a Handler, so it runs on the application main thread; it reads and writes
	 * the same 3D, port and CABL fields as mHndlr and the binder calls.
	 */
	private BroadcastReceiver m3DModeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			ALOGV(TAG, "received action[" + action + "]");

			if(action.equals(THREED_EVENT))
			{
				int threeDEvent = intent.getIntExtra("event", THREED_EVENT_UNKNOWN);
	
				ALOGV(TAG, "m3DModeReceiver::onReceive: src[" + threeDEvent + "(" + getMstar3DEventName(threeDEvent) + ")]");
	
				// Valid events are 1..4; anything else, including a missing extra that defaults to
				// UNKNOWN, forces 3D off and is recorded as UNKNOWN.
				if (threeDEvent <= THREED_EVENT_UNKNOWN || threeDEvent >= THREED_EVENT_MAX)
				{
					ALOGE(TAG, "m3DModeReceiver::onReceive: unknown 3D src[" + threeDEvent + "(" + getMstar3DEventName(threeDEvent) + ")], set 3D off");
		
					set3DMode(VAL_3D_MODE_OFF);
					threeDEvent = THREED_EVENT_UNKNOWN;
				}
	
				mMstar3DEvent = threeDEvent;
	
				// An event equal to the one captured at the last set3DModeBinder returns here,
				// before the re-apply and before it is persisted.
				if(mGetMstar3DEvent == mMstar3DEvent)
				{
					ALOGE(TAG, "Report 3D EVENT SAME");
					return;
				}
	
				ALOGV(TAG, "m3DModeReceiver::onReceive: mMstar3DEvent[" + mMstar3DEvent + "(" + getMstar3DEventName(mMstar3DEvent) + ")], m3DMode[" + m3DMode + "(" + Constant.get3DModeName(m3DMode) + ")], mReq3DMode[" + mReq3DMode + "(" + Constant.get3DModeName(mReq3DMode) + ")]");
		
				// Only a standing request for automatic 3D (THREED_MODE_ON) reacts to a new
				// format; set3DMode then turns mMstar3DEvent into a concrete MstarManager mode.
				if (threeDEvent != THREED_EVENT_UNKNOWN && mReq3DMode == Constant.THREED_MODE_ON)
				{
					ALOGV(TAG, "m3DModeReceiver::onReceive: call set3DMode(THREED_MODE_ON)");
					set3DMode(Constant.THREED_MODE_ON);
				}
	
				// Persisted so the constructor can restore the last detected format on the next
				// start.
				mXMProp.setInt(KEY_PROP_3D_EVENT, threeDEvent);
				saveProp();
			}
			else if (action.equals(TIMINGCHANGE_EVENT)) {
				// get sourcetype to indicate which source is changed
				int sourcetype = intent.getIntExtra("sourcetype", MstarManager.sourcetype_rf);
				int framerate = intent.getIntExtra("framerate", 0);

				ALOGV(TAG,"receive TIMINGCHANGE_EVENT sourcetype=" + sourcetype + "--framerate="+framerate);
 
				// Only timing changes on the followed port count: the current port in full-source
				// mode, otherwise the RF source.
				if (sourcetype == (mPlayFullSource?mMstarMgr.getCurrentPort():MstarManager.sourcetype_rf)) {
					if(mCurPort != sourcetype) {
						ALOGE(TAG, "source change,let's set PQ and AQ");
						// Debounced: changes within 500 ms collapse into one MSG_SOURCE_CHANGE,
						// which reloads the port defaults and its scene mode.
						mHndlr.removeMessages(MSG_SOURCE_CHANGE);
						mHndlr.sendEmptyMessageDelayed (MSG_SOURCE_CHANGE, 500);
					}
				}
			}
			else if (action.equals("com.xiaomi.tv.cabl")) {
				// Toggles the cache: unknown (-1) or off becomes on, on becomes off; the handler
				// then pushes the new state to the daemon.
				if(mCABLOn != 1)
					mCABLOn = 1;
				else
					mCABLOn = 0;
				ALOGE(TAG, "set cabl to "+mCABLOn);
				mHndlr.sendEmptyMessage(MSG_SET_CABL_MODE);
			}
			else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				ALOGV(TAG, "received intent[" + Intent.ACTION_SCREEN_ON + "], reset 3D mode");
				// Reapplies the last mode, passing through all of set3DModeBinder's checks again.
				set3DMode(m3DMode);
			}
			
		}
	};

	/**
	 * Property values for detected side-by-side, top-and-bottom and frame-packing formats, also
	 * returned by getMStarAutoDetect3DMode.
	 */
	private int m3DMode_SBS = 2;
	private int m3DMode_TopBottom = 3;
	private int m3DMode_framepacking = 4;

	/**
	 * Runs on mHndlr after set3DModeBinder muted the output: picks an MstarManager mode and a
	 * property value, applies both, adjusts game bypass, waits, unmutes and replays a parked
	 * request; it clears mSet3DInProgress at the end whether or not anything was applied.
	 */
	private void doSet3DMode(int threeDMode)
	{
		boolean reqLocal = mReq3DLocal;
		int mstar3DMode = MSTAR_3D_INVALID;
		int mpq3DMode = MPQ_VIDEO_3D_FORMAT_INVALID;
		// Captured before m3DMode is overwritten, because the side-by-side check below needs the
		// mode being left.
		int prevMode = this.m3DMode;

		ALOGV(TAG, "doSet3DMode: reqLocal[" + reqLocal + "], mLocalAuto3D[" + mLocalAuto3D + "], mode[" + threeDMode + "(" + Constant.get3DModeName(threeDMode) + ")], mMstar3DEvent[" + mMstar3DEvent + "(" + getMstar3DEventName(mMstar3DEvent) + ")]");

		this.m3DMode = threeDMode;

		switch (threeDMode)
		{
			case Constant.THREED_MODE_ON:
				if (reqLocal)
				{
					// m3DMode was assigned threeDMode just above, so this branch turns on
					// mLocalAuto3D alone: a non-auto local ON closes 3D, while an auto local ON
					// leaves both outputs invalid and touches neither MstarManager nor the
					// property.
					if (!mLocalAuto3D && this.m3DMode == Constant.THREED_MODE_ON)
					{
						mstar3DMode = MSTAR_3D_OFF;
						mpq3DMode = VAL_3D_MODE_OFF;
						break;
					}
					else
					{
						mstar3DMode = MSTAR_3D_INVALID;
						mpq3DMode = MPQ_VIDEO_3D_FORMAT_INVALID;
					}
				}
				else
				{
					// A detection-driven ON with no known format closes 3D instead of picking a
					// layout.
					if (mMstar3DEvent == THREED_EVENT_UNKNOWN)
					{
						ALOGE(TAG, "doSet3DMode: UNKNOWN 3D mode[" + mMstar3DEvent + "from MStar auto detection, close 3D mode");

						mstar3DMode = MSTAR_3D_OFF;
						mpq3DMode = VAL_3D_MODE_OFF;
					}
					else
					{
						// Maps the detected event to an MstarManager mode and a property value;
						// e.g. SIDE_BY_SIDE gives MSTAR_3D_SIDE_BY_SIDE and 2.
						switch (mMstar3DEvent)
						{
							case THREED_EVENT_FRAMEPACKING:
								ALOGV(TAG, "doSet3DMode: mstar auto detect 3D mode FRAMEPACKING");

								mstar3DMode = MSTAR_3D_FRAMEPACKING_TO_TOPBOTTOM_ON;
								mpq3DMode = m3DMode_framepacking;
								break;
							case THREED_EVENT_SIDE_BY_SIDE:
								ALOGV(TAG, "doSet3DMode: mstar auto detect 3D mode SIDE-BY-SIDE");

								mstar3DMode = MSTAR_3D_SIDE_BY_SIDE;
								mpq3DMode = m3DMode_SBS;
								break;
							case THREED_EVENT_TOP_AND_BOTTOM:
								ALOGV(TAG, "doSet3DMode: mstar auto detect 3D mode TOP-AND-BOTTOM");

								mstar3DMode = MSTAR_3D_TOP_AND_BOTTOM;
								mpq3DMode = m3DMode_TopBottom;
								break;
							case THREED_EVENT_OFF:
								ALOGV(TAG, "doSet3DMode: mstar auto detect 3D mode OFF");

								mstar3DMode = MSTAR_3D_OFF;
								mpq3DMode = VAL_3D_MODE_OFF;
								break;
							default:
								ALOGE(TAG, "doSet3DMode: unrecognized 3D mode[" + mMstar3DEvent + "(" + getMstar3DEventName(mMstar3DEvent) + ")] from MStar auto detection, close 3D mode");

								mstar3DMode = MSTAR_3D_OFF;
								mpq3DMode = VAL_3D_MODE_OFF;
						}
					}
				}

				break;
			// Explicit modes pass threeDMode straight through as the property value.
			case Constant.THREED_MODE_OFF:
				mstar3DMode = MSTAR_3D_OFF;
				mpq3DMode = threeDMode;
				break;
			case Constant.THREED_MODE_SIDE_BY_SIDE:
				mstar3DMode = MSTAR_3D_SIDE_BY_SIDE;
				mpq3DMode = threeDMode;
				break;
			case Constant.THREED_MODE_TOP_AND_BOTTOM:
				mstar3DMode = MSTAR_3D_TOP_AND_BOTTOM;
				mpq3DMode = threeDMode;
				break;
			case Constant.THREED_MODE_FRAMEPACKING:
				mstar3DMode = MSTAR_3D_FRAMEPACKING_TO_TOPBOTTOM_ON;
				mpq3DMode = threeDMode;
				break;
			// Both outputs stay invalid, so only the game-bypass check, the wait and the unmute
			// below run.
			default:
				ALOGE(TAG, "doSet3DMode: Invalid 3D mode[" + threeDMode + "]");
				break;
		}
		
		int sleepTime = 500;

		if (mstar3DMode >= 0)
		{
			ALOGV(TAG, "doSet3DMode: mode[" + threeDMode + "], mstar3DMode[" + mstar3DMode + "(" + getMstar3DModeName(mstar3DMode) + ")]");

			// A failed call leaves mMstar3DMode and mMstar3DEvent as they were; on success the
			// event is reset to UNKNOWN.
			if (mMstarMgr.set3Dmode(mstar3DMode))
			{
				mMstar3DMode = mstar3DMode;
				mMstar3DEvent = THREED_EVENT_UNKNOWN;
			}
			else
			{
				ALOGE(TAG, "doSet3DMode: MstarManager::set3Dmode(" + mstar3DMode + "(" + getMstar3DModeName(mstar3DMode) + ")) failed!");
			}
		}

		if (mpq3DMode != MPQ_VIDEO_3D_FORMAT_INVALID)
		{
			ALOGV(TAG, "doSet3DMode: mode[" + threeDMode + "], mpq3DMode[" + mpq3DMode + "(" + getMPQ3DModeName(mpq3DMode) + ")]");

			// Going from side-by-side (2) to top-and-bottom (3) or frame packing (4) writes the
			// off value first, waits 100 ms and lengthens the final wait from 500 to 2500 ms.
			if(prevMode == m3DMode_SBS)
			{				
				if( mpq3DMode == m3DMode_framepacking || mpq3DMode == m3DMode_TopBottom )
				{	
					ALOGV(TAG, "doSet3DMode: prev 3D mode is side-by-side, close 3D mode first");					
					SystemProperties.set(MPQ_3DMODE_PROP, String.valueOf(VAL_3D_MODE_OFF));			
					SystemClock.sleep(100);				
					sleepTime = 500 + 2000;
				}
			}

			ALOGV(TAG, "doSet3DMode: set prop [" + MPQ_3DMODE_PROP + "] to [" + mpq3DMode + "(" + getMPQ3DModeName(mpq3DMode) + ")]");
			// Off is written as an empty string followed by an extra 500 ms wait; the readers in
			// this class treat the empty string and the off value alike.
			if(mpq3DMode != VAL_3D_MODE_OFF)
			SystemProperties.set(MPQ_3DMODE_PROP, String.valueOf(mpq3DMode));
			else {
				SystemProperties.set(MPQ_3DMODE_PROP, "");
				SystemClock.sleep(500);
			}
		}

		// Only in the GAME scene: any valid non-off value on either side needs bypass 0, otherwise
		// bypass 6 is restored, the same values doSetSceneMode uses.
		if( mCurSceneMode == Constant.SCENE_MODE_GAME) {
			if( (mpq3DMode >=0 && mpq3DMode != VAL_3D_MODE_OFF) || (mstar3DMode >= 0 && mstar3DMode != MSTAR_3D_OFF) ) {
				ALOGE(TAG, "doSet3DMode: Set RGB by pass off");
				mMstarMgr.setFRCRGBBypass(0);
			}
			else {
				ALOGE(TAG, "doSet3DMode: Set RGB by pass on");
				mMstarMgr.setFRCRGBBypass(6);
			}
		}

		// Blocks the handler thread, so queued saves and source changes wait until the switch
		// settles; setFRCMute(2) then lifts the setFRCMute(1) issued in set3DModeBinder.
		SystemClock.sleep(sleepTime);
		
		ALOGV(TAG,"doSet3DMode: setFRCMute off");
		mMstarMgr.setFRCMute(2);
				
		// Cleared before the replay is queued, so the replayed request is not parked again.
		mSet3DInProgress = false;

		if(mProcessIgnored3DSetting)
		{
			mHndlr.removeMessages(MSG_SET_3D_MODE_IGNORED);
			// The replay is a separate message 1 ms later, run after this call has fully returned.
			mHndlr.sendEmptyMessageDelayed(MSG_SET_3D_MODE_IGNORED, 1);
			mProcessIgnored3DSetting = false;
		}
	}

	/**
	 * Stores the raw value first, so the loader key changes even when the display update fails;
	 * returns false only when no display manager is found or the call throws RemoteException.
	 */
	private boolean doSetBacklight(float backlight)
	{
		boolean bRet = false;
		IDisplayManager power = IDisplayManager.Stub.asInterface(ServiceManager.getService(Context.DISPLAY_SERVICE));

		ALOGV(TAG, "doSetBacklight: backlight[" + backlight + "]");

		// Save backlight value in property table
		mXMProp.setFloat(KEY_LOADER_BACKLIGHT, backlight);
		saveProp();

		if (power == null)
		{
			ALOGE(TAG, "WisSetPicBacklight: NULL DisplayManager");
		}
		else
		{
			try
			{
				// Brightness goes to the display as a fraction of MAX_BACKLIGHT, e.g. 210 becomes
				// about 0.82, while the system setting receives the integer 210.
				power.setBrightness(android.view.Display.DEFAULT_DISPLAY, backlight / MAX_BACKLIGHT);
				Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int) backlight);

				bRet = true;
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}

		return bRet;
	}

	/**
	 * Always returns true without checking the native call; colorTemp must be a valid slot of
	 * mClrTemps.
	 */
	private boolean doSetColorTemp(int colorTemp)
	{
		boolean bRet = true;

		ALOGV(TAG, "-------------- doSetColorTemp ---------------");
		ALOGV(TAG, mSceneModes[mCurSceneMode].dump(getLogIndent()));

		mSettingsNative.setColorTemp(colorTemp, mClrTemps[colorTemp].name());

		// Save color temp value in property table
		mXMProp.setInt(KEY_LOADER_CLRTMP, colorTemp);
		saveProp();

		return bRet;
	}

	/**
	 * Always returns true; mode must be a valid slot of mDUBIModes, and nothing is persisted here.
	 */
	private boolean doSetDUBIMode(int mode)
	{
		boolean bRet = true;

		ALOGV(TAG, "--------------- doSetDUBIMode ------------------");
		ALOGV(TAG, "val[" + mode + "], name[" + mDUBIModes[mode].name() + "]");
		ALOGV(TAG, "-------------------------------------------------");

		mSettingsNative.setDUBIMode(mode, mDUBIModes[mode].name());

		return bRet;
	}
	
	/**
	 * Pushes hue, saturation, intensity and contrast to the native layer, then re-sends the color
	 * temperature and records all four as last-applied loader values; always returns true.
	 */
	private boolean doSetHSIC(float h, float s, float i, float c)
	{
		boolean bRet = true;

		ALOGV(TAG, "-------------- doSetHSIC ---------------");
		ALOGV(TAG, mSceneModes[mCurSceneMode].dump(getLogIndent()));
		ALOGV(TAG, "-------------");
		ALOGV(TAG, "doSetHSIC: mode[" + mSceneModes[mCurSceneMode].pictureMode() + ":" + mPicModes[mSceneModes[mCurSceneMode].pictureMode()].name() + "]");
		ALOGV(TAG, "doSetHSIC:  h[" + h + "],  s[" + s + "],  i[" + i + "],  c[" + c + "]");

		ALOGV(TAG, "doSetHSIC: Set OSD HSIC");

		// h - hue
		// s - saturation
		// i - intensity
		// c - contrast

		ALOGV(TAG, "doSetHSIC: Set video module HSIC");

		mSettingsNative.setHSIC(h, s, i, c);

		// The color temperature comes from the current scene, not from an argument, and is re-sent
		// after every HSIC change.
		int colorTemp = mSceneModes[mCurSceneMode].colorTemp();
		mSettingsNative.setColorTemp(colorTemp, mClrTemps[colorTemp].name());

		// Save HSIC value in property table
		mXMProp.setFloat(KEY_LOADER_HUE, h);
		mXMProp.setFloat(KEY_LOADER_SATURATION, s);
		mXMProp.setFloat(KEY_LOADER_INTENSITY, i);
		mXMProp.setFloat(KEY_LOADER_CONTRAST, c);
		saveProp();

		return bRet;
	}

	/**
	 * Applies HSIC, then sharpness, then backlight for the given picture mode, stopping at the
	 * first failure; of the three only doSetBacklight can return false.
	 */
	private boolean doSetPictureMode(int mode)
	{
		boolean result = false;

		ALOGV(TAG, "doSetPictureMode: mode[" + mode + ", " + mPicModes[mode].name() + "]");

		if (!doSetHSIC(mPicModes[mode].hue(), mPicModes[mode].saturation(), mPicModes[mode].intensity(), mPicModes[mode].contrast()))
		{
			ALOGE(TAG, "doSetPictureMode: doSetHSIC failed!");
		}
		else if (!doSetSharpness(mPicModes[mode].sharpness()))
		{
			ALOGE(TAG, "doSetPictureMode: doSetSharpness failed!");
		}
		else if (!doSetBacklight(mPicModes[mode].backlight()))
		{
			ALOGE(TAG, "doSetPictureMode: doSetBacklight failed!");
		}
		else
			result = true;
		
		return result;
	}

	/**
	 * Always returns true; the value is stored as the last-applied loader sharpness after the
	 * native call.
	 */
	private boolean doSetSharpness(float sharpness)
	{
		boolean bRet = true;

		ALOGV(TAG, "doSetSharpness: s[" + sharpness + "]");

		mSettingsNative.setSharpness(sharpness);

		// Save sharpness value in property table
		mXMProp.setFloat(KEY_LOADER_SHARPNESS, sharpness);
		saveProp();

		return bRet;
	}

	/**
	 * Always returns true; the sound mode is not written to the table here, the callers do that.
	 */
	private boolean doSetSoundMode(int mode)
	{
		boolean bRet = true;

		ALOGV(TAG, "-------------- doSetSoundMode ---------------");
		ALOGV(TAG, mSceneModes[mCurSceneMode].dump(getLogIndent()));

		mSettingsNative.setSoundMode(mode, mSndModes[mode].name());

		return bRet;
	}

	/**
	 * Counts consecutive stack frames of this same class above this method, skipping ALOG*
	 * wrappers, and returns two '+' per frame beyond the first; e.g. constructor -> doSetSceneMode
	 * -> ALOGV counts doSetSceneMode and the constructor, 2 minus 1 gives '++'. Frames of the
	 * inner handler or receiver classes carry another class name and end the count.
	 */
	private String getLogIndent()
	{
		// The exception is only used to capture the stack; ste[0] is this method, so its class
		// name is the one matched.
		final StackTraceElement[] ste = new Exception().getStackTrace();
		String className = ste[0].getClassName();

		int idtCount = 0;

		for (int c = 1; c < ste.length; c++)
		{
			if (ste[c].getClassName().equals(className))
			{
				if (!ste[c].getMethodName().startsWith("ALOG"))
					++idtCount;
			}
			else
				break;
		}

		String indentLog = "";
		// One level is dropped so that a method called from outside the class gets no prefix.
		idtCount--;

		if (idtCount > 0)
		{
			int size = idtCount * 2;

			if (SHOW_VERBOSE)
			{
				// Reallocated only when a deeper level needs more than the current buffer; the
				// bytes are filled once and sliced.
				if (mIndentSpace == null || mIndentSpace.length < size)
				{
					int allocSize = size;

					if (allocSize < 32) //allocate more space to avoid reallocation
						allocSize = 32;

					mIndentSpace = new byte[allocSize];

					for (int c = 0; c < allocSize; c++)
						mIndentSpace[c] = '+';
				}

				indentLog = new String(mIndentSpace, 0, size);
			}
		}

		return indentLog;
	}

	/**
	 * Stores scene index 0 under each of the five port prefixes; its only caller runs it after the
	 * table was wiped for a version mismatch.
	 */
	private void initModeSettingForPort(XMProperty inst)
	{
		if (inst != null)
		{
			// Set default scene mode for all port, 0 = DEFAULT SCENE MODE
			inst.setInt(getPortPrefix(MstarManager.sourcetype_rf) + KEY_SCENE_MODE_VAL, 0);
			inst.setInt(getPortPrefix(MstarManager.sourcetype_av) + KEY_SCENE_MODE_VAL, 0);

			inst.setInt(getPortPrefix(MstarManager.sourcetype_hdmi1) + KEY_SCENE_MODE_VAL, 0);
			inst.setInt(getPortPrefix(MstarManager.sourcetype_hdmi2) + KEY_SCENE_MODE_VAL, 0);

			inst.setInt(getPortPrefix(MstarManager.sourcetype_vga) + KEY_SCENE_MODE_VAL, 0);
		}
	}
			
	/**
	 * Rebuilds every picture mode from the port's default table, then overrides the USER mode with
	 * the saved user keys, using hue 0, saturation 1, intensity 0, contrast 1, sharpness 1 and
	 * backlight 255 for missing keys; other modes take their values from the table alone, so edits
	 * to them are lost on the next reload.
	 */
	private void initPictureModeForPort(int port) 
	{
		// Falls back to the RF table for a port that matches none of the five sources.
		float [][] Def = Def_rf;

		if(MstarManager.sourcetype_rf == port )
			Def = Def_rf;
		else if(MstarManager.sourcetype_av == port)
			Def = Def_av;
		else if(MstarManager.sourcetype_hdmi1 == port)
			Def = Def_hdmi1;
		else if(MstarManager.sourcetype_hdmi2 == port)
			Def = Def_hdmi2;
		else if(MstarManager.sourcetype_vga == port)
			Def = Def_vga;

		// Each Def_* table needs at least PIC_MODES_MAX rows, row i feeding picture mode i.
		for(int i=0; i<Constant.PIC_MODES_MAX; ++i) {
			mPicModes[i].mPort = port;
			mPicModes[i].changeValues(Def[i][INDEX_HUE], Def[i][INDEX_SATURATION],
										Def[i][INDEX_INTENSITY], Def[i][INDEX_CONTRAST],
										Def[i][INDEX_SHARPNESS], Def[i][INDEX_BACKLIGHT]);
		}

		// USER
		float userHue        = mXMProp.getFloat(KEY_HUE,			  0.0f);
		float userSaturation = mXMProp.getFloat(KEY_SATURATION,   1.0f);
		float userIntensity  = mXMProp.getFloat(KEY_INTENSITY,	  0.0f);
		float userContrast   = mXMProp.getFloat(KEY_CONTRAST,	  1.0f);
		float userSharpness  = mXMProp.getFloat(KEY_SHARPNESS,	  1.0f);
		float userBacklight  = mXMProp.getFloat(KEY_BACKLIGHT,	  255.0f);

		mPicModes[Constant.PIC_MODE_USER].changeValues(userHue, userSaturation, userIntensity, userContrast, userSharpness, userBacklight);
	}

	private void initSceneModeForPort(int port) 
	{
		// Resets every scene from SceneDef, one row per scene index.
		for(int i=0; i<Constant.SCENE_MODES_MAX; ++i) {
			mSceneModes[i].changeValues(SceneDef[i][0],  SceneDef[i][1], SceneDef[i][2]);
		}

		// user setting
		int val_snd = mXMProp.getInt(KEY_SND_MODE_VAL, DEFAULT_SND_MODE);
		int val_ct  = mXMProp.getInt(KEY_COLOR_TEMP_VAL, DEFAULT_CLR_MODE);

		// The USER scene keeps its table picture mode but takes the saved sound mode and color
		// temperature, 0 and 2 when absent.
		mSceneModes[Constant.SCENE_MODE_USER].changeValues(SceneDef[Constant.SCENE_MODE_USER][0],  val_snd, val_ct);
	}
	
	/**
	 * Writes the mode's raw values under the user keys, whichever picture mode it is, and
	 * schedules a save.
	 */
	private void savePictureParams(PictureMode mode)
	{
		savePictureParamsPolicy(mode);
		saveProp();
	}

	private void savePictureParamsPolicy(PictureMode mode)
	{
			mXMProp.setFloat(KEY_HUE, mode.hue());
			mXMProp.setFloat(KEY_SATURATION, mode.saturation());
			mXMProp.setFloat(KEY_INTENSITY, mode.intensity());
			mXMProp.setFloat(KEY_CONTRAST, mode.contrast());
			mXMProp.setFloat(KEY_SHARPNESS, mode.sharpness());
			mXMProp.setFloat(KEY_BACKLIGHT, mode.backlight());
	}

	/**
	 * Coalesces writes: a pending save is dropped and a new one posted 100 ms out, so several
	 * setter calls in a row produce one file write.
	 */
	private void saveProp()
	{
		mHndlr.removeMessages(MSG_SAVE_PROP);
		mHndlr.sendEmptyMessageDelayed(MSG_SAVE_PROP, 100);
	}
	
	/**
	 * Stores the current scene under the port keys through setSceneModePolicy and its name under
	 * scene_mode_name; with save false nothing is scheduled here, and transformToUserSceneMode,
	 * the caller that passes false, reaches saveProp through doSetColorTemp afterwards.
	 */
	private void setAndSaveSceneModeProp(int sceneMode, boolean save) {
		setSceneModePolicy();
		mXMProp.set(KEY_SCENE_MODE_NAME, mSceneModes[mCurSceneMode].name());
		if(save)
			saveProp();
	}

	/**
	 * Sends 'cabl:on' or 'cabl:off' to the reserved local socket 'pps' and counts only an exact
	 * 'Success\n' reply as success; otherwise it asks the daemon for its status to resync mCABLOn,
	 * then persists mCABLOn when known.
	 */
	private void setCABLSwitchLock(boolean on) {

		boolean ok = false;

		// The feature property defaults to true, so a device without it still talks to the socket;
		// when it reads false the method returns without persisting anything.
		if(!SystemProperties.getBoolean("ro.qualcomm.cabl",true)) {
			Log.i(TAG,"CABL feature not enabled ignore setting " + on);
			return;
		}

			LocalSocket client = new LocalSocket();
			InputStream is = null;
			OutputStream os = null;
			try 
			{ 
				LocalSocketAddress address = new LocalSocketAddress(
								"pps",
								LocalSocketAddress.Namespace.RESERVED);
				client.connect(address); 
				ALOGE(TAG, "Connected to the daemon socket");

				is = client.getInputStream();
				os = client.getOutputStream();

				// no streams: just close the socket and give up
				if (is == null || os == null)
					return;

				// The reply is taken from one read of at most 20 bytes and compared whole, so any
				// extra text means not ok.
				os.write(on?"cabl:on".getBytes():"cabl:off".getBytes());
				os.flush();
				byte[] buf = new byte[20];
				int len = 0;
				len = is.read(buf, 0 , buf.length);
				if(len>0) {
					String str=new String(buf, 0, len);						
					ok= "Success\n".equals(str);
					ALOGE(TAG, "setCABLSwitchLock " + on + " get result " + str + " ok=" + ok);
				}
			} 
			catch (Exception e1) 
			{
				ALOGE(TAG, "Failed to connect to daemon socket");
				e1.printStackTrace();
			}
			finally
			{
				try
				{
					ALOGE(TAG, "Closing the socket!");
					// The streams and socket are closed under the service monitor, the lock that
					// getCABLSwitch and setCABLSwitch also hold.
					synchronized (this)
					{
						if (is != null)
							is.close();

						if (os != null)
							os.close();

						client.close();
					}
				}
				catch (IOException e)
				{
					ALOGE(TAG, "Failed to release socket");
					e.printStackTrace();
				}
			}

			// A failed or unconfirmed switch asks the daemon for its real status, which may
			// overwrite mCABLOn with 0 or 1.
			if(!ok) {
				doGetCABLSwitch();
			}

			if (mCABLOn != -1) {
				mXMProp.setInt(KEY_PROP_CABL, mCABLOn);
				saveProp();
			}
	}

	/**
	 * Sends 'cabl:status', maps 'running\n' to 1 and 'stopped\n' to 0, updates mCABLOn only for
	 * those replies and returns whether mCABLOn is 1; with the feature property false it returns
	 * false and leaves mCABLOn alone.
	 */
	private boolean doGetCABLSwitch() {

		boolean bok = false;
		int result = -1;

		if(SystemProperties.getBoolean("ro.qualcomm.cabl",true)) {

		LocalSocket client = new LocalSocket();
		InputStream is = null;
		OutputStream os = null;
		try 
		{ 
			LocalSocketAddress address = new LocalSocketAddress(
							"pps",
							LocalSocketAddress.Namespace.RESERVED);
			client.connect(address); 
			ALOGE(TAG, "Connected to the daemon socket  ");

			is = client.getInputStream();
			os = client.getOutputStream();

			// no streams: just close the socket and report off
			if (is == null || os == null)
				return bok;

			// When a stream is null the return inside try still runs the finally block, and the
			// method returns false without updating mCABLOn.
			os.write("cabl:status".getBytes());
			os.flush();
			byte[] buf = new byte[20];
			int len = 0;
			len = is.read(buf, 0 , buf.length);
			if(len>0) {
				String str=new String(buf, 0, len);						
				if("running\n".equals(str)) 
					result = 1;
				else if("stopped\n".equals(str))
					result = 0;
				ALOGE(TAG, "doGetCABLSwitch  get result " + str);
			}
		} 
		catch (Exception e1) 
		{
			ALOGE(TAG, "Failed to connect to daemon socket");
			e1.printStackTrace();
		}
		finally
		{
			try
			{
				ALOGE(TAG, "Closing the socket!");
				synchronized (this)
				{
					if (is != null)
						is.close();

					if (os != null)
						os.close();

					client.close();
				}
			}
			catch (Exception e)
			{
				ALOGE(TAG, "Failed to release socket");
				e.printStackTrace();
			}
		}

		if(result != -1)
			mCABLOn = result;

		bok = (mCABLOn == 1);
		}
		return bok;
	}

	/**
	 * GAME is stored only for the current port, and not at all on RF; any other scene is stored
	 * for the current port and copied to every other port whose stored scene is not GAME.
	 */
	private void setSceneModePolicy() {

		ALOGV(TAG, "setSceneModePolicy mCurSceneMode=" + mCurSceneMode + " mCurPort=" + mCurPort + " playfullsource=" + mPlayFullSource);

		if( mCurSceneMode == Constant.SCENE_MODE_GAME) {
			if(MstarManager.sourcetype_rf != mCurPort)
				mXMProp.setInt(getPortPrefix(mCurPort) + KEY_SCENE_MODE_VAL, mCurSceneMode);
			else
				ALOGE(TAG, "not correct, why set game mode and we are in rf source");
		}
		else {      
			// we apply to all sources, except GAME mode
			int max = MstarManager.sourcetype_vga + 1;
			mXMProp.setInt(getPortPrefix(mCurPort) + KEY_SCENE_MODE_VAL, mCurSceneMode);
			// Walks the other ports from mCurPort+1 modulo max; with max 5 and mCurPort 1 it
			// visits 2, 3, 4, 0.
			int port = (mCurPort+1)%max;

			for(int i=1; i<max; i++) {
				if(mXMProp.getInt(getPortPrefix(port) + KEY_SCENE_MODE_VAL, 0) != Constant.SCENE_MODE_GAME)
					mXMProp.setInt(getPortPrefix(port) + KEY_SCENE_MODE_VAL, mCurSceneMode);

				port++;
				port %= max;
			}
		}
	}
	
	/* Backup current scene mode, backup any one of picture|sound|colortemp changed */
	private void transformToUserSceneMode(boolean force)
	{
		ALOGV(TAG, "transformToUserSceneMode: mCurSceneMode[" + mCurSceneMode + "," + mSceneModes[mCurSceneMode].name() + "], force[" + force + "]");

		// Without force an active USER scene is left as is; setPictureMode passes force, so the
		// current picture values are copied into PIC_MODE_USER even then.
		if (mCurSceneMode == Constant.SCENE_MODE_USER && !force)
			ALOGW(TAG,"transformToUserSceneMode: already in user scene mode and force is not set.");
		else {
			// The old scene's indexes are read before mCurSceneMode changes, since afterwards they
			// would come from the USER scene.
			int oldClrTmp = mSceneModes[mCurSceneMode].colorTemp();
			SoundMode oldSndMode = mSndModes[mSceneModes[mCurSceneMode].soundMode()];
			PictureMode oldPicMode = mPicModes[mSceneModes[mCurSceneMode].pictureMode()];

			/* copy all picture mode parameters to user picture mode */
			mPicModes[Constant.PIC_MODE_USER].copyFrom(oldPicMode);

			/* set backlight and hsic */
			doSetPictureMode(Constant.PIC_MODE_USER);

			// The hardware was programmed from PIC_MODE_USER, while later setters edit the USER
			// scene's pictureMode(), which is PIC_MODE_USER unless setPictureMode changed it.
			mCurSceneMode = Constant.SCENE_MODE_USER;

			savePictureParams(mPicModes[Constant.PIC_MODE_USER]);
			setAndSaveSceneModeProp(mCurSceneMode, false);

			/* set color temperature */
			mSceneModes[mCurSceneMode].setColorTemp(oldClrTmp);
			// Carries the old color temperature into the USER scene; doSetColorTemp also schedules
			// the save that setAndSaveSceneModeProp skipped.
			doSetColorTemp(oldClrTmp);

			/* use old sound mode */
			int soundModeVal = oldSndMode.mode();

			ALOGV(TAG, "transformToUserSceneMode: transform sound mode to [" + oldSndMode.name() + "]");
			// The sound index comes from the SoundMode's own index, equal to its slot in
			// mSndModes.
			mSceneModes[mCurSceneMode].setSoundMode(soundModeVal);

			if (!doSetSoundMode(soundModeVal))
			{
				ALOGE(TAG, "transformToUserSceneMode: doSetSoundMode failed!");
			}
			else
			{
				mXMProp.setInt(KEY_SND_MODE_VAL, soundModeVal);
				mXMProp.set(KEY_SND_MODE_NAME, mSndModes[soundModeVal].name());
				saveProp();
			}
		}
	}

	/**
	 * Applies the scene's picture mode, color temperature and sound mode in that order, skipping
	 * an unchanged scene unless forceSet; mCurSceneMode is set before applying, so a failure
	 * leaves it on the new scene with only the earlier steps done. On success the scene is
	 * persisted and FRC bypass is switched when entering or leaving GAME.
	 */
	public boolean doSetSceneMode(int mode, boolean forceSet) {
		
		boolean bRet = true;
		int oldSceneMode = mCurSceneMode;

		ALOGV(TAG, "doSetSceneMode: mode[" + mode + "], force[" + forceSet + "]");
		ALOGV(TAG, "-------------- doSetSceneMode ---------------");
		ALOGV(TAG, mSceneModes[mCurSceneMode].dump(getLogIndent()));
		// Valid scenes are 0..SCENE_MODES_MAX-1; anything else returns false with nothing changed.
		if (mode > -1 && mode < Constant.SCENE_MODES_MAX)
		{
			ALOGV(TAG, mSceneModes[mode].dump(getLogIndent()));
			if (forceSet || mCurSceneMode != mode)
			{
				mCurSceneMode = mode;

				if (!doSetPictureMode(mSceneModes[mCurSceneMode].pictureMode()))
				{
					ALOGE(TAG, "doSetSceneMode: doSetPictureMode failed!");
					bRet = false;
				}
				else if (!doSetColorTemp(mSceneModes[mCurSceneMode].colorTemp()))
				{
					ALOGE(TAG, "doSetSceneMode: doSetColorTemp failed!");
					bRet = false;
				}
				else if (!doSetSoundMode(mSceneModes[mCurSceneMode].soundMode()))
				{
					ALOGE(TAG, "doSetSceneMode: doSetSoundMode failed!");
					bRet = false;
				}
				else
				{
					setAndSaveSceneModeProp(mCurSceneMode, true);
					int curPort  = mMstarMgr.getCurrentPort();
					if(mCurSceneMode == Constant.SCENE_MODE_GAME){
						String mode3D = SystemProperties.get(MPQ_3DMODE_PROP);
						// Game bypass is turned on only when 3D is off by the property (empty or
						// off value) or by the last MstarManager mode; the change is wrapped in
						// setFRCMute(1) and (2) with a 500 ms wait.
						if( mode3D.equals("") || mode3D.equals(String.valueOf(VAL_3D_MODE_OFF)) || mMstar3DMode == MSTAR_3D_OFF) {
							ALOGE(TAG, "doSetSceneMode: Set RGB bypass on");		
							mMstarMgr.setFRCMute(1);
							// On the AV port setGameMode(1) precedes the RGB bypass, and leaving
							// GAME sends setGameMode(2).
							if (curPort == MstarManager.sourcetype_av) 
							        mMstarMgr.setGameMode(1); // open YUV bypass mode before open RGB bypass mode
							mMstarMgr.setFRCRGBBypass(6);	
							SystemClock.sleep(500);
							mMstarMgr.setFRCMute(2);
						}
					} else if (oldSceneMode == Constant.SCENE_MODE_GAME) {
						// Leaving GAME turns bypass off without the 3D check used on entry.
						ALOGE(TAG, "doSetSceneMode: Set RGB bypass off");
						mMstarMgr.setFRCMute(1);
						if (curPort == MstarManager.sourcetype_av)
						       mMstarMgr.setGameMode(2);
						mMstarMgr.setFRCRGBBypass(0);
						SystemClock.sleep(500);
						mMstarMgr.setFRCMute(2);
					}
				}
			}
			else
				ALOGV(TAG, "doSetSceneMode: Same mode [" + mode + "] as current");
		}
		else
		{
			ALOGE(TAG, "Invalid scene mode[" + mode + "]");
			bRet = false;
		}

		return bRet;
	}

	/**
	 * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
	 * constructs the service; saves, 3D switches, CABL calls, source changes and thermal changes
	 * all run there one at a time.
	 */
	private Handler mHndlr = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_SAVE_PROP :
				{
					// Writes the whole table; a failure is only logged and the in-memory values
					// stay as set.
					if(!mXMProp.save()) {
						ALOGE(TAG, "mHndlr::handleMessage: save HSIC to [" + PROP_FILE + "] failed!");
					}
				}
				break;
				case MSG_SET_3D_MODE :
				{
					// A settings-manager request applies mReq3DMode directly.
					if(!mReq3DLocal)
					{
						ALOGV(TAG, "handleMessage: set 3D mode[" + mReq3DMode + "]");
						
						doSet3DMode(mReq3DMode);
					}
					else
					{
						ALOGV(TAG, "handleMessage: set local 3D mode[" + mReq3DMode + "]");
						
						// For local playback the requested mode is applied, but an auto request
						// leaves mReq3DMode at THREED_MODE_ON so later detection broadcasts keep
						// following automatic 3D; both local flags are cleared afterwards.
						int req3DMode = mReq3DMode;

						if(mLocalAuto3D)
							mReq3DMode = Constant.THREED_MODE_ON;

						doSet3DMode(req3DMode);
						
						mLocalAuto3D = false;
						mReq3DLocal = false;
					}
				}
				break;
				case MSG_SET_3D_MODE_IGNORED :
				{
					ALOGV(TAG, "handleMessage: MSG_SET_3D_MODE_IGNORED, mReq3DLocal[" + mReq3DLocal + "]mIgnored3DMode[" + mIgnored3DMode + "], mIgnoredLocalAuto3D[" + mIgnoredLocalAuto3D + "]");
					// Replays the parked request through the local or normal path, chosen by
					// mReq3DLocal as it is now rather than when the request was parked.
					if(mReq3DLocal)
					{
						setLocalPlayback3DMode(mIgnored3DMode, mIgnoredLocalAuto3D);
					}
					else
					{
						set3DMode(mIgnored3DMode);
					}
				}
				break;
				case MSG_SET_CABL_MODE:
					// A known state is pushed to the daemon; an unknown state (-1) is queried
					// instead, as at startup.
					if(mCABLOn != -1) 
						setCABLSwitchLock(mCABLOn == 0?false:true);
					else 
						doGetCABLSwitch();
					break;
				case MSG_SOURCE_CHANGE:
					{
						// hw tells us channel/source change,
						// we sync current port here, and maybe set audio/color scene mode and color temp

						// RF, AV, HDMI, VGA .....
						mCurPort = mPlayFullSource?mMstarMgr.getCurrentPort():MstarManager.sourcetype_rf;

						// Defaults are reloaded before the port's scene index is read, so the
						// forced doSetSceneMode applies fresh table values plus the saved user
						// parameters.
						initPictureModeForPort(mCurPort);
						initSceneModeForPort(mCurPort);

						// sync scene mode			
						int sceneModeVal = mXMProp.getInt(getPortPrefix(mCurPort)  + KEY_SCENE_MODE_VAL, 0);

						if (!doSetSceneMode(sceneModeVal, true)) {
							ALOGE(TAG, "TVSettingsService: Set TV scene mode to [" + mCurSceneMode + "] failed!");
						}

						ALOGE(TAG, "source change and  set " + mCurPort);				
					}
					break;
				case MSG_SET_THERMAL_MODE:
					if(msg != null) {
						// arg1 carries the saved thermal value; only 1 means on.
						int thermalOn = msg.arg1;
						setThermalSwitch(thermalOn==1);
					}
					break;
				default :
					ALOGE(TAG, "mHndlr::handleMessage: Unhandled message [" + msg.what + "]!");
					break;
			}
		}
	};

	/**
	 * Loads and applies the saved state in a fixed order: the table is read and version-checked
	 * first, mode arrays are built before any doSet* call indexes them, and the receiver is
	 * registered only after the initial scene is applied.
	 */
	public TVSettingsService(Context context)
	{
		ALOGV(TAG, "TVSettingsService: Create TVSettingsService instance");

		mContext = context;
		mMstarMgr = new MstarManager();
		mSettingsNative = new TVSettingsNative();
		mXMProp = new XMProperty(PROP_FILE);

		boolean savePropFile = false;

		// Initialize with property table
		int version = mXMProp.getInt(KEY_PROP_VERSION, 0);

		// A missing or different version wipes the table, stores the new version and scene 0 for
		// every port, and forces a save at the end.
		if (version != VAL_PROP_VERSION)
		{
			ALOGW(TAG, "TVSettingsService: version from [" + PROP_FILE + "] is [" + version + "], we expect [" + VAL_PROP_VERSION + "], clean all settings!");

			mXMProp.cleanAll();
			mXMProp.setInt(KEY_PROP_VERSION, VAL_PROP_VERSION);

			initModeSettingForPort(mXMProp);

			savePropFile = true;
		}			

		mMstar3DEvent = mXMProp.getInt(KEY_PROP_3D_EVENT, THREED_EVENT_UNKNOWN);

		// mPlayFullSource is still false here, so mCurPort starts as sourcetype_rf.
		mCurPort = mPlayFullSource?mMstarMgr.getCurrentPort():MstarManager.sourcetype_rf;

		// A stored 3D event is kept only when the starting port is one of the HDMI inputs;
		// otherwise it is cleared in the table too.
		if (mMstar3DEvent != THREED_EVENT_UNKNOWN && mCurPort != MstarManager.sourcetype_hdmi1 && mCurPort != MstarManager.sourcetype_hdmi2)
		{
			ALOGW(TAG, "mMstar3DEvent[" + mMstar3DEvent + "] and current source is HDMI, clear mstar 3D event.");

			mMstar3DEvent = THREED_EVENT_UNKNOWN;
			mXMProp.setInt(KEY_PROP_3D_EVENT, mMstar3DEvent);
			savePropFile = true;
		}

		ALOGV(TAG, "TVSettingsService: mMstar3DEvent[" + mMstar3DEvent + "] read from file");

		// The picture modes must exist before initPictureModeForPort fills them.
		mPicModes = new PictureMode[Constant.PIC_MODES_MAX];

		for (int i = 0; i < Constant.PIC_MODES_MAX; ++i)
		{
			String name = getPictureName(i);

			mPicModes[i] = new PictureMode(i,  name);
	 	}

		initPictureModeForPort(mCurPort);
	
		// Sound indexes other than MOVIE and NEWS are all named default.
		mSndModes = new SoundMode[Constant.SND_MODES_MAX];

		for (int i = 0; i < Constant.SND_MODES_MAX; ++i)
		{
			String name = KEY_SND_MODE_DEFAULT;

			switch (i)
			{
				case Constant.SND_MODE_MOVIE :
					name = KEY_SND_MODE_MOVIE;
					break;
				case Constant.SND_MODE_NEWS :
					name = KEY_SND_MODE_NEWS;
					break;
			};

			if(i > -1 && i < Constant.SND_MODES_MAX)
				mSndModes[i] = new SoundMode(i,  name);
			else
				ALOGE(TAG, "TVSettingsService: UNKNOWN sound mode [" + i + "]");
		}

		// COOL and WARM get their own names; every other index is named standard.
		mClrTemps = new ColorTemp[Constant.COLOR_TEMP_MAX];

		for (int i = 0; i < Constant.COLOR_TEMP_MAX; ++i)
		{
			String name = KEY_COLOR_TEMP_STANDARD;

			switch (i)
			{
				case Constant.COLOR_TEMP_COOL :
					name = KEY_COLOR_TEMP_COOL;
					break;
				case Constant.COLOR_TEMP_WARM :
					name = KEY_COLOR_TEMP_WARM;
					break;
			};

			if(i > -1 && i < Constant.COLOR_TEMP_MAX)
				mClrTemps[i] = new ColorTemp(i,  name);
			else
				ALOGE(TAG, "TVSettingsService: UNKNOWN sound mode [" + i + "]");
		}
	
		mSceneModes = new SceneMode[Constant.SCENE_MODES_MAX];

		for (int i = 0; i < Constant.SCENE_MODES_MAX; ++i)
		{
			String name = getSceneName(i);
			mSceneModes[i] = new SceneMode(i, name);
	 	}

		// The sound and color arrays are filled before this point because doSetSceneMode and
		// SceneMode.dump index them.
		initSceneModeForPort(mCurPort);
		// The scene index comes from the current port's key, 0 when absent.
		mCurSceneMode = mXMProp.getInt(getPortPrefix(mCurPort) + KEY_SCENE_MODE_VAL, 0);

		// sync scene mode		
		if (!doSetSceneMode(mCurSceneMode, true))
		{
			ALOGE(TAG, "TVSettingsService: Set TV scene mode to [" + mCurSceneMode + "] failed!");
		}

		ALOGV(TAG, "---------- all scene modes --------------");

		for (int i = 0; i < Constant.SCENE_MODES_MAX; ++i)
		{
			ALOGV(TAG, mSceneModes[i].dump(getLogIndent()));
	 	}

		mDUBIModes = new DUBIMode[Constant.DUBI_MODES_MAX];

		for (int i = 0; i < Constant.DUBI_MODES_MAX; ++i)
		{
			String name = KEY_DUBI_MODE_OFF;

			switch (i)
			{
				case Constant.DUBI_MODE_ON:
					name = KEY_DUBI_MODE_ON;
					break;
			};

			if(i > -1 && i < Constant.DUBI_MODES_MAX)
				mDUBIModes[i] = new DUBIMode(i,  name);
			else
				ALOGE(TAG, "TVSettingsService: UNKNOWN DUBI mode [" + i + "]");
		}

		// Restores the saved DUBI index, 0 when absent, and pushes it to the native layer.
		mCurDUBIMode = mXMProp.getInt(KEY_DUBI_MODE_VAL, DEFAULT_DUBI_MODE); 

		if (!doSetDUBIMode(mCurDUBIMode))
		{
			ALOGE(TAG, "TVSettingsService: doSetDUBIMode failed!");
		}

		IntentFilter filter = new IntentFilter();

		filter.addAction(THREED_EVENT);
		filter.addAction(TIMINGCHANGE_EVENT);
		filter.addAction("com.xiaomi.tv.cabl");
		filter.addAction(Intent.ACTION_SCREEN_ON);
		// From here on broadcasts can change the 3D, port and CABL state.
		mContext.registerReceiver(m3DModeReceiver, filter);

		int mstar3DMode = mMstarMgr.getAuto3DFormat();

		// map the MStar auto 3D format to a 3D event
		if(mstar3DMode == 1)
			mMstar3DEvent = mXMProp.getInt(KEY_PROP_3D_EVENT, THREED_EVENT_UNKNOWN);
		// getAuto3DFormat 1 restores the stored event, 2, 3 and 4 select frame packing,
		// top-and-bottom and side-by-side, and any other value keeps what was read earlier.
		if(mstar3DMode == 2)
			mMstar3DEvent = THREED_EVENT_FRAMEPACKING;
		if(mstar3DMode == 3)
			mMstar3DEvent = THREED_EVENT_TOP_AND_BOTTOM;
		if(mstar3DMode == 4)
			mMstar3DEvent = THREED_EVENT_SIDE_BY_SIDE;

		ALOGV(TAG, "TVSettingsService: mMstar3DEvent[" + mMstar3DEvent + "] read from file");

		// SPDIF defaults to off and the speaker to on when their keys are absent; each setter
		// re-persists the value.
		mSPDIFOn = mXMProp.getInt(KEY_PROP_SPDIF_ON, 0) != 0;
		setSPDIFMode(mSPDIFOn);
		
		mSPeakerOn = mXMProp.getInt(KEY_PROP_SPEAKER_ON, 1) == 1;
		setSpeakerMode(mSPeakerOn);

		// start with 3D off
		set3DMode(VAL_3D_MODE_OFF);
		
		ALOGV(TAG, "after set3DMode and before set cabl");
		ALOGV(TAG, "mCABLOn = "+mCABLOn);

		// CABL and thermal states are applied later on the handler, after 2 s and 5 s; the thermal
		// message carries the saved value, 0 when absent, in arg1.
		mHndlr.sendEmptyMessageDelayed(MSG_SET_CABL_MODE, 2000);
		mHndlr.sendMessageDelayed(mHndlr.obtainMessage(MSG_SET_THERMAL_MODE,mXMProp.getInt(KEY_PROP_THERMAL,0) , 0), 5000);
		
		// Boot volume defaults to 40 percent, written to the system property as 0.4.
		mBootupVideoVolume = mXMProp.getInt(KEY_PROP_BOOTUP_VOLUME, 40);
		setBootUpVideoVolume(mBootupVideoVolume);

		// Schedules a save here only when the table was reset or the 3D event cleared; the setters
		// above have usually scheduled one already.
		if (savePropFile)
		{
			saveProp();
		}
	}

	/**
	 * Links a new non-null token to m3DModeMonitor and unlinks the previous one; a null or
	 * unchanged token leaves the current link in place. If linkToDeath throws, mToken still holds
	 * the new token but no death notice is registered.
	 */
	private void check3DModeToken(IBinder token)
	{
		if(token != mToken && token != null)
		{
			try
			{
				if(mToken != null)
					mToken.unlinkToDeath(m3DModeMonitor, 0);

				mToken = token;
				mToken.linkToDeath(m3DModeMonitor, 0);
			}
			catch(RemoteException ex)
			{

			}
		}
	}

	//
	//  Exported service interface
	//
	public int get3DMode()
	{
		ALOGV(TAG, "get3DMode: mLocalAuto3D[" + mLocalAuto3D + "], mReq3DMode[" + mReq3DMode + "(" + Constant.get3DModeName(mReq3DMode) + ")]");

		// A pending automatic local request reports ON even though mReq3DMode holds the concrete
		// requested mode.
		return mLocalAuto3D?Constant.THREED_MODE_ON:mReq3DMode;
	}

	public int getBacklight()
	{
		// The getters report the UI-scale value of the picture mode referenced by the current
		// scene, not the raw hardware value.
		int backlight = mPicModes[mSceneModes[mCurSceneMode].pictureMode()].UIBacklight();
		
		ALOGV(TAG, "getBacklight: backlight[" + backlight + "]");
		
		return backlight;
	}

	// Return volume percentage, from 0 to 100
	public int getBootUpVideoVolume() {
		ALOGW(TAG, "getBootUpVideoVolume: volume[" + mBootupVideoVolume + "]");
		return mBootupVideoVolume;
	}

	/**
	 * Serves the cached value when known; otherwise queries the daemon synchronously on the
	 * calling thread while holding the service lock.
	 */
	public boolean getCABLSwitch() {
		synchronized (this) {
			if (mCABLOn != -1)
				return mCABLOn == 1;
			return doGetCABLSwitch();
		} 
	}

	public int getColorTemp()
	{
		return mSceneModes[mCurSceneMode].colorTemp();
	}

	public int getContrast()
	{
		return mPicModes[mSceneModes[mCurSceneMode].pictureMode()].UIContrast();
	}

	public int getDUBIMode()
	{
		return mCurDUBIMode;
	}

	public int getHue()
	{
		return mPicModes[mSceneModes[mCurSceneMode].pictureMode()].UIHue();
	}

	public int getIntensity()
	{
		return mPicModes[mSceneModes[mCurSceneMode].pictureMode()].UIIntensity();
	}

	/**
	 * Maps the last detected event to the property values doSet3DMode uses (frame packing 4,
	 * top-and-bottom 3, side-by-side 2) and returns VAL_3D_MODE_OFF for OFF, UNKNOWN or any other
	 * code.
	 */
	public int getMStarAutoDetect3DMode()
	{
		int threeDMode = VAL_3D_MODE_OFF;

		ALOGV(TAG, "getMStarAutoDetect3DMode: mMstar3DEvent[" + mMstar3DEvent + "(" + getMstar3DEventName(mMstar3DEvent) + ")]");
		switch (mMstar3DEvent)
		{
			case THREED_EVENT_FRAMEPACKING:
				ALOGV(TAG, "getMStarAutoDetect3DMode: mstar auto detect 3D mode FRAMEPACKING");

				threeDMode = m3DMode_framepacking;
				break;
			case THREED_EVENT_SIDE_BY_SIDE:
				ALOGV(TAG, "getMStarAutoDetect3DMode: mstar auto detect 3D mode SIDE-BY-SIDE");

				threeDMode = m3DMode_SBS;
				break;
			case THREED_EVENT_TOP_AND_BOTTOM:
				ALOGV(TAG, "getMStarAutoDetect3DMode: mstar auto detect 3D mode TOP-AND-BOTTOM");

				threeDMode = m3DMode_TopBottom;
				break;
			case THREED_EVENT_OFF:
				ALOGV(TAG, "getMStarAutoDetect3DMode: mstar auto detect 3D mode OFF");

				break;
		}

		ALOGV(TAG, "getMStarAutoDetect3DMode: mMstar3DEvent[" + mMstar3DEvent + "(" + getMstar3DEventName(mMstar3DEvent) + ")], return mode[" + threeDMode + "(" + Constant.get3DModeName(threeDMode) + ")]");

		return threeDMode;
	}

	public int getPictureMode()
	{
		return mSceneModes[mCurSceneMode].pictureMode();
	}

	public boolean getSPDIFMode()
	{
		ALOGV(TAG, "getSPDIFMode: mSPDIFOn[" + mSPDIFOn + "]");

		return mSPDIFOn;
	}

	public boolean getSPeakerMode()
	{
		ALOGV(TAG, "getSPeakerMode: mSPeakerOn[" + mSPeakerOn + "]");

		return mSPeakerOn;
	}

	public int getSaturation()
	{
		return mPicModes[mSceneModes[mCurSceneMode].pictureMode()].UISaturation();
	}

	public int getSceneMode()
	{
		return mCurSceneMode;
	}

	public int getSharpness()
	{
		return mPicModes[mSceneModes[mCurSceneMode].pictureMode()].UISharpness();
	}

	public int getSoundMode()
	{
		return mSceneModes[mCurSceneMode].soundMode();
	}

	/**
	 * The unknown state (-1) reads as off.
	 */
	public boolean getThermalSwitch() {
		return (mThermalOn == 1);
	}

	/**
	 * Restores the DEFAULT scene, which is a no-op when it is already current, the default DUBI
	 * index and SPDIF off; the saved user picture parameters stay as they are.
	 */
	public void resetAll()
	{
		ALOGV(TAG, " ---------- resetAll start ---------------");

		// Reset scene mode
		setSceneMode(Constant.SCENE_MODE_DEFAULT);

		// Reset DUBI mode
		setDUBIMode(DEFAULT_DUBI_MODE);

		// Reset SPDIF mode
		setSPDIFMode(false);

		ALOGV(TAG, " ---------- resetAll end ---------------");
	}

	/**
	 * Folds the scene into USER, resets the color temperature to index 2, then overwrites the
	 * current scene's picture mode with the DEFAULT picture mode's values, saves them as the user
	 * parameters and applies them.
	 */
	public void resetPicture()
	{
		ALOGV(TAG, " ---------- resetPicture start -------------");

		transformToUserSceneMode(false);

		setColorTemp(DEFAULT_CLR_MODE);

		int pictureMode = mSceneModes[mCurSceneMode].pictureMode();

		// Copies PIC_MODE_DEFAULT as currently loaded for this port.
		mPicModes[pictureMode].copyFrom(mPicModes[Constant.PIC_MODE_DEFAULT]);

		savePictureParams(mPicModes[pictureMode]);

		doSetPictureMode(pictureMode);	
		ALOGV(TAG, " ---------- resetPicture end -------------");
	}

	public void resetSound()
	{
		ALOGV(TAG, " ---------- resetSound start ------------");

		// setSoundMode folds into USER again, but that call finds USER active and leaves it.
		transformToUserSceneMode(false);

		// Reset sound mode to 0 (default)
		setSoundMode(Constant.SND_MODE_DEFAULT);

		// Reset DUBI mode
		setDUBIMode(DEFAULT_DUBI_MODE);

		// Reset SPDIF mode
		setSPDIFMode(false);
		
		ALOGV(TAG, " ---------- resetSound end ------------");
	}

	public void set3DMode(int threeDMode)
	{
		set3DModeBinder(null, threeDMode);
	}
	
	/**
	 * Entry point for every 3D change: records the request, parks it while a switch runs, skips a
	 * redundant off and an automatic ON with nothing detected, otherwise mutes with setFRCMute(1)
	 * and hands the work to MSG_SET_3D_MODE.
	 */
	public void set3DModeBinder(IBinder token, int threeDMode)
	{
		mReq3DMode = threeDMode;
		ALOGV(TAG, "set3DMode: mSet3DInProgress[" + mSet3DInProgress + "], mReq3DLocal[" + mReq3DLocal + "], mReq3DMode[" + mReq3DMode + "(" + Constant.get3DModeName(mReq3DMode) + ")], m3DMode[" + m3DMode + "(" + Constant.get3DModeName(m3DMode) + ")]");

		check3DModeToken(token);
		// Recorded even when nothing is parked; only mProcessIgnored3DSetting decides whether a
		// replay happens.
		mIgnored3DMode = mReq3DMode;

		if (mSet3DInProgress)
		{
			ALOGV(TAG, "set3DMode: 3D setting is in progress, just return");
			mIgnored3DMode = threeDMode;
			mIgnoredLocalAuto3D = mLocalAuto3D;
			mProcessIgnored3DSetting = true;
			ALOGV(TAG, "mIgnored3DMode="+mIgnored3DMode+"---mIgnoredLocalAuto3D="+mIgnoredLocalAuto3D+"----------mProcessIgnored3DSetting="+mProcessIgnored3DSetting);
			return;
		}

		if (threeDMode == VAL_3D_MODE_OFF)
		{
			String m3DModeProp = SystemProperties.get(MPQ_3DMODE_PROP);

			// Off is redundant when the property is empty or the off value and m3DMode is off; a
			// pending automatic local request turns back into a standing ON request here.
			if((m3DModeProp.equals("") || m3DModeProp.equals(String.valueOf(VAL_3D_MODE_OFF))) && m3DMode == VAL_3D_MODE_OFF)
			{
				if(mLocalAuto3D)
				{
					mReq3DMode = Constant.THREED_MODE_ON;
					mLocalAuto3D = false;
				}

				ALOGW(TAG, "doSet3DMode: request 3D off, and current 3D mode is off, do nothing!");
				
				mReq3DLocal = false;
				return;
			}
		}

		int mstar3DMode = mMstarMgr.getAuto3DFormat();

		// Live detection overrides the stored event: 2, 3 and 4 mean frame packing, top-and-bottom
		// and side-by-side; other values keep mMstar3DEvent.
		if (mstar3DMode == 2 && mMstar3DEvent != THREED_EVENT_FRAMEPACKING)
			mMstar3DEvent = THREED_EVENT_FRAMEPACKING;
		if (mstar3DMode == 3 && mMstar3DEvent != THREED_EVENT_TOP_AND_BOTTOM)
			mMstar3DEvent = THREED_EVENT_TOP_AND_BOTTOM;
		if (mstar3DMode == 4 && mMstar3DEvent != THREED_EVENT_SIDE_BY_SIDE)
			mMstar3DEvent = THREED_EVENT_SIDE_BY_SIDE;

		// Snapshot the receiver uses to ignore a broadcast that repeats this event.
		mGetMstar3DEvent = mMstar3DEvent;

		// An automatic ON from the settings manager with no usable format and 3D already off does
		// nothing; mReq3DMode stays ON, so a later detection broadcast starts the switch.
		if (threeDMode == Constant.THREED_MODE_ON && (mMstar3DEvent == THREED_EVENT_UNKNOWN || mMstar3DEvent == THREED_EVENT_OFF) && !mReq3DLocal)
		{
			String m3DModeProp = SystemProperties.get(MPQ_3DMODE_PROP);

			if(m3DModeProp.equals("") || m3DModeProp.equals(String.valueOf(VAL_3D_MODE_OFF)))
			{
				ALOGW(TAG, "doSet3DMode: request MStar 3D auto detect, no 3D format detected from MStar, and current 3D mode is off, do nothing!");
				return;
			}
		}

		// Set before posting, so a request made before the handler runs is parked instead of
		// queued twice.
		mSet3DInProgress = true;
		mHndlr.removeMessages(MSG_SET_3D_MODE);
		mHndlr.sendEmptyMessageDelayed(MSG_SET_3D_MODE, 1);
		
		ALOGV(TAG,"set3DMode: setFRCMute on");
		// The mute is issued at once on the calling thread; doSet3DMode lifts it with
		// setFRCMute(2) after the switch.
		mMstarMgr.setFRCMute(1);					
	}

	/**
	 * Folds into USER, sets the UI backlight on the scene's picture mode, persists it as the user
	 * backlight and applies it; e.g. 60 becomes raw 60/100*255 = 153.
	 */
	public boolean setBacklight(int backlight)
	{
		boolean bRet = false;
		
		ALOGV(TAG, "setBacklight: backlight[" + backlight + "]");
		
		transformToUserSceneMode(false);
		
		int pictureMode = mSceneModes[mCurSceneMode].pictureMode();

		mPicModes[pictureMode].setUIBacklight(backlight);

		savePictureParams(mPicModes[pictureMode]);

		if (doSetBacklight(mPicModes[pictureMode].backlight()))
		{
			bRet = true;
		}
		else
		{
			ALOGE(TAG, "setBacklight: doSetBacklight failed!");
		}
		
		return bRet;
	}

	public void setBootUpVideoVolume(int volume) {
		int  n = volume;
		// Integer percentage to fraction, e.g. 40 becomes 0.4; the value is not range-checked.
		float v = n/100.0f;
		ALOGW(TAG, "setBootUpVideoVolume: volume[" + volume + "], n[" + n + "], v[" + v + "]");
		SystemProperties.set("persist.bootup_video.volume", String.valueOf(v));
		mBootupVideoVolume = volume;
		mXMProp.setInt(KEY_PROP_BOOTUP_VOLUME, mBootupVideoVolume);
		saveProp();
	}

	/**
	 * Only a real change is queued; the daemon call happens later on the handler, outside the
	 * lock.
	 */
	public void setCABLSwitch(boolean on) {

	
		synchronized (this) {
			int value =  on ? 1 : 0;
			if (mCABLOn == value)
				return;
			mCABLOn = value;
		}
		mHndlr.sendEmptyMessage(MSG_SET_CABL_MODE);
	}

	/**
	 * Valid indexes are 0..COLOR_TEMP_MAX-1; the scene is folded into USER before the new
	 * temperature is stored on it, so the previous scene keeps its own value.
	 */
	public boolean setColorTemp(int colorTemp)
	{
		boolean bRet = false;
		
		ALOGV(TAG, "setColorTemp: mode[" + colorTemp + "]");

		if (colorTemp > -1 && colorTemp < Constant.COLOR_TEMP_MAX)
		{
			transformToUserSceneMode(false);

			mSceneModes[mCurSceneMode].setColorTemp(colorTemp);

			if (doSetColorTemp(colorTemp))
			{
				mXMProp.setInt(KEY_COLOR_TEMP_VAL, colorTemp);
			    mXMProp.set(KEY_COLOR_TEMP_NAME, mClrTemps[colorTemp].name());

				saveProp();
				
				bRet = true;
			}
			else
			{
				ALOGE(TAG, "setColorTemp: doSetColorTemp failed!");
			}
		}
		else
		{
			ALOGE(TAG, "Invalid color temperature [" + colorTemp + "]");
		}
		
		return bRet;
	}

	public boolean setContrast(int value)
	{
		boolean bRet = true;
		ALOGV(TAG, "contrast: " + value);

		// -1 marks the components setHSIC leaves unchanged, so -1 cannot be set as a UI value.
		if (!setHSIC(-1, -1, -1, value))
		{
			ALOGE(TAG, "setContrast: set failed!");
			bRet = false;
		}

		return bRet;
	}

	public boolean setDUBIMode(int mode)
	{
		boolean bRet = false;
		
		ALOGV(TAG, "setDUBIMode: mode[" + mode + "]");

		// The index is validated first; mCurDUBIMode and the table change only after
		// doSetDUBIMode, which always reports true.
		if (mode > -1 && mode < Constant.DUBI_MODES_MAX)
		{
			ALOGV(TAG, "setDUBIMode: mode[" + mode + ":" + mDUBIModes[mode].name() + "]");

			if (doSetDUBIMode(mode))
			{
				mCurDUBIMode = mode;

				mXMProp.setInt(KEY_DUBI_MODE_VAL, mode);
				mXMProp.set(KEY_DUBI_MODE_NAME, mDUBIModes[mode].name());

				saveProp();
				
				bRet = true;
			}
			else
			{
				ALOGE(TAG, "setDUBIMode: doSetDUBIMode failed!");
			}			
		}
		else
		{
			ALOGE(TAG, "Invalid DUBI mode[" + mode + "]");
		}
		
		return bRet;
	}

	/**
	 * Leaving full-source mode resyncs at once to the RF source; entering only changes which port
	 * later timing broadcasts are matched against.
	 */
	public void setEnterFullSource(boolean enter) {
		mPlayFullSource = enter;
		if(!enter) {
				mHndlr.removeMessages(MSG_SOURCE_CHANGE);
				mHndlr.sendEmptyMessage(MSG_SOURCE_CHANGE);
		}
	}

	/**
	 * Takes UI-scale values; each -1 keeps that component, the others are converted to raw through
	 * the setUI* methods, persisted as user parameters and pushed with doSetHSIC.
	 */
	public boolean setHSIC(int h, int s, int i, int c)
	{
		boolean bRet = false;
		
		ALOGV(TAG, "setHSIC: h[" + h + "], s[" + s + "], i[" + i + "], c[" + c + "]");

		transformToUserSceneMode(false);

		int pictureMode = mSceneModes[mCurSceneMode].pictureMode();

		// h - hue
		// s - saturation
		// i - intensity
		// c - contrast

		if (h != -1) mPicModes[pictureMode].setUIHue(h);
		if (s != -1) mPicModes[pictureMode].setUISaturation(s);
		if (i != -1) mPicModes[pictureMode].setUIIntensity(i);
		if (c != -1) mPicModes[pictureMode].setUIContrast(c);

		savePictureParams(mPicModes[pictureMode]);

		if (!doSetHSIC(mPicModes[pictureMode].hue(), mPicModes[pictureMode].saturation(), mPicModes[pictureMode].intensity(), mPicModes[pictureMode].contrast()))
		{
			ALOGE(TAG, "setHSIC: doSetHSIC failed!");
		}
		
		else
		{
			bRet = true;
		}
		
		return bRet;

	}

	public boolean setHue(int value)
	{
		boolean bRet = true;
		ALOGV(TAG, "setHue: " + value);

		if (!setHSIC(value, -1, -1, -1))
		{
			ALOGE(TAG, "setContrast: set failed!");
			bRet = false;
		}

		return bRet;

	}

	public boolean setIntensity(int value)
	{
		boolean bRet = true;
		ALOGV(TAG, "setIntensity: " + value);

		if (!setHSIC(-1, -1, value, -1))
		{
			ALOGE(TAG, "setContrast: set failed!");
			bRet = false;
		}

		return bRet;
	}

	public void setLocalPlayback3DMode(int mode, boolean autoMode)
	{
		setPlayback3DModeBinder(null, mode, autoMode);
	}

	/**
	 * Marks the request as local playback with its auto flag, links the token and goes through
	 * set3DMode; the flags are cleared by the handler after applying or by the redundant-off path.
	 */
	public void setPlayback3DModeBinder(IBinder token, int mode, boolean autoMode)
	{
		mReq3DLocal = true;
		mLocalAuto3D = autoMode;
		ALOGV(TAG, "setLocalPlayback3DMode: mode[" + mode + "(" + Constant.get3DModeName(mode) + ")], auto[" + autoMode + "]");

		check3DModeToken(token);

		set3DMode(mode);
	}

	/**
	 * Acts only on the HDMI ports, checked with the live port from MstarManager rather than
	 * mCurPort: passes 1 for frame packing, 2 for top-and-bottom and 3 for side-by-side to
	 * set3Dto2D, and sends nothing without a detected format.
	 */
	public void setMstar3DTo2D()
	{
		int curPort  = mMstarMgr.getCurrentPort();

		ALOGV(TAG, "setMstar3DTo2D: mMstar3DEvent[" + mMstar3DEvent + "(" + getMstar3DEventName(mMstar3DEvent) + ")], curPort[" + curPort + "]");

		if (curPort != MstarManager.sourcetype_hdmi1 && curPort != MstarManager.sourcetype_hdmi2)
		{
			ALOGW(TAG, "setMstar3DTo2D: NOT in HDMI mode, do nothing");
		}
		else
		{
			int mode3D = 0;

			switch (mMstar3DEvent)
			{
				case THREED_EVENT_FRAMEPACKING:
					ALOGV(TAG, "setMstar3DTo2D: mstar auto detect 3D mode FRAMEPACKING");
					mode3D = 1;
					break;
				case THREED_EVENT_SIDE_BY_SIDE:
					ALOGV(TAG, "setMstar3DTo2D: mstar auto detect 3D mode SIDE-BY-SIDE");
					mode3D = 3;
					break;
				case THREED_EVENT_TOP_AND_BOTTOM:
					ALOGV(TAG, "setMstar3DTo2D: mstar auto detect 3D mode TOP-AND-BOTTOM");
					mode3D = 2;
					break;
				default:
					ALOGV(TAG, "setMstar3DTo2D: mstar auto detect 3D mode OFF");
					mode3D = 0;
					break;
			}

			if (mode3D > 0)
			{
				ALOGV(TAG, "setMstar3DTo2D: mode[" + mode3D + "]");
				mMstarMgr.set3Dto2D(mode3D);
			}
		}

		ALOGV(TAG, "setMstar3DTo2D: EXIT");
	}

	/**
	 * Forces the fold into USER even when USER is active, then points the USER scene at the
	 * requested picture mode and applies its stored values; the index is not written to the table,
	 * so initSceneModeForPort restores the table value on the next reload.
	 */
	public boolean setPictureMode(int pictureMode)
	{
		boolean bRet = false;

		ALOGV(TAG, "setPictureMode: mode[" + pictureMode + "]");

		if (pictureMode > -1 && pictureMode < Constant.PIC_MODES_MAX)
		{
			transformToUserSceneMode(true);
			mSceneModes[mCurSceneMode].setPictureMode(pictureMode);
			
			int pm = mSceneModes[mCurSceneMode].pictureMode();
		
			if (doSetPictureMode(pm))
			{
				bRet = true;
			}
			else
			{
				ALOGE(TAG, "setPictureMode: doSetPictureMode failed!");
			}
		}
		else
		{
			ALOGE(TAG, "Invalid picture mode [" + pictureMode + "]");
		}
		
		return bRet;
	}

	
	/**
	 * Updates the cache, the native output and the table in that order, with no change check.
	 */
	public void setSPDIFMode(boolean on)
	{
		ALOGV(TAG, "setSPDIFMode: on[" + on + "]");

		mSPDIFOn = on;

		mSettingsNative.setSPDIF(on);

		mXMProp.setInt(KEY_PROP_SPDIF_ON, on?1:0);
		saveProp();
	}

	public boolean setSaturation(int value)
	{
		boolean bRet = true;
		ALOGV(TAG, "setSaturation: " + value);

		if (!setHSIC(-1, value, -1, -1))
		{
			ALOGE(TAG, "setContrast: set failed!");
			bRet = false;
		}

		return bRet;

	}
	
	public boolean setSceneMode(int mode)
	{
		ALOGV(TAG, "setSceneMode: mode[" + mode + "]");

		// Does nothing when mode is already current, since forceSet is false.
		return doSetSceneMode(mode, false);
	}

	/**
	 * Same fold-into-USER flow as setBacklight; e.g. UI 75 becomes raw sharpness 75/100*14-7 =
	 * 3.5.
	 */
	public boolean setSharpness(int sharpness)
	{
		boolean bRet = false;
		
		ALOGV(TAG, "setSharpness: sharpness[" + sharpness + "]");

		transformToUserSceneMode(false);

		int pictureMode = mSceneModes[mCurSceneMode].pictureMode();

		mPicModes[pictureMode].setUISharpness(sharpness);

		savePictureParams(mPicModes[pictureMode]);

		if (doSetSharpness(mPicModes[pictureMode].sharpness()))
		{
			bRet = true;
		}
		else
		{
			ALOGE(TAG, "setSharpness: doSetSharpness failed!");
		}
		
		return bRet;
	}
	/**
	 * After applying, derives a volume curve from ro.audio.volumecurve.def, 0 when empty, plus 2
	 * for MOVIE, and writes it both to the persist property and to the table.
	 */
	public boolean setSoundMode(int mode)
	{
		boolean bRet = false;
		
		ALOGV(TAG, "setSoundMode: mode[" + mode + "]");

		if (mode > -1 && mode < Constant.SND_MODES_MAX)
		{
			ALOGV(TAG, "setSoundMode: mode[" + mode + ":" +mSndModes[mode].name() + "]");

			transformToUserSceneMode(false);

			mSceneModes[mCurSceneMode].setSoundMode(mode);

			if (doSetSoundMode(mode))
			{
				mXMProp.setInt(KEY_SND_MODE_VAL, mode);
				mXMProp.set(KEY_SND_MODE_NAME, mSndModes[mode].name());

				int dbCurve = 0;
				String curveStr = SystemProperties.get("ro.audio.volumecurve.def");

				// A non-numeric value makes Integer.parseInt throw NumberFormatException out of
				// this call, after the sound mode was already applied.
				if (!curveStr.equals(""))
					dbCurve = Integer.parseInt(curveStr);

				ALOGV(TAG, "setSoundMode: [ro.audio.volumecurve.def=" + curveStr + ", DB=" + dbCurve + "]");

				switch (mode)
				{
					case Constant.SND_MODE_MOVIE:
						// E.g. a default curve of 3 becomes 5 for MOVIE.
						dbCurve += 2;
						break;
					default:
						break;
				}

				SystemProperties.set("persist.audio.volumecurve.type", String.valueOf(dbCurve));
				mXMProp.setInt("persist.audio.volumecurve.type", dbCurve);

				saveProp();		


				bRet = true;
			}
			else
			{
				ALOGE(TAG, "setSoundMode: doSetSoundMode failed!");
			}
		}
		else
		{
			ALOGE(TAG, "Invalid sound mode [" + mode + "]");
		}	
		
		return bRet;
	}

	public void setSpeakerMode(boolean on)
	{
		ALOGV(TAG, "setSpeakerMode: on[" + on + "]");

		mSPeakerOn = on;

		mSettingsNative.setSpeaker(on);
		mXMProp.setInt(KEY_PROP_SPEAKER_ON, on?1:0);
		saveProp();
	}

	/**
	 * Acts only when the value differs from the cache, which starts at -1, so the startup message
	 * always applies; on stops the thermald service through ctl.stop, off starts it through
	 * ctl.start.
	 */
	public void setThermalSwitch(boolean on) {
		int value =  on ? 1 : 0;
		if (mThermalOn != value) {
			ALOGV(TAG, "setThermalSwitch "+on);
			if(!on)
				SystemProperties.set("ctl.start", "thermald");
			else
				SystemProperties.set("ctl.stop", "thermald");
			mThermalOn = value;
			mXMProp.setInt(KEY_PROP_THERMAL, mThermalOn);
			saveProp();
		}
	}
}
