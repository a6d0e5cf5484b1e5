/*
 * Settings screen that loads stored preferences into HotkeyListener's static fields, starts the
 * UDPCmdService and HotkeyListener services, and shows the current values in two checkboxes and a
 * timeout radio group. Click and check-change handlers then flip those same static fields and
 * write them back through an editor taken from HotkeyListener.mSP. LoadProfile has to run before
 * the editor is taken and before the controls are filled in, since both read what it sets. The
 * start and stop buttons only set static flags on the two service classes and persist nothing.
 */
package mitv.ganfan.mitvhotkeyserver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import mitv.ganfan.udplistener.UDPCmdService;
import mitv.ganfan.volchangelistener.HotkeyListener;
import mitv.ganfan.volchangelistener.Toast;

public class SettingActivity extends Activity
{

	/**
	 * Checked state mirrors HotkeyListener.bAutoStart, where any nonzero value means on.
	 */
	public CheckBox 			btnAutoStart;  //自动启动
	public CheckBox 			btnSaveExt; //保存到外置存储设备
	public Button  			btnStart; //启动 service
	public Button  			btnStop;  //停止 service
	public RadioGroup      	rdoTime; //定义选择定时时间的Group
	public static Intent     	mHotkeyListenServer = null; //按键代理服务
	/**
	 * Editor over HotkeyListener.mSP; left null when the preferences could not be opened.
	 */
	public SharedPreferences.Editor mSPE;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//全屏设置，隐藏窗口所有装饰
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature has to be called before setContentView, so these window calls stay
		// ahead of it.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_setting);
		
		
		// Fills HotkeyListener.mSP and the static settings that the editor and the controls below
		// read.
		LoadProfile(getApplicationContext());
		
        Intent udpIntent = new Intent (this, UDPCmdService.class); 
        if (udpIntent != null)
        {
        	startService(udpIntent);
        }

        
		mHotkeyListenServer = new Intent(this, HotkeyListener.class);
        if (mHotkeyListenServer != null)
        {
        	startService(mHotkeyListenServer);
        }
		
		// The editor is taken only when LoadProfile managed to open the preferences.
		if(HotkeyListener.mSP != null)
		{
			mSPE = HotkeyListener.mSP.edit();
		}

        
		btnAutoStart = findViewById(R.id.btn_set_autorun);
		btnSaveExt = findViewById(R.id.btn_set_savelocal);
		btnStart = findViewById(R.id.btn_start);
		btnStop = findViewById(R.id.btn_stop);
        rdoTime = findViewById(R.id.radioTime);


        if(HotkeyListener.bAutoStart != 0)
        {
            btnAutoStart.setChecked(true);
        }
        else
        {
            btnAutoStart.setChecked(false);
        }

        if(HotkeyListener.bSaveToExternal != 0)
        {
            btnSaveExt.setChecked(true);
        }
        else
        {
            btnSaveExt.setChecked(false);
        }
        
        TextView tv = findViewById(R.id.textOperateTimeout);
        String strLine = getApplicationContext().getString(R.string.setting_timeout_prompt);
        // Only 2000 and 3000 keep their value; any other in-range value falls to default and
        // becomes 4000. For example, a stored 2500 passes LoadProfile's 1000–5000 check, lands
        // here in default, and is set to 4000 with the 4000 ms radio checked. The rdoTime.check
        // calls run before SetEventHandle adds the listener, so this first selection is not
        // written back.
        switch(HotkeyListener.iHitInterval)
        {
        	case 3000:
        		HotkeyListener.iHitInterval = 3000;
        		tv.setText(strLine + "（"+ getApplicationContext().getString(R.string.setting_timeout_3000ms) + "）");
                rdoTime.check(R.id.radio3000ms);        		
        		break;
        	case 2000:
        		HotkeyListener.iHitInterval = 2000;
        		tv.setText(strLine + "（"+ getApplicationContext().getString(R.string.setting_timeout_2000ms) + "）");
                rdoTime.check(R.id.radio2000ms);        		
        		break;

        	case 4000:
        	default:
        		HotkeyListener.iHitInterval = 4000;
        		tv.setText(strLine + "（"+ getApplicationContext().getString(R.string.setting_timeout_4000ms) + "）");
                rdoTime.check(R.id.radio4000ms);        		
                break;

        }

