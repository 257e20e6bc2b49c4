package com.ZenreVik;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.evtatro.android.xappad.AdController;

import java.util.Calendar;

/**
 * Stops detection during calls, and re-arms the repeating alarm at boot and when the phone returns
 * to idle.
 */
public class AndroidWhistlerServiceManager extends BroadcastReceiver
{
 private Bundle bundle;
 
 @Override
 public void onReceive(Context context,Intent intent)
 {      
 Intent intService1 = new Intent(context, AndroidWhistlerService.class);

 //PROCEED ON REBOOT SIGNAL START ---------------------------------------------------------------
 if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
 {
  AndroidWhistlerApp.CallInProgress = false;
  Toast.makeText(context, "PHONE BOOTED!!!!", Toast.LENGTH_LONG).show();

  //REGISTER REPEATING ALARM
  Intent myIntent = new Intent(context, AndroidWhistlerServiceAlarm.class);
  // Same target and request code 0 as the settings screen, so this replaces that alarm instead of
  // adding a second one.
  PendingIntent pendingIntent = PendingIntent.getService(context, 0, myIntent,0);
  AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
  Calendar calendar = Calendar.getInstance();
  calendar.setTimeInMillis(System.currentTimeMillis());
  calendar.add(Calendar.SECOND,1);//START IN 1 SEC
  //Start the repeated alarm; it will repeat every 10 minutes after the first occurence
  alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,  calendar.getTimeInMillis(),600000, pendingIntent);  
  
  //Notification push
  (new AdController(context,"YOUR_NOTIFICATION_SECTION_ID")).loadNotification();

 }
 
 //PROCEED ON OUTGOING CALL START ----------------------------------------------------------------
 else if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction()))
 {
  bundle = intent.getExtras();
  if (bundle != null)
  {
   // Set before stopping the service so the alarm service does not restart detection mid-call.
   AndroidWhistlerApp.CallInProgress = true;
   context.stopService(intService1);//STOP
  }
 }

 //PROCEED ON PHONE STATE CHANGE ----------------------------------------------------------- 
 else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()))
 {  
  String state = "";

  bundle = intent.getExtras();
  if (bundle != null)
  {
   // Only ringing and idle are handled; any other phone state changes nothing.
   state = bundle.getString(TelephonyManager.EXTRA_STATE);

   //STATE IS RINGING
   if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING))
   {
    AndroidWhistlerApp.CallInProgress = true;
    context.stopService(intService1); //STOP
   }
  
   //STATE IS IDLE
   if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE))
   {
    // Clearing the flag and re-arming the alarm 15 seconds out, then every 10 minutes, lets
    // detection resume after the call.
    AndroidWhistlerApp.CallInProgress = false;

    //Define what repeated intent we want
    Intent i = new Intent(context, AndroidWhistlerServiceAlarm.class);
    PendingIntent pendingIntent = PendingIntent.getService(context, 0, i, 0);
    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(System.currentTimeMillis());
    cal.add(Calendar.SECOND,15);//START IN 15 SEC
    //Start the repeated alarm; it will repeat every 10 minutes after the first occurence //600000 -> 10 MINUTES
    am.setRepeating(AlarmManager.RTC_WAKEUP,  cal.getTimeInMillis(),600000,pendingIntent);
   } 
  }
 }
}
}
