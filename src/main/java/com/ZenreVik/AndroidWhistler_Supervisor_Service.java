/*
 * Started by the repeating alarm every two minutes; each start sends the supervisor code to
 * AndroidWhistler_ScreenOff_Service, which starts that service if it was not running and makes it
 * recheck whether the whistle service should run.
 */
package com.ZenreVik;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AndroidWhistler_Supervisor_Service extends Service {

	int istatus = 197620150;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
			istatus = 197620155; // supervisor call to make sure receiver is running
    		Intent mIntent = new Intent(this, AndroidWhistler_ScreenOff_Service.class);
    		mIntent.putExtra("screen_state", istatus);
    		startService(mIntent);  
	
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		
	}
		
}
