/*
 * Handles screen broadcasts. Screen off may start the whistle detector service and schedules a
 * repeating wake-up alarm for AndroidWhistlerServiceAlarm. Screen on stops the detector service.
 */
package com.ZenreVik;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class AndroidWhistlerSleepBroadcastReceiver extends BroadcastReceiver
{
    AndroidWhistlerSleepBroadcastReceiver(AndroidWhistlerServiceAlarm whistlesService)
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent launchThis = new Intent(context, AndroidWhistlerService.class);
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
        {
            boolean DetectorEnabledFromPrefs = ReadDetectorState(context);
            // Detection starts only when detectionEnable is true (default false) and the app-wide
            // CallInProgress flag is clear.
            if (DetectorEnabledFromPrefs && !AndroidWhistlerApp.CallInProgress)
            {
                context.startService(launchThis);
            }
            // The alarm is set whether or not detection started.
            Intent myIntent = new Intent(context, AndroidWhistlerServiceAlarm.class);
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, myIntent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.SECOND, 10);
            // It first fires 10 seconds from now, then every 1000 * 60 * 10 = 600000 ms (10
            // minutes). A matching PendingIntent replaces the earlier alarm, so repeated
            // screen-off events do not stack alarms.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 1000*60*10, pendingIntent);
        }
        else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
        {
            // Only the detector service is stopped; the repeating alarm stays scheduled.
            context.stopService(launchThis);
        }
    }

    private boolean ReadDetectorState(Context ctx)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean DetectorEnabledFromPrefs = prefs.getBoolean("detectionEnable", false);
        return DetectorEnabledFromPrefs;
    }
}
