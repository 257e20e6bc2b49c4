/*
 * Turns system broadcasts into integer status codes and passes them as the screen_state extra to
 * AndroidWhistler_ScreenOff_Service, but only while the detectionEnable preference is true. Boot
 * completion starts that service with no extra, screen off and screen on send their own codes, and
 * call broadcasts are handled only when AndroidWhistlerAppActivity.GlobalAllPermissionsGranted
 * equals 170. The service itself registers an instance of this receiver for screen on and off.
 */
package com.ZenreVik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

public class AndroidWhistler_ScreenOff_BroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * Last code sent; it starts at the same none code that the service uses as its default.
	 */
	int istatus = 197620150;
	Bundle bundle;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(ReadDetectorState(context)){
	        // The boot intent carries no screen_state, so the service reads its default none code
	        // and only its onCreate setup has an effect.
	        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
	        	Intent mIntent = new Intent(context, AndroidWhistler_ScreenOff_Service.class);
	            context.startService(mIntent);
	        }
	        
			if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
				istatus = 197620151; // screen off code
	    		Intent mIntent = new Intent(context, AndroidWhistler_ScreenOff_Service.class);
	    		mIntent.putExtra("screen_state", istatus);
	    		context.startService(mIntent);  	
			}else if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
	    		istatus = 197620152; // screen on code
	    		Intent mIntent = new Intent(context, AndroidWhistler_ScreenOff_Service.class);
	    		mIntent.putExtra("screen_state", istatus);
	    		context.startService(mIntent);  			
			}
			
			
			
			if(AndroidWhistlerAppActivity.GlobalAllPermissionsGranted == 170){
			//Outgoing Calls					
			if ("android.intent.action.NEW_OUTGOING_CALL".equals(intent.getAction())) {
				bundle = intent.getExtras();
				// Only the return is governed by this check; the lines below run whenever the
				// extras are present.
				if (null == bundle)
					return;
					istatus = 197620153; // ringing code
		    		Intent mIntent = new Intent(context, AndroidWhistler_ScreenOff_Service.class);
		    		mIntent.putExtra("screen_state", istatus);
		    		context.startService(mIntent); 
		    		
			}else if("android.intent.action.PHONE_STATE".equals(intent.getAction())) {
				bundle = intent.getExtras();
				if (null == bundle)
					return;
				// The state is compared ignoring case; an off-hook state matches neither branch,
				// so nothing is sent for it.
				String state = bundle.getString(TelephonyManager.EXTRA_STATE);
			
				if (null != state && state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
					istatus = 197620153; // ringing code
		    		Intent mIntent = new Intent(context, AndroidWhistler_ScreenOff_Service.class);
		    		mIntent.putExtra("screen_state", istatus);
		    		context.startService(mIntent); 					
				}
				
				if (null != state	&& state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
					istatus = 197620154; // idle code
		    		Intent mIntent = new Intent(context, AndroidWhistler_ScreenOff_Service.class);
		    		mIntent.putExtra("screen_state", istatus);
		    		context.startService(mIntent); 					
				}
			}
		}
	  }
	}
	
	/**
	 * Defaults to false, so detection stays off until the preference has been written as true.
	 */
	private boolean ReadDetectorState(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean state = pref.getBoolean("detectionEnable", false);
		return state;
	}
	
}
