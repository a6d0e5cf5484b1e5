/*
 * Runs as a foreground service that watches system settings for changes to the music stream volume
 * and opens the floating quick-setting panel when the volume keys follow a set pattern.
 * SettingsContentObserver compares the current volume with the last one and posts an up or down
 * message to VolEventHandler on the main looper. The handler passes it to HandleVolMsg, which
 * keeps the pattern state and calls ActiveHotKey when the pattern completes. Static settings
 * loaded through SettingActivity.LoadProfile decide whether listening starts, and the start flag
 * is copied into UDPCmdService.bStarted.
 */
package mitv.ganfan.volchangelistener;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import mitv.ganfan.mitvhotkeyserver.R;
import mitv.ganfan.mitvhotkeyserver.SettingActivity;
import mitv.ganfan.udplistener.UDPCmdService;

public class HotkeyListener extends Service 
{
	
	protected SettingsContentObserver mVolOb;
	protected VolEventHandler mEH;
	public FloatSettingDialog m_dlgSettings;
	/**
	 * Pattern state: iLastType is 0 when no pattern is in progress and otherwise the last
	 * direction; iLoopCount counts downs that followed an up; lLastTime is the time of the last
	 * event in milliseconds.
	 */
	public int iLoopCount;
	public int iLastType;
	public long lLastTime;
	/**
	 * While false, the observer ignores every volume change, so the pattern never advances.
	 */
	public static boolean bStart=false;
	
	public static final int MSGTYPE_VOL_UP 	= 0x01;
	public static final int MSGTYPE_VOL_DOWN = 0x02;
	
	public static final String PROFILE_NAME="setting";
	public static final String HITTIME_INTERVAL="HitTimeInterval";
	public static final String AUTOSTART="AutoStart";
	public static final String SAVETOEXT="SaveToExternalStorage";
	public static final String SCREENSHOTDIR="/Screenshots";
	public static final String SCREENSHOTSOUND="/system/media/audio/ui/Unlock.ogg";
	/**
	 * Largest gap, in milliseconds, allowed between a direction change and the previous event;
	 * HandleVolMsg compares against it.
	 */
	public static int iHitInterval;
	public static int bAutoStart;
	public static int bSaveToExternal;
	
	
	private static final int NOTIFY_ID=1208;
	
	public static SharedPreferences mSP;
	
	
    protected void ResetCount()
    {
    	this.iLastType = 0;
    	this.iLoopCount = 0;
    	this.lLastTime = System.currentTimeMillis();
    }
    
	public HotkeyListener() 
	{
		ResetCount();
		m_dlgSettings = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		if(mSP == null)  SettingActivity.LoadProfile(getApplicationContext());
		// Listening starts only when the saved auto-start setting is nonzero.
		if(bAutoStart != 0) bStart = true;
		else
			bStart = false;

		if(bStart==true)
			UDPCmdService.bStarted = true;
		else
			UDPCmdService.bStarted = false;

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		mEH = new VolEventHandler(this.getMainLooper(),this);
		
		// A repeated start replaces the observer of the previous one.
		if(this.mVolOb != null )
			this.getApplicationContext().getContentResolver().unregisterContentObserver(mVolOb);
		// Registered on the whole Settings.System tree including descendants, so any system
		// setting change calls onChange; only a change in music volume leads to a message.
		mVolOb = new SettingsContentObserver(this.getApplicationContext(),mEH);
		this.getApplicationContext().getContentResolver().registerContentObserver
				(
					Settings.System.CONTENT_URI,
					true,
					mVolOb
				);
		
		this.ResetCount();
		m_dlgSettings = new FloatSettingDialog(this.getApplicationContext());

		if(bStart==true)
			UDPCmdService.bStarted = true;
		else
			UDPCmdService.bStarted = false;
		
		Notification.Builder nb = new Notification.Builder(this.getApplicationContext());
    	nb.setContentTitle(this.getApplicationContext().getText(R.string.app_name));
    	nb.setContentText(this.getApplicationContext().getText(R.string.state_service_started));
    	nb.setSmallIcon(R.drawable.ic_launcher);
    	Notification nc = nb.build();
    	// Runs in the foreground with a notification; START_STICKY asks the system to restart the
    	// service if it is killed.
    	startForeground(NOTIFY_ID,nc);
		return Service.START_STICKY;
	}
	

	@Override
	public void onDestroy()
	{
		if(this.mVolOb != null )
			this.getApplicationContext().getContentResolver().unregisterContentObserver(mVolOb);
		// Stopping this service also clears the UDP flag and stops UDPCmdService.
		UDPCmdService.bStarted = false;
		Intent udpintent = new Intent(this.getApplicationContext(),UDPCmdService.class);
		this.stopService(udpintent);
		stopForeground(true);
		if(this.m_dlgSettings != null )
			try
			{
				m_dlgSettings.dismiss();
			}
			catch (Exception e) {}
	}
	
	
	//ActiveHotKey
	public void ActiveHotKey()
	{
		// Creates the panel if needed and shows it only when it is not already visible, so
		// repeated patterns do not open a second window.
		if(m_dlgSettings == null)
			m_dlgSettings = new FloatSettingDialog(this.getApplicationContext());
		if(!m_dlgSettings.isShowing())
			m_dlgSettings.show();
	}
	
