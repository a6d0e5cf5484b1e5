/*
 * Shows a floating quick-setting panel whose buttons switch the TV's 3D mode, picture scene mode
 * and game mode, take a screenshot, black out the screen, or reboot. Every button shares one
 * SettingButtonClicked listener, which records the pressed id and calls Set3DMode, SetPicMode,
 * SetGameMode, ScreenShot or ShutScreen, or runs a reboot command through Util.run with su. A
 * screenshot hides the panel, then a BackCmdRun thread runs screencap and posts the outcome to
 * BackgroundRunEndHandler, which toasts it and shows the panel again on the main looper. onCreate
 * must have run before ScreenShot, because it creates that handler.
 */
package mitv.ganfan.volchangelistener;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.xiaomi.Settings.Constant;
import com.xiaomi.Settings.TVSettingsManager;
import com.xiaomi.tv.MstarManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mitv.ganfan.mitvhotkeyserver.R;
import mitv.ganfan.mitvhotkeyserver.Util;

public class FloatSettingDialog extends AlertDialog  {
	protected Context mCtx;
	/**
	 * Id of the last clicked button, used by onStart to restore focus; 0 means no button has been
	 * pressed since the window was created.
	 */
	protected int mLastPressed;
	/**
	 * Message codes sent from BackCmdRun to BackgroundRunEndHandler; the handler treats both
	 * alike, and only the text carried in msg.obj differs.
	 */
	protected static final int BACKGROUND_RUN_END_SUCCESS=1;
	protected static final int BACKGROUND_RUN_END_FAILED=2;
	TVSettingsManager mTVSM;
	MstarManager mMSM;
	
	protected BackgroundRunEndHandler mBGRunEndHandler;
	
	public SettingButtonClicked mButton_Clicked;
	public Button mBtn_3DAuto;
	public Button mBtn_3DNone;
	public Button mBtn_3DLeftRight;
	public Button mBtn_3DUpDown;
	public Button mBtn_3DFrame;
	public Button mBtn_StdPic;
	public Button mBtn_FilmPic;
	public Button mBtn_VividPic;
	public Button mBtn_ScrShot;
	public Button mBtn_GameMode;
	public Button mBtn_ScrOff;
	public Button mBtn_UserPic;
	public Button mBtn_SportPic;
	public Button mBtn_Recovery;
	public Button mBtn_Reboot;
	
	public FloatSettingDialog(Context context) {
		super(context);
		mCtx=context;
	}
	
	public FloatSettingDialog(Context context, int theme)
	{
		super(context,theme);
		mCtx=context;
	}
	
	
	public FloatSettingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		mCtx=context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A system alert window type lets the panel appear over other apps when it is built from
		// the application context, as HotkeyListener does.
		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		this.setContentView(R.layout.mitvquicksettingbar);
		this.setTitle(R.string.app_name);
		this.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;  
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.dimAmount = 0.0f;
        lp.gravity = Gravity.CENTER;
        mButton_Clicked = new SettingButtonClicked();
        // The managers exist only after onCreate, and Set3DMode, SetPicMode and SetGameMode each
        // do nothing while theirs is null.
        this.mTVSM = new TVSettingsManager(mCtx);
        this.mMSM = new MstarManager();
		getWindow().setAttributes(lp);
		this.mBtn_3DAuto = this.findViewById(R.id.btn_3dauto);this.mBtn_3DAuto.setOnClickListener(this.mButton_Clicked);
		this.mBtn_3DNone = this.findViewById(R.id.btn_3dnone);this.mBtn_3DNone.setOnClickListener(this.mButton_Clicked);
		this.mBtn_3DLeftRight = this.findViewById(R.id.btn_3dleftright);this.mBtn_3DLeftRight.setOnClickListener(this.mButton_Clicked);
		this.mBtn_3DUpDown = this.findViewById(R.id.btn_3dupdown);this.mBtn_3DUpDown.setOnClickListener(this.mButton_Clicked);
		this.mBtn_3DFrame = this.findViewById(R.id.btn_3dframe);this.mBtn_3DFrame.setOnClickListener(this.mButton_Clicked);
		this.mBtn_StdPic = this.findViewById(R.id.btn_standard);this.mBtn_StdPic.setOnClickListener(this.mButton_Clicked);
		this.mBtn_VividPic = this.findViewById(R.id.btn_vivid);this.mBtn_VividPic.setOnClickListener(this.mButton_Clicked);
		this.mBtn_SportPic = this.findViewById(R.id.btn_sports);this.mBtn_SportPic.setOnClickListener(this.mButton_Clicked);
		this.mBtn_FilmPic = this.findViewById(R.id.btn_film);this.mBtn_FilmPic.setOnClickListener(this.mButton_Clicked);
		this.mBtn_GameMode = this.findViewById(R.id.btn_game);this.mBtn_GameMode.setOnClickListener(this.mButton_Clicked);
		this.mBtn_ScrShot = this.findViewById(R.id.btn_screen_shot);this.mBtn_ScrShot.setOnClickListener(this.mButton_Clicked);
		this.mBtn_ScrOff = this.findViewById(R.id.btn_closescreen);this.mBtn_ScrOff.setOnClickListener(this.mButton_Clicked);
		this.mBtn_UserPic = this.findViewById(R.id.btn_userpic);this.mBtn_UserPic.setOnClickListener(this.mButton_Clicked);
		this.mBtn_Recovery = this.findViewById(R.id.btn_recovery);this.mBtn_Recovery.setOnClickListener(this.mButton_Clicked);
		this.mBtn_Reboot= this.findViewById(R.id.btn_reboot);this.mBtn_Reboot.setOnClickListener(this.mButton_Clicked);
		mLastPressed = 0;
		
