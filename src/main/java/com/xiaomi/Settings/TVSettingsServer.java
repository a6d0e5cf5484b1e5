package com.xiaomi.Settings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ServiceManager;

/**
 * Started by TVSettingsManager with the action Constant.TVSETTINGS_SERVICE: creates the
 * TV-settings service and registers it under that name, where TVSettingsManager looks it up.
 */
public class TVSettingsServer extends Service
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Clients get the binder from ServiceManager, not from a bind, so onBind returns null.
		ServiceManager.addService(Constant.TVSETTINGS_SERVICE, new TVSettingsService(this));
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