        // Handlers go on only after the controls are filled in, so the initial setChecked and
        // check calls do not trigger writes.
        SetEventHandle();

	}
	
	/**
	 * Wires each control that was found to a handler that changes HotkeyListener's static
	 * settings. The toggle and radio handlers persist their change through mSPE.
	 */
	public void SetEventHandle()
	{
        if(btnStart != null)
        {
	        btnStart.setOnClickListener(new View.OnClickListener()
	        {
				@Override
				public void onClick(View v)
				{
					// Only sets the shared flags on both service classes; the services themselves
					// were already started in onCreate.
					HotkeyListener.bStart = true;
					UDPCmdService.bStarted = true;
					Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.state_service_started), Toast.LENGTH_SHORT).show();
				}
	        });
        }
        
        if(btnStop != null)
        {
	        btnStop.setOnClickListener(new View.OnClickListener()
	        {
				@Override
				public void onClick(View v)
				{
					HotkeyListener.bStart = false;
					UDPCmdService.bStarted = false;
					Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.state_service_stopped), Toast.LENGTH_SHORT).show();
				}
			});
        }
 
        if(btnAutoStart != null)
        {
        	btnAutoStart.setOnClickListener(new View.OnClickListener()
        	{
				@Override
				public void onClick(View v)
				{
			        // Toggles the int flag: 0 becomes 1, and any nonzero value becomes 0.
			        if(HotkeyListener.bAutoStart != 0)
			        {
			            HotkeyListener.bAutoStart = 0;
			        }
			        else
			        {
			            HotkeyListener.bAutoStart = 1;
			        }
			        
			        // Sets the checkbox explicitly from the new flag so the two cannot drift
			        // apart.
			        if(HotkeyListener.bAutoStart != 0)
			        {
			        	btnAutoStart.setChecked(true);
			        }
			        else
			        {
			        	btnAutoStart.setChecked(false);
			        }
			        mSPE.putInt(HotkeyListener.AUTOSTART, HotkeyListener.bAutoStart);
			        // apply() writes asynchronously, so the click returns without waiting on
			        // storage.
			        mSPE.apply();
				}
			});
        }
        
        if(rdoTime != null)
        {
        	rdoTime.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		        {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId)
					{
				        TextView tv = findViewById(R.id.textOperateTimeout);
				        String strLine = getApplicationContext().getString(R.string.setting_timeout_prompt);
				        
						// An unknown id leaves the interval unchanged, but the current value is
						// still written below.
						switch(checkedId)
						{
							case R.id.radio2000ms:
						        HotkeyListener.iHitInterval = 2000;
						        tv.setText(strLine + "（" + getApplicationContext().getString(R.string.setting_timeout_2000ms) + "）");
							break;
							
							case R.id.radio3000ms:
						        HotkeyListener.iHitInterval = 3000;
						        tv.setText(strLine + "（" + getApplicationContext().getString(R.string.setting_timeout_3000ms) + "）");
							break;
							
							case R.id.radio4000ms:
						        HotkeyListener.iHitInterval = 4000;
						        tv.setText(strLine + "（" + getApplicationContext().getString(R.string.setting_timeout_4000ms) + "）");
							break;
							
							default:
							break;
						}
				        mSPE.putInt(HotkeyListener.HITTIME_INTERVAL, HotkeyListener.iHitInterval);
				        mSPE.apply();
					}
        	});
        }
        
        
        if(btnSaveExt != null)
        {
        	btnSaveExt.setOnClickListener(new View.OnClickListener()
	        {
				@Override
				public void onClick(View v)
				{
			        // Same 0/1 toggle and checkbox sync as the auto-start handler, for the
			        // save-to-external flag.
			        if(HotkeyListener.bSaveToExternal != 0)
			        {
			            HotkeyListener.bSaveToExternal = 0;
			        }
			        else
			        {
			        	HotkeyListener.bSaveToExternal = 1;
			        }
			        if(HotkeyListener.bSaveToExternal != 0)
			        {
			        	btnSaveExt.setChecked(true);
			        }
			        else
			        {
			        	btnSaveExt.setChecked(false);
			        }
			        
			        mSPE.putInt(HotkeyListener.SAVETOEXT, HotkeyListener.bSaveToExternal);
			        mSPE.apply();
				}
			});
        }


	}
	

	
	
	/**
	 * Static, so the settings can be loaded from any Context. Keys that are missing default to
	 * 4000 ms, 0 and 0.
	 */
	public static void LoadProfile(Context ctx)
	{
		try
		{
			HotkeyListener.mSP	= ctx.getSharedPreferences(HotkeyListener.PROFILE_NAME, MODE_PRIVATE);
		}
		catch(Exception e)
		{
			// On failure mSP becomes null, and the else branch below resets all three settings to
			// defaults.
			HotkeyListener.iHitInterval = 4000;
			HotkeyListener.mSP = null;
		}
		
		if(HotkeyListener.mSP != null)
		{
	        HotkeyListener.iHitInterval = HotkeyListener.mSP.getInt(HotkeyListener.HITTIME_INTERVAL, 4000);
	        // Out-of-range values are replaced: a stored 500 or 6000 becomes 4000, while 1000 and
	        // 5000 are kept.
	        if((HotkeyListener.iHitInterval < 1000) ||(HotkeyListener.iHitInterval > 5000))
	        {
	        	HotkeyListener.iHitInterval = 4000;
	        }
	        HotkeyListener.bSaveToExternal = HotkeyListener.mSP.getInt(HotkeyListener.SAVETOEXT, 0);
	        HotkeyListener.bAutoStart = HotkeyListener.mSP.getInt(HotkeyListener.AUTOSTART, 0);
	        
	        
		}
		else
		{
			HotkeyListener.bSaveToExternal = 0;
			HotkeyListener.bAutoStart = 0;
			HotkeyListener.iHitInterval = 4000;
		}
	}

}
