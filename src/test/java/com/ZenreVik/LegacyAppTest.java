/*
 * Tests the older preference-based app. The detectionEnable entry in AndroidWhistlerApp arms or
 * cancels a repeating ten-minute alarm on AndroidWhistlerServiceAlarm. That service starts
 * AndroidWhistlerService only when detection is on, no call is active, the screen is off and the
 * service is not already running. Screen, boot and call broadcasts start, stop or re-arm
 * detection. The static CallInProgress and isRecording fields and the default preferences are
 * shared, so setup resets them.
 */
package com.ZenreVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** 3.3: the preference screen, the alarm service, the sleep receiver and the boot/call receiver. */
@RunWith(RobolectricTestRunner.class)
public class LegacyAppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Before
    public void setUp() {
        AndroidWhistlerApp.CallInProgress = false;
        prefs.edit().putBoolean("detectionEnable", true).apply();
        TestKit.recordPlayback();
    }

    /** The alarm on AndroidWhistlerServiceAlarm: every 10 minutes, first after the given delay. */
    private void assertDetectionAlarm(long before, long delay) {
        // peek returns the earliest scheduled alarm, which is the detection alarm when it is the
        // only one armed.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(600000, alarm.getIntervalMs());
        // Bounds the trigger from both sides, e.g. before 1000, armed at 1003 with delay 1000
        // gives trigger 2003; checked at 1005, 2003−1000=1003≥1000 and 2003−1005=998≤1000.
        assertTrue(alarm.getTriggerAtMs() - before >= delay && alarm.getTriggerAtMs() - System.currentTimeMillis() <= delay);
        assertEquals(AndroidWhistlerServiceAlarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    private String nextStopped() {
        Intent next = shadowOf(app).getNextStoppedService();
        // Short names keep a leading dot, e.g. ".AndroidWhistlerService".
        return next == null ? null : next.getComponent().getShortClassName();
    }

    private void broadcast(Intent event) {
        app.sendBroadcast(event);
        // Idling lets registered receivers handle the broadcast before the test reads services or
        // alarms.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void whistleServiceRuns() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, AndroidWhistlerService.class);
        // Fakes the running-services list so that AndroidWhistlerService appears to be running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
    }

    private AlertDialog clickAndGetDialog(ListView list, String key) {
        TestKit.clickPreference(list, key);
        // Returns the latest dialog, so if the click opened no dialog an older one would come
        // back.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets the button's handler finish its work before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detectionEnableArmsAndCancelsTheTenMinuteAlarm() {
        // Starting with detection off makes the first click turn it on.
        prefs.edit().putBoolean("detectionEnable", false).apply();
        ListView list = Robolectric.buildActivity(AndroidWhistlerApp.class).setup().get().getListView();
        // Taken before the click, so the alarm's trigger time can be bounded from below.
        long before = System.currentTimeMillis();
        TestKit.clickPreference(list, "detectionEnable");
        // Turning detection on arms the alarm to fire first after 1 s.
        assertDetectionAlarm(before, 1000);

        // isRecording and a running service are faked so that turning detection off has something
        // to clear and stop.
        AndroidWhistlerApp.isRecording = true;
        whistleServiceRuns();
        TestKit.clickPreference(list, "detectionEnable");
        // Once the alarm is cancelled, peek returns null.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertFalse(AndroidWhistlerApp.isRecording);
        assertEquals(".AndroidWhistlerService", nextStopped());
    }

    @Test
    public void theScreenPreviewsShowsDialogsOpensLinksAndAsksOnBack() {
        // Sound 17, the top of the range, plays raw audio17.
        prefs.edit().putString("selectAudio", "17").apply();
        AndroidWhistlerApp screen = Robolectric.buildActivity(AndroidWhistlerApp.class).setup().get();
        ListView list = screen.getListView();
        TestKit.clickPreference(list, "testPlayback");
        assertEquals(TestKit.raw(R.raw.audio17), TestKit.played.get(0));
        // The last recorded player is the preview; a second click releases it, leaving it in END.
        ShadowMediaPlayer preview = TestKit.players.get(TestKit.players.size() - 1);
        TestKit.clickPreference(list, "testPlayback");
        assertEquals(ShadowMediaPlayer.State.END, preview.getState());

        AlertDialog help = clickAndGetDialog(list, "helpWindow");
        assertEquals("Whistle Phone Finder", shadowOf(help).getTitle());
        assertTrue(shadowOf(help).getMessage().toString().startsWith("QUICK HELP"));
        assertTrue(shadowOf(clickAndGetDialog(list, "aboutWindow")).getMessage().toString().contains("Version: 3.3 (PRO)"));
        TestKit.clickPreference(list, "onlineAppInfo");
        assertEquals(Uri.parse("http://apps.example/whistlepro"), shadowOf(app).getNextStartedActivity().getData());
        TestKit.clickPreference(list, "onlineAds");
        assertEquals("ad.leadboltads.net", shadowOf(app).getNextStartedActivity().getData().getHost());
        press(clickAndGetDialog(list, "pushNotifications"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse("http://opt.leadbolt.com"), shadowOf(app).getNextStartedActivity().getData());

        // The preview is restarted so that Back can be seen releasing it before the confirmation
        // dialog opens.
        TestKit.clickPreference(list, "testPlayback");
        preview = TestKit.players.get(TestKit.players.size() - 1);
        screen.onBackPressed();
        assertEquals("Back releases the preview", ShadowMediaPlayer.State.END, preview.getState());
        AlertDialog back = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        press(back, AlertDialog.BUTTON_POSITIVE);
        assertFalse("Да! loads the app wall and stays", screen.isFinishing());
        screen.onBackPressed();
        // The negative button is the one that finishes the screen.
        press((AlertDialog) ShadowAlertDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theAlarmServiceStartsDetectionOnlyWhenEnabledIdleAndTheScreenIsOff() {
        // create() registers the screen-off receiver, which is checked straight away.
        ServiceController<AndroidWhistlerServiceAlarm> alarm = Robolectric.buildService(AndroidWhistlerServiceAlarm.class).create();
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        alarm.startCommand(0, 1);
        assertNull("the screen is on", shadowOf(app).getNextStartedService());
        // The next commands lift one blocker at a time: screen off, then the call cleared, then
        // the service reported as running.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        AndroidWhistlerApp.CallInProgress = true;
        alarm.startCommand(0, 2);
        assertNull("a call is in progress", shadowOf(app).getNextStartedService());
        AndroidWhistlerApp.CallInProgress = false;
        alarm.startCommand(0, 3);
        assertEquals(AndroidWhistlerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        whistleServiceRuns();
        alarm.startCommand(0, 4);
        assertNull("it runs already", shadowOf(app).getNextStartedService());
    }

    @Test
    public void theSleepReceiverStartsDetectionOnScreenOffAndReArmsTheAlarm() {
        // Creating the alarm service registers the receiver for the screen broadcasts below.
        Robolectric.buildService(AndroidWhistlerServiceAlarm.class).create();
        long before = System.currentTimeMillis();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(AndroidWhistlerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Screen off also re-arms the alarm with a first delay of 10 s.
        assertDetectionAlarm(before, 10000);
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(".AndroidWhistlerService", nextStopped());

        prefs.edit().putBoolean("detectionEnable", false).apply();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull("detection is off", shadowOf(app).getNextStartedService());
    }

    @Test
    public void bootArmsTheAlarmCallsStopDetectionAndIdleReArmsIt() {
        // Detection off and a flagged call show that boot clears the flag and arms the alarm
        // whatever detectionEnable holds.
        prefs.edit().putBoolean("detectionEnable", false).apply();
        AndroidWhistlerApp.CallInProgress = true;
        long before = System.currentTimeMillis();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(AndroidWhistlerApp.CallInProgress);
        assertEquals("PHONE BOOTED!!!!", ShadowToast.getTextOfLatestToast());
        assertDetectionAlarm(before, 1000);

        // An outgoing call sets the flag and stops detection.
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550100"));
        assertTrue(AndroidWhistlerApp.CallInProgress);
        assertEquals(".AndroidWhistlerService", nextStopped());
        Intent phone = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // Taken again so the 15 s re-arm after idle is bounded from this moment.
        before = System.currentTimeMillis();
        broadcast(phone.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        assertFalse(AndroidWhistlerApp.CallInProgress);
        assertDetectionAlarm(before, 15000);
        // The same intent is reused; putExtra replaces the earlier state value.
        broadcast(phone.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertTrue(AndroidWhistlerApp.CallInProgress);
        assertEquals(".AndroidWhistlerService", nextStopped());
    }
}
