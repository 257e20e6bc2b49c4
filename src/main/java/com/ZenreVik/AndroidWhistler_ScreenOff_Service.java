/*
 * Coordinates when AndroidWhistlerService runs. onCreate registers the screen on/off receiver and
 * schedules a repeating alarm that starts AndroidWhistler_Supervisor_Service. onStartCommand reads
 * the screen_state code, updates the static flags GlobalScreenOff and GlobalCallInProgress on
 * AndroidWhistlerAppActivity, and stops or starts the whistle service. The whistle service is only
 * started when it is not already running, no call is in progress, the screen is off and
 * detectionEnable is true. onDestroy cancels the alarm, unregisters the receiver and stops both
 * the whistle and music services.
 */
package com.ZenreVik;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class AndroidWhistler_ScreenOff_Service extends Service {
	
	/**
	 * Stays null until onCreate registers it; onDestroy checks this before unregistering.
	 */
	BroadcastReceiver mReceiver = null;
	AlarmManager alarmManager;
	PendingIntent pendingIntent;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

    	// Registered at runtime, so screen on and off events reach the receiver only while this
    	// service is alive.
    	IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    	filter.addAction(Intent.ACTION_SCREEN_OFF);
    	mReceiver = new AndroidWhistler_ScreenOff_BroadcastReceiver();
    	registerReceiver(mReceiver, filter);
    	
    	//Supervisor
    	pendingIntent = PendingIntent.getService(this, 0, new Intent(this, AndroidWhistler_Supervisor_Service.class), 0);
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// The first alarm is wall-clock now plus one second, matching RTC_WAKEUP, which also wakes
		// the device to deliver it.
		calendar.add(Calendar.SECOND, 1);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 1000*120, pendingIntent);  //starts after 1 second , repeats every 2 minutes

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Defaults to the none code, which matches no branch below.
		long screenstate = 197620150; //none state code
		
		// When the system recreates this sticky service it passes a null intent; the resulting
		// exception is caught and the none code is kept.
		try {
			screenstate = intent.getIntExtra("screen_state", 197620150); //none state code
		} catch (Exception e) {
			screenstate = 197620150; //none state code
		}
		
		
		// Screen on clears the flag and stops the whistle service.
		if(screenstate == 197620152){  //TURN_ON SCREEN
			AndroidWhistlerAppActivity.GlobalScreenOff = false;
			
			Intent whistle_intent = new Intent(this,AndroidWhistlerService.class);
			stopService(whistle_intent);
			
		}else if(screenstate == 197620151){  //TURN_OFF SCREEN
			AndroidWhistlerAppActivity.GlobalScreenOff = true;
			
			// The same four conditions guard every start of the whistle service in this method:
			// not already running, no call, screen off, and detection enabled.
			if (!isMyServiceRunning()){
				if(!AndroidWhistlerAppActivity.GlobalCallInProgress && AndroidWhistlerAppActivity.GlobalScreenOff){
					if(ReadDetectorState(this)){
						Intent whistle_intent = new Intent(this, AndroidWhistlerService.class);
						startService(whistle_intent);
					}
				}
			}
			
		}else if(screenstate == 197620153){  //RINGING STATE
			// Ringing, or an outgoing call, stops both the whistle and the music services.
			AndroidWhistlerAppActivity.GlobalCallInProgress = true;
			
			Intent whistle_intent = new Intent(this, AndroidWhistlerService.class);
			Intent musicservice_intent = new Intent(this, AndroidWhistlerServiceMusic.class);
			stopService(whistle_intent);
			stopService(musicservice_intent);
			
		}else if(screenstate == 197620154){  //IDLE STATE
			// When the call ends, the whistle service restarts only if the screen is still off.
			AndroidWhistlerAppActivity.GlobalCallInProgress = false;
			
			if (!isMyServiceRunning()){
				if(!AndroidWhistlerAppActivity.GlobalCallInProgress && AndroidWhistlerAppActivity.GlobalScreenOff){
					if(ReadDetectorState(this)){
						Intent whistle_intent = new Intent(this, AndroidWhistlerService.class);
						startService(whistle_intent);
					}
				}
			}
		}else if(screenstate == 197620155){  //SUPERVISOR UPDATE
			if (!isMyServiceRunning()){
				if(!AndroidWhistlerAppActivity.GlobalCallInProgress && AndroidWhistlerAppActivity.GlobalScreenOff){
					if(ReadDetectorState(this)){
						Intent whistle_intent = new Intent(this, AndroidWhistlerService.class);
						startService(whistle_intent);
					}
				}
			}
		}
		
		// START_STICKY makes the system recreate the service after it is killed, which is why a
		// null intent is handled above.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		
		// alarmManager is set in onCreate, so it is non-null here; cancelling stops the supervisor
		// from starting this service again.
		alarmManager.cancel(pendingIntent);
		if(mReceiver != null){
			unregisterReceiver(mReceiver);
		}
		Intent destroy_intent = new Intent(this, AndroidWhistlerService.class);
		Intent destroy_musicservice_intent = new Intent(this, AndroidWhistlerServiceMusic.class);
		stopService(destroy_intent);
		stopService(destroy_musicservice_intent);
	}
	
	/**
	 * Scans all running services for AndroidWhistlerService by class name; the music service is
	 * not checked.
	 */
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (AndroidWhistlerService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	private boolean ReadDetectorState(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean state = pref.getBoolean("detectionEnable", false);
		return state;
	}
	
}
