/*
 * Service fired by the repeating alarm, which decides whether to start AndroidWhistlerService. On
 * creation it registers AndroidWhistlerSleepBroadcastReceiver for screen on and off broadcasts,
 * and it unregisters it on destroy. Each start command starts detection only if the detection
 * service is not already running, the checkbox preference is on, no call is flagged and the screen
 * is off.
 */
package com.ZenreVik;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

public class AndroidWhistlerServiceAlarm extends Service {
     
   /**
    * Holds the receiver registered in onCreate, so onDestroy can unregister that same instance.
    */
   public static BroadcastReceiver screenoffReceiver;

  @Override
  public void onCreate() {
    IntentFilter localIntentFilter = new IntentFilter("android.intent.action.SCREEN_ON");
	localIntentFilter.addAction("android.intent.action.SCREEN_OFF");
    screenoffReceiver=new AndroidWhistlerSleepBroadcastReceiver(this);
    registerReceiver(screenoffReceiver, localIntentFilter);
  }

       
  @Override
  public IBinder onBind(Intent intent) {
      return null;
  }
  
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {	 	  
	    boolean detectorEnabled=ReadDetectorState();//read detector state from settings
	    boolean runningAlreadyFlag = isMyServiceRunning();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    boolean Operating = pm.isScreenOn();
			        
        	// For example, with detection enabled and the screen off but AndroidWhistlerService
        	// already listed as running, nothing is started, so alarm ticks do not launch a second
        	// detector.
        	if (runningAlreadyFlag==false && detectorEnabled==true && AndroidWhistlerApp.CallInProgress==false && Operating==false)
        	{	   final Intent serviceLauncher = new Intent(AndroidWhistlerServiceAlarm.this, AndroidWhistlerService.class);
        		startService(serviceLauncher);         
        	}

    return Service.START_STICKY;
    	
  }
 
  
  
  
  @Override
  public boolean onUnbind(Intent intent) {       
	  return super.onUnbind(intent);
  }

    
  @Override
  public void onDestroy() {
	unregisterReceiver(screenoffReceiver);
  }


  
  /**
   * Same scan as in the settings activity: true when a running service has
   * AndroidWhistlerService's class name.
   */
  private boolean isMyServiceRunning() {
      boolean isItRunning=false;  
	  ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
      for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
          if (AndroidWhistlerService.class.getName().equals(service.service.getClassName())) {
              isItRunning = true;
              break;
          }
          else 
        	 isItRunning = false;
      } 
      return isItRunning;
  }

 

  /**
   * Reads detectionEnable with a default of false, so detection stays off until the checkbox value
   * has been stored.
   */
  private boolean ReadDetectorState () {
  	boolean DetectorEnabledFromPrefs;
	
  	final SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
  	DetectorEnabledFromPrefs = prefs.getBoolean("detectionEnable", false);
  		
  	return DetectorEnabledFromPrefs;     	
  }
  
  
}
