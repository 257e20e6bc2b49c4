/*
 * Drives the older background chain. Screen and call broadcasts become int codes in the
 * "screen_state" extra of a start of AndroidWhistler_ScreenOff_Service. That service starts or
 * stops AndroidWhistlerService according to static flags on AndroidWhistlerAppActivity, and a
 * supervisor alarm every two minutes sends it a code of its own. The detection service starts
 * AndroidWhistlerServiceMusic when a microphone block holds a whistle. The flags, the permission
 * mask and the detectionEnable preference outlive any one service, so they are reset before each
 * test. Each startCommand through a ServiceController stands for one delivered intent.
 */
package com.ZenreVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

/** 4.31: screen and call events, the supervisor, the detection service and the alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundDetectionTest {
    /**
     * This one application object receives the broadcasts and records the started and stopped
     * services that the helpers below read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    @Before
    public void setUp() {
        // Under this permission mask the ringing broadcast is forwarded; the second test puts in a
        // different mask under which it is not.
        AndroidWhistlerAppActivity.GlobalAllPermissionsGranted = 0b0010101010;
        AndroidWhistlerAppActivity.GlobalCallInProgress = false;
        AndroidWhistlerAppActivity.GlobalScreenOff = false;
        // apply() updates the in-memory preferences at once, so receivers that read them later in
        // the same test see true.
        prefs.edit().putBoolean("detectionEnable", true).apply();
        TestKit.recordPlayback();
    }

    /** Sends a broadcast as Android does and returns the code the receivers forward, -1 for a plain start, 0 for none. */
    private int forwarded(Intent event) {
        // Cleared first, so only the starts caused by this broadcast are inspected.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(event);
        // Receivers run on the main looper, so idling delivers the broadcast before the started
        // services are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        // Passes over starts of any other service, so only the forwarded start of the screen-off
        // service counts.
        while (start != null && !start.getComponent().getClassName().equals(AndroidWhistler_ScreenOff_Service.class.getName()))
            start = shadowOf(app).getNextStartedService();
        // A start that has no extra reads as -1, which is how the boot broadcast shows up; no
        // start at all reads as 0.
        return start == null ? 0 : start.getIntExtra("screen_state", -1);
    }

    private static Intent phone(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    private String nextStarted() {
        Intent next = shadowOf(app).getNextStartedService();
        // The short name keeps a leading dot, e.g. ".AndroidWhistlerService", because the class
        // sits in the app's own package.
        return next == null ? null : next.getComponent().getShortClassName();
    }

    /** The services stopped since the last call, in order. */
    private java.util.List<String> stopped() {
        java.util.List<String> names = new java.util.ArrayList<>();
        // Draining the queue also discards earlier stops, which the main test uses to ignore stops
        // it does not check.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) names.add(i.getComponent().getShortClassName());
        return names;
    }

    @Test
    public void screenAndCallEventsStartAndStopDetectionThroughTheScreenOffService() {
        // create() alone registers the receivers and schedules the supervisor alarm; no start
        // command has been delivered yet.
        ServiceController<AndroidWhistler_ScreenOff_Service> screenOff = Robolectric.buildService(AndroidWhistler_ScreenOff_Service.class).create();
        ShadowAlarmManager.ScheduledAlarm supervisor = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // 120000 ms means the supervisor runs every two minutes.
        assertEquals(120000, supervisor.getIntervalMs());
        assertEquals(AndroidWhistler_Supervisor_Service.class.getName(), shadowOf(supervisor.operation).getSavedIntent().getComponent().getClassName());

        // Codes by event: screen off 197620151, screen on 197620152, ringing and an outgoing call
        // both 197620153, idle 197620154. Boot forwards a start with no code.
        assertEquals(197620151, forwarded(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertEquals(197620152, forwarded(new Intent(Intent.ACTION_SCREEN_ON)));
        assertEquals(197620153, forwarded(phone(TelephonyManager.EXTRA_STATE_RINGING)));
        assertEquals(197620153, forwarded(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550100")));
        assertEquals(197620154, forwarded(phone(TelephonyManager.EXTRA_STATE_IDLE)));
        assertEquals(-1, forwarded(new Intent(Intent.ACTION_BOOT_COMPLETED)));

        // Both queues are emptied so that each command below is judged only by what it causes.
        shadowOf(app).clearStartedServices();
        stopped();
        // Each start id is one higher than the last, as the system numbers repeated starts of one
        // running service.
        screenOff.withIntent(new Intent().putExtra("screen_state", 197620151)).startCommand(0, 1);
        assertTrue(AndroidWhistlerAppActivity.GlobalScreenOff);
        assertEquals(".AndroidWhistlerService", nextStarted());
        // A call stops both detection and any alarm sound, even though the screen is still off.
        screenOff.withIntent(new Intent().putExtra("screen_state", 197620153)).startCommand(0, 2);
        assertTrue(AndroidWhistlerAppActivity.GlobalCallInProgress);
        assertEquals(java.util.List.of(".AndroidWhistlerService", ".AndroidWhistlerServiceMusic"), stopped());
        // 197620155 is the code the supervisor sends; during a call it starts nothing.
        screenOff.withIntent(new Intent().putExtra("screen_state", 197620155)).startCommand(0, 3);
        assertNull("no start during a call", nextStarted());
        // Idle clears the call flag and, with the screen still off, restarts detection.
        screenOff.withIntent(new Intent().putExtra("screen_state", 197620154)).startCommand(0, 4);
        assertFalse(AndroidWhistlerAppActivity.GlobalCallInProgress);
        assertEquals(".AndroidWhistlerService", nextStarted());
        screenOff.withIntent(new Intent().putExtra("screen_state", 197620152)).startCommand(0, 5);
        assertFalse(AndroidWhistlerAppActivity.GlobalScreenOff);
        assertEquals(java.util.List.of(".AndroidWhistlerService"), stopped());

        // The supervisor does not start detection itself; it forwards code 197620155 to the
        // screen-off service.
        Robolectric.buildService(AndroidWhistler_Supervisor_Service.class).create().startCommand(0, 1);
        Intent supervised = shadowOf(app).getNextStartedService();
        assertEquals(197620155, supervised.getIntExtra("screen_state", 0));
        // The screen has been on since code 197620152, so the supervisor's periodic check starts
        // nothing.
        screenOff.withIntent(supervised).startCommand(0, 6);
        assertNull("no start while the screen is on", nextStarted());

        // Destroying the screen-off service cancels the supervisor alarm, unregisters its
        // receivers and stops detection and the alarm sound.
        screenOff.destroy();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            assertFalse(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().endsWith("Supervisor_Service"));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertEquals(java.util.List.of(".AndroidWhistlerService", ".AndroidWhistlerServiceMusic"), stopped());
    }

    @Test
    public void receiversForwardNothingWhileDetectionIsOffAndNoCallsWithoutThePermission() {
        Robolectric.buildService(AndroidWhistler_ScreenOff_Service.class).create();
        AndroidWhistlerAppActivity.GlobalAllPermissionsGranted = 0b0001010101;
        assertEquals(0, forwarded(phone(TelephonyManager.EXTRA_STATE_RINGING)));
        assertEquals(197620151, forwarded(new Intent(Intent.ACTION_SCREEN_OFF)));
        prefs.edit().putBoolean("detectionEnable", false).apply();
        assertEquals(0, forwarded(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertEquals(0, forwarded(new Intent(Intent.ACTION_BOOT_COMPLETED)));
    }

    @Test
    public void theDetectionServiceStartsTheAlarmSoundOnAWhistleAtTheStoredSensitivity() throws Exception {
        // The sensitivity is stored as a string preference.
        prefs.edit().putString("selectSensitivity", "5").apply();
        short[] whistle = TestKit.tone(4410, 44100, 2500, 700);
        // The lambda returns the same block every time it is asked.
        TestKit.microphone(() -> whistle);
        ServiceController<AndroidWhistlerService> service = Robolectric.buildService(AndroidWhistlerService.class).create();
        // The CPU wake lock is already held after create(), before any start command.
        PowerManager.WakeLock cpu = ShadowPowerManager.getLatestWakeLock();
        assertTrue(cpu.isHeld());
        service.startCommand(0, 1);
        // Detection runs apart from this thread, so the test polls instead of checking right after
        // startCommand.
        assertTrue(TestKit.within5s(() -> shadowOf(app).peekNextStartedService() != null));
        assertEquals(".AndroidWhistlerServiceMusic", nextStarted());
        assertFalse("a whistle ends the loop", AndroidWhistlerApp.isRecording);
        assertEquals(java.util.List.of(".AndroidWhistlerServiceMusic"), stopped());
        service.destroy();
        // Destroying the service releases the CPU wake lock.
        assertFalse(cpu.isHeld());
    }

    @Test
    public void theDetectionServiceSkipsEverySecondBlockStartsNothingOnSilenceAndStopsWhenDestroyed() throws Exception {
        short[] whistle = TestKit.tone(4410, 44100, 2500, 8000), silence = new short[4410];
        // A one-element array lets the lambda count reads, since a captured local must be
        // effectively final.
        int[] reads = {0};
        // Reads alternate silence, whistle, silence, whistle; if every second block is skipped,
        // only reads 0, 2, 4… are analysed, all silent, so no sound is started.
        TestKit.microphone(() -> reads[0]++ % 2 == 1 ? whistle : silence);
        ServiceController<AndroidWhistlerService> service = Robolectric.buildService(AndroidWhistlerService.class).create().startCommand(0, 1);
        assertTrue(TestKit.within5s(() -> AndroidWhistlerApp.isRecording));
        // 300 ms leaves time for several reads before the test asserts that nothing started.
        Thread.sleep(300);
        assertNull(nextStarted());
        service.destroy();
        // Destroying the service ends the loop and clears the shared isRecording flag.
        assertFalse(AndroidWhistlerApp.isRecording);
    }

    @Test
    public void theAlarmSoundWakesTheScreenRaisesTheVolumeNotifiesAndStopsWhenItEnds() throws Exception {
        // maxVolume takes effect only together with the notification, which stays on here; sound 7
        // plays raw audio7.
        prefs.edit().putBoolean("maxVolume", true).putString("selectAudio", "7").apply();
        // Starting at 4 shows both the raise to 14 and the return to 4 when the service is
        // destroyed.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        ServiceController<AndroidWhistlerServiceMusic> music = Robolectric.buildService(AndroidWhistlerServiceMusic.class).create().startCommand(0, 1);
        PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
        assertTrue(screen.isHeld());
        assertEquals(14, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(TestKit.raw(R.raw.audio7), TestKit.played.get(0));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = shadowOf(notifications).getNotification(19760906);
        assertEquals("Whistle Detected!", note.extras.getString(Notification.EXTRA_TITLE));

        // Sending the content intent opens the notification activity, which stops the music
        // service and finishes at once.
        note.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(AndroidWhistlerNotificationActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(AndroidWhistlerNotificationActivity.class, tap).setup().get().isFinishing());
        assertEquals(java.util.List.of(".AndroidWhistlerServiceMusic"), stopped());

        // Moving the main looper past 500 ms lets the end of the sound be handled: the
        // notification is cancelled, the screen lock released and the service stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(501));
        assertNull(shadowOf(notifications).getNotification(19760906));
        assertFalse(screen.isHeld());
        assertTrue(shadowOf(music.get()).isStoppedBySelf());
        music.destroy();
        // Destroying the service restores the volume from before the raise.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void withoutAudioNotificationTheAlarmPlaysSound0AndPostsNothing() {
        // With audioNotification off the alarm plays sound 0 whatever selectAudio holds, and it
        // skips the notification and the volume boost.
        prefs.edit().putBoolean("audioNotification", false).putBoolean("maxVolume", true).apply();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        Robolectric.buildService(AndroidWhistlerServiceMusic.class).create().startCommand(0, 1);
        assertEquals(TestKit.raw(R.raw.audio0), TestKit.played.get(0));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals("no boost without the notification", 4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aSoundOutside1To17PlaysNothingAndTheAlarmServiceStopsItself() {
        // 19 lies outside the 1 to 17 range of sounds, so no resource is played.
        prefs.edit().putString("selectAudio", "19").apply();
        ServiceController<AndroidWhistlerServiceMusic> music = Robolectric.buildService(AndroidWhistlerServiceMusic.class).create().startCommand(0, 1);
        assertTrue(TestKit.played.isEmpty());
        assertTrue("so the screen wake lock is released", shadowOf(music.get()).isStoppedBySelf());
    }
}