	public void HandleVolMsg(int iType)
	{
		// Only an up starts a pattern; a down with nothing in progress just resets. A down within
		// iHitInterval of an up adds one to the count, repeats of the same direction only refresh
		// the time, and a direction change after a longer gap restarts. With a 1000 ms interval,
		// up, down, up, down each under a second apart gives counts 1 then 2 and opens the panel.
		switch(iType)
		{
			case MSGTYPE_VOL_UP:
				//up
				if(this.iLastType == 0)
				{
					this.lLastTime = System.currentTimeMillis();
					this.iLastType = MSGTYPE_VOL_UP;
					this.iLoopCount = 0;
				}
				else if(this.iLastType == MSGTYPE_VOL_UP)
				{
					this.lLastTime = System.currentTimeMillis();
				}
				else
				{
					if( (System.currentTimeMillis() - this.lLastTime ) > HotkeyListener.iHitInterval )
					{
						this.lLastTime = System.currentTimeMillis();
						this.iLastType = MSGTYPE_VOL_UP;
						this.iLoopCount = 0;
					}
					else
					{
						// A quick up after a down keeps iLoopCount, so the next quick down can
						// complete the pattern.
						this.lLastTime = System.currentTimeMillis();
						this.iLastType = MSGTYPE_VOL_UP;
					}
				}
				break;
			case MSGTYPE_VOL_DOWN:
				//down
				if(this.iLastType == 0)
				{
					this.ResetCount();
				}
				else if(this.iLastType == MSGTYPE_VOL_DOWN)
				{
					this.lLastTime = System.currentTimeMillis();
				}
				else
				{
					if( (System.currentTimeMillis() - this.lLastTime ) > HotkeyListener.iHitInterval )
					{
						this.ResetCount();
					}
					else
					{
						this.lLastTime = System.currentTimeMillis();
						this.iLastType = MSGTYPE_VOL_DOWN;
						this.iLoopCount++;
						// iLastType is MSGTYPE_VOL_DOWN, which is 2, here, so the panel opens on
						// the second counted down.
						if(this.iLoopCount == this.iLastType)
						{
							this.ActiveHotKey();
							this.ResetCount();
						}
					}
				}
				break;
		}
	}
	
	public class SettingsContentObserver extends ContentObserver 
	{
		Context 		context;
		int previousVolume;
		Handler mHandler;
		
		public SettingsContentObserver(Context c, Handler handler) 
		{
			super(handler);
			context = c;
			mHandler = handler;
		
			AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		    previousVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		 
		@Override
		public boolean deliverSelfNotifications() 
		{
			return super.deliverSelfNotifications();
		}
		 
		@Override
		public void onChange(boolean selfChange) 
		{
			super.onChange(selfChange);
		 
			AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// While ignored, previousVolume is not updated, so the next handled change is measured
			// against the last volume seen while active.
			if( HotkeyListener.bStart == false )
				return;
			if(m_dlgSettings == null )
				return;
			int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			// A previous volume of 10 and a current one of 9 give delta 1 and a down message; an
			// equal volume sends nothing.
			int delta = previousVolume-currentVolume;
			
			   if(delta>0)
			   {
				   if(mHandler != null )
				   {
					   Message msg = mHandler.obtainMessage(HotkeyListener.MSGTYPE_VOL_DOWN);
					   mHandler.sendMessage(msg);
				   }
				   previousVolume=currentVolume;
			   }
			   else 
				   if(delta<0)
				   {
					   if(mHandler != null )
					   {
						   Message msg = mHandler.obtainMessage(HotkeyListener.MSGTYPE_VOL_UP);
						   mHandler.sendMessage(msg);
					   }
					   previousVolume=currentVolume;
				   }
		}
	}
	
	/**
	 * Created on the main looper in onStartCommand, so HandleVolMsg and showing the panel happen
	 * on the UI thread.
	 */
	protected static class VolEventHandler extends Handler 
	{	
		HotkeyListener mListener;
		
		public VolEventHandler(Looper looper, HotkeyListener hl) 
		{
			super(looper);
			mListener = hl;
		}

		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case HotkeyListener.MSGTYPE_VOL_UP:
					if(mListener != null ) mListener.HandleVolMsg(HotkeyListener.MSGTYPE_VOL_UP);
					break;
				case HotkeyListener.MSGTYPE_VOL_DOWN:
					if(mListener != null ) mListener.HandleVolMsg(HotkeyListener.MSGTYPE_VOL_DOWN);
					break;
			}
		}
	}
}