		// Bound to the main looper so the toast and show() in handleMessage run on the UI thread,
		// even though BackCmdRun posts from a worker thread.
		mBGRunEndHandler = new BackgroundRunEndHandler(this.mCtx.getMainLooper(),
				this);
	}
	
	//real-path for file system
	public static String GetStorageRoot(boolean bFirstUSB)
	{
		// Defaults to the primary external storage path; with bFirstUSB it lists /mnt/usb/ and
		// takes the first directory entry whose name contains "sd" but not "sdcard".
		String strRet = Environment.getExternalStorageDirectory().getAbsolutePath();
		if(bFirstUSB == true)
		{
			String strName = "";
			
			try {
				java.lang.Process pProc = Runtime.getRuntime().exec("ls -l /mnt/usb/");
				BufferedReader pIn = new BufferedReader(new InputStreamReader(pProc.getInputStream()));
				String strLine;
				
				while((strLine = pIn.readLine()) != null)
				{
					if(strLine.contains("drwx") == true)
					{
						// Splits on whitespace that follows a word boundary and keeps the last
						// token as the entry name; a line ending in " sda1" gives "sda1", so the
						// root becomes /mnt/usb/sda1.
						String[] strParts= strLine.split("\\b\\s");
						if(strParts != null) 
							strName = strParts[strParts.length-1];
						// Rejected names are cleared, so if no entry qualifies the loop ends with
						// an empty name and the default path is kept.
						if(strName.contains("sdcard") == true)
							strName = "";
						else if(strName.contains("sd") == false )
							strName = "";
						else
							break;
					}
				}
				pProc.destroy();
			}
			catch (Exception e)
			{
				// Any failure running or reading ls falls back to the default storage path.
				strName = ""; 
			}
			
			if(strName !="" )
				strRet = "/mnt/usb/"+strName.trim();
		}
		
		return strRet;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		if(mLastPressed != 0)
			this.findViewById(mLastPressed).requestFocus();
	}
	
	protected void Set3DMode(int iMode)
	{
		if(this.mTVSM != null)
		{
			// The panel is hidden while the 3D mode changes, then shown again after the toast.
			this.dismiss();
			this.mTVSM.set3DMode(iMode);
			Toast.makeText(mCtx, mCtx.getApplicationContext().getString(R.string.setting_3d_end), Toast.LENGTH_SHORT).show();
			this.show();
		}
	}
	
	protected void SetPicMode(int iMode)
	{
		// Sets the scene mode, then applies the non-game FRC steps when getPortStatus returns
		// false for the current port or the port lies outside 0 to sourcetype_vga + 1. Those steps
		// are mute, game mode 2, bypass 0, a 500 ms wait and unmute, the same as
		// SetGameMode(false).
		if(this.mTVSM != null)  this.mTVSM.setSceneMode(iMode);
		if(this.mMSM != null)
		{
			int iPort = mMSM.getCurrentPort();
			Boolean bTmp=false;
			if(iPort >= 0 && iPort <= MstarManager.sourcetype_vga + 1)
			bTmp = mMSM.getPortStatus(iPort);
			if(bTmp == false )
			{
				mMSM.setFRCMute(1);
				mMSM.setGameMode(2);
				mMSM.setFRCRGBBypass(0);
				// This sleep runs on the UI thread, since SetPicMode is called from onClick, so
				// the panel stalls for half a second.
				SystemClock.sleep(500);
				mMSM.setFRCMute(2);
			}
			Toast.makeText(mCtx, mCtx.getApplicationContext().getString(R.string.setting_pic_end), Toast.LENGTH_SHORT).show();
		}
	}
	
	@SuppressLint("SimpleDateFormat") 
	public void ScreenShot() 
	{
		String strPath,strCmd; 
		String strName;
		// The panel is dismissed before the capture command runs; BackgroundRunEndHandler shows it
		// again when the thread reports back.
		dismiss();
		if(HotkeyListener.bSaveToExternal != 0)
			strPath = GetStorageRoot(true);
		else
			strPath = GetStorageRoot(false);
		
		Date curDate =  new Date(System.currentTimeMillis());  
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss",Locale.CHINESE);  
        // The name is the current time to the second, a 14-digit string, so two shots within one
        // second get the same path.
        strName = formatter.format(curDate);
        strPath += HotkeyListener.SCREENSHOTDIR;
        try {
        	File dir = new File(strPath);
        	strCmd =  "mkdir "+strPath;
        	// The directory is created through su only when missing, and errors are ignored;
        	// BackCmdRun later reports failure if the image file does not exist.
        	if(dir.exists()== false) Util.run("su", strCmd);
        } catch (Exception e){};
        
        strName = strPath+"/"+strName+".png";
        strCmd = "screencap -p "+strName;
		// The capture runs on its own thread so su and screencap do not block the UI; the file
		// path goes along so the thread can check the result.
		BackCmdRun runner = new BackCmdRun(strCmd, this.mBGRunEndHandler,strName);
		Thread thd = new Thread(runner);
		thd.start();
	}
	
	public class SettingButtonClicked implements View.OnClickListener
	{

		@Override
		public void onClick(View v) 
		{
			String strCmd;
			if(v!= null)
			{
				// Stored before the action runs so onStart can restore focus to this button when
				// the panel is shown again.
				mLastPressed = v.getId();
				switch(v.getId())
				{
					case R.id.btn_3dauto:
						Set3DMode(Constant.THREED_MODE_ON);
						break;
					case R.id.btn_3dleftright:
						Set3DMode(Constant.THREED_MODE_SIDE_BY_SIDE);
						break;
					case R.id.btn_3dupdown:
						Set3DMode(Constant.THREED_MODE_TOP_AND_BOTTOM);
						break;
					case R.id.btn_3dframe:
						Set3DMode(Constant.THREED_MODE_FRAMEPACKING);
						break;
					case R.id.btn_3dnone:
						Set3DMode(Constant.THREED_MODE_OFF);
						break;
					case R.id.btn_standard:
						SetPicMode(Constant.SCENE_MODE_DEFAULT);
						break;
					case R.id.btn_vivid:
						SetPicMode(Constant.SCENE_MODE_PICTURE);
						break;
					case R.id.btn_film:
						SetPicMode(Constant.SCENE_MODE_MOVIE);
						break;
					case R.id.btn_sports:
						SetPicMode(Constant.SCENE_MODE_SPORTS);
						break;
					case R.id.btn_userpic:
						SetPicMode(Constant.SCENE_MODE_USER);
						break;
					case R.id.btn_game:
						// SetGameMode(true) returns true only if mute, bypass and the final unmute
						// all succeed, so any failed step shows the failure toast.
						if(SetGameMode(true) == true)
							Toast.makeText(mCtx, mCtx.getApplicationContext().getString(R.string.setting_game_mode_success), Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(mCtx, mCtx.getApplicationContext().getString(R.string.setting_game_mode_fail), Toast.LENGTH_SHORT).show();
						break;
					case R.id.btn_closescreen:
						ShutScreen();
						break;
					case R.id.btn_screen_shot:
						ScreenShot();
						break;
					case R.id.btn_reboot:
						// Reboot and recovery go through su; exceptions are swallowed, so a
						// failure shows no message.
						strCmd = "reboot";
	            		try {
	        				 Util.run("su", strCmd);
	        			 } catch (Exception e) {
	        			 }
						break;
					case R.id.btn_recovery:
						strCmd = "reboot recovery";
	            		try {
	        				 Util.run("su", strCmd);
	        			 } catch (Exception e) {
	        			 }
						break;
				}
			}
		} 
		
	}
	
	
	protected Boolean SetGameMode(boolean bGame)
	{
		// Starts false, so a null MstarManager or a failed first mute returns false without
		// touching any other setting.
		Boolean rt = false;
		if(mMSM != null )
		{
			rt = mMSM.setFRCMute(1);
			if(rt==true)
			{
				if(bGame == true)
				{
				mMSM.setGameMode(1);
				rt =mMSM.setFRCRGBBypass(6);
					if(rt == false)
					{
						// When bypass fails, game mode goes back to 2 and the picture is unmuted;
						// the result stays false.
						mMSM.setGameMode(2);
						SystemClock.sleep(500);
						mMSM.setFRCMute(2);
					}
					else
					{
						// When bypass succeeds, the result becomes the outcome of unmuting.
						SystemClock.sleep(500);
						rt = mMSM.setFRCMute(2);
					}
				}
				else
				{
					mMSM.setGameMode(2);
					rt =mMSM.setFRCRGBBypass(0);
					// On bypass failure the picture is still unmuted, but rt stays false and the
					// unmute result is not used.
					if(rt == false)
					{
						SystemClock.sleep(500);
						mMSM.setFRCMute(2);
					}
					else
					{
					SystemClock.sleep(500);
					rt = mMSM.setFRCMute(2);
					}
				}
			}
		}

		return rt;
	}

	
	
	/**
	 * Static, holding the dialog only through mDlg; it runs on the looper given at construction,
	 * which onCreate sets to the main looper.
	 */
	public static class BackgroundRunEndHandler extends Handler {

		FloatSettingDialog mDlg;

		public BackgroundRunEndHandler(Looper looper,
				FloatSettingDialog hl) {
			super(looper);
			this.mDlg = hl;
		}

		@Override
		public void handleMessage(Message msg) {
			// Both outcomes toast the text in msg.obj and re-show the panel that ScreenShot
			// dismissed; other codes are ignored.
			if (msg.what == FloatSettingDialog.BACKGROUND_RUN_END_FAILED
					|| msg.what == FloatSettingDialog.BACKGROUND_RUN_END_SUCCESS) {
				Toast.makeText(mDlg.mCtx, (String)msg.obj, Toast.LENGTH_SHORT).show();
				mDlg.show();
			}
		}
	}
	
	/**
	 * Runs one su command on a worker thread, checks that strName exists afterwards, then posts
	 * success with a saved-file message or failure with the screenshot-failed text.
	 */
	public class BackCmdRun implements Runnable {

		public String strCmd;
		public Handler mHdlr;
		public String strName;
		public BackCmdRun(String str, Handler hl, String name) {
			this.strCmd = str;
			this.mHdlr = hl;
			this.strName = name;
		}

		@Override
		public void run() {

			boolean bRet = false;
			String strMsg=null;
			
			try {
				// Waits 500 ms after ScreenShot dismissed the panel before the command runs.
				Thread.sleep(500);
				Util.run("su", this.strCmd);
				bRet = true;
			} catch (Exception e) {
			}
			
			
			if (bRet) 
			{
			 	File file = new File(strName);
			 	if(file.exists() == true)
			 	{
			 		bRet = true;
			 		String[] strTmp = strName.split("/");
			 		String strFile;
			 		if(strTmp.length > 0) strFile = strTmp[strTmp.length-1];
			 		else strFile="";
			 		// The storage label depends only on whether the path contains "sdcard"; a path
			 		// under /mnt/usb/sda1 gets the external label.
			 		if(strName.contains("sdcard") == true)
			 			strMsg = mCtx.getString(R.string.intenal_storage);
			 		else
			 			strMsg = mCtx.getString(R.string.external_storage);
			 		strMsg = strMsg + " "+ strFile + " " + mCtx.getString(R.string.message_saved);
			 	}
			 	else
			 		bRet = false;
			}
			
			Message msg;
			if (bRet) 
			{
				msg = mHdlr.obtainMessage(BACKGROUND_RUN_END_SUCCESS,strMsg);
			} 
			else 
			{
				msg = mHdlr.obtainMessage(BACKGROUND_RUN_END_FAILED,mCtx.getString(R.string.screenshot_failed));
			}
			mHdlr.sendMessage(msg);

		}
	}
	
	public void ShutScreen()
	{
		// Each call creates and shows a new black dialog; nothing here dismisses it.
		BlackDialog dlg = 	new BlackDialog(this.mCtx);
		dlg.show();
	}
	
	/**
	 * Covers the whole display with the blackdialog layout in a system alert window sized to the
	 * display's pixel width and height.
	 */
	public class BlackDialog extends AlertDialog
	{
		public BlackDialog(Context context) {
			super(context);
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			this.setContentView(R.layout.blackdialog);
			android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
			DisplayMetrics dm = new DisplayMetrics();
		    WindowManager wm = getWindow().getWindowManager();
		    wm.getDefaultDisplay().getMetrics(dm);
			lp.width = dm.widthPixels;  
	        lp.height = dm.heightPixels;
			this.getWindow().setAttributes(lp);
		}
	}
	
}
