/*
 * Tests the newer path. The Home switch in MainActivity asks for the microphone permission, then
 * starts or stops WhistleDetectionForegroundService with an action string. The service reads the
 * microphone apart from the test thread, plays the stored sound once per whistle at the stored
 * volume and restores the volume afterwards. State passes through MainActivity's static GLOBAL
 * flags, which setup resets because they survive between tests.
 */
package com.ZenreVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** 4.37: the Home switch, its permission answers, and the foreground detection service. */
@RunWith(RobolectricTestRunner.class)
public class DetectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private MainActivity activity;
    /**
     * Volatile so that a block the test assigns is seen by the service's reading thread; 1024
     * zeros is silence.
     */
    private volatile short[] microphone = new short[1024];

    @Before
    public void startApp() {
        MainActivity.GLOBAL_IsMyServiceRunning = false;
        MainActivity.GLOBAL_PlayBackInProgress = false;
        TestKit.recordPlayback();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Hooked after the activity is built and before any service starts, so every later read
        // returns whatever the field holds then.
        TestKit.microphone(() -> microphone);
    }

    private SwitchMaterial homeSwitch() {
        return activity.findViewById(R.id.MainWhistleOnOffSwitch);
    }

    private String instruction() {
        return ((TextView) activity.findViewById(R.id.textInstruction)).getText().toString();
    }

    @Test
    public void aWhistlePlaysTheStoredSoundOnceAtTheStoredVolumeAndStopEndsTheService() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Stored through MainActivity's static writers, which the service reads back; sound 3 is
        // later played as raw audio03.
        MainActivity.WriteStorage_StoreSelectedNotificationMusic(3);
        MainActivity.WriteStorage_StoreSelectedNotificationVolume(6);
        // Starting at 5 lets the test see the raise during playback and the return to 5 after it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        microphone = TestKit.noise(1024, 6000);

        // The action string tells the service to start in the foreground; the stop below reuses
        // this intent with the stop action.
        Intent start = new Intent(app, WhistleDetectionForegroundService.class)
                .setAction(WhistleDetectionForegroundService.ACTION_START_FOREGROUND_SERVICE);
        ServiceController<WhistleDetectionForegroundService> service =
                Robolectric.buildService(WhistleDetectionForegroundService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Whistle Phone Finder", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Running in background", notification.extras.getString(Notification.EXTRA_TEXT));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertTrue(MainActivity.GLOBAL_IsMyServiceRunning);
        // 300 ms lets the service analyse several noise blocks before the test checks that none
        // played.
        Thread.sleep(300);
        assertTrue("noise plays nothing", TestKit.played.isEmpty());

        // Swapping in a tone is seen by the service on its next read.
        microphone = TestKit.tone(1024, 8000, 2000, 8000);
        assertTrue(TestKit.within5s(() -> !TestKit.played.isEmpty()));
        assertTrue(MainActivity.GLOBAL_PlayBackInProgress);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Thread.sleep(300);
        // While GLOBAL_PlayBackInProgress is set, further whistle blocks start no new sound.
        assertEquals("a whistle during playback starts nothing new", 1, TestKit.played.size());
        assertEquals(TestKit.raw(R.raw.audio03), TestKit.played.get(0));

        microphone = new short[1024];
        Thread.sleep(300); // the loop's last whistle block is analysed before the sound ends
        // Moving 501 ms ahead lets the end of the sound clear the playback flag and put the volume
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(501));
        assertFalse(MainActivity.GLOBAL_PlayBackInProgress);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Stop arrives as a second start command on the same service instance.
        service.withIntent(new Intent(start).setAction(WhistleDetectionForegroundService.ACTION_STOP_FOREGROUND_SERVICE))
                .startCommand(0, 2);
        // The service stops on its own thread, so the test polls.
        assertTrue(TestKit.within5s(() -> shadowOf(service.get()).isStoppedBySelf()));
        assertFalse(MainActivity.GLOBAL_IsMyServiceRunning);
        assertFalse(lock.isHeld());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // Still one sound: the whole run played once.
        assertEquals(1, TestKit.played.size());
    }

    @Test
    public void theHomeSwitchAsksForThePermissionThenStartsAndStopsDetection() {
        // Without the permission the click leaves the switch off, shows a toast and requests the
        // permission instead of starting the service.
        homeSwitch().performClick();
        assertFalse(homeSwitch().isChecked());
        assertEquals("Please accept permission", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(null, shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the permission is granted, the same click checks the switch and starts the service
        // with the start action.
        homeSwitch().performClick();
        assertTrue(homeSwitch().isChecked());
        assertEquals(WhistleDetectionForegroundService.ACTION_START_FOREGROUND_SERVICE, shadowOf(app).getNextStartedService().getAction());
        assertTrue(instruction().startsWith("Great!"));
        ImageView microphoneImage = activity.findViewById(R.id.imageMicrophone);
        assertEquals(R.drawable.presence_audio_online, shadowOf(microphoneImage.getDrawable()).getCreatedFromResId());

        // Stopping also goes through startService, carrying the stop action, as the recorded start
        // shows.
        homeSwitch().performClick();
        assertEquals(WhistleDetectionForegroundService.ACTION_STOP_FOREGROUND_SERVICE, shadowOf(app).getNextStartedService().getAction());
        assertEquals("Please enable whistle detector above...", instruction());
        assertEquals(R.drawable.presence_audio_busy, shadowOf(microphoneImage.getDrawable()).getCreatedFromResId());

        // A newly built activity sets its switch from this static flag, so it matches a service
        // started earlier.
        MainActivity.GLOBAL_IsMyServiceRunning = true;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue("a reopened tab shows the running service", homeSwitch().isChecked());
    }

    /** Delivers the answer to the last permission request as Android does. */
    private void answer(int result) {
        // Builds the result Android returns from the permission dialog: the requested names and
        // one result code, delivered under the last request's code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        // Idling lets the activity's result callback run before the test checks the toast or
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePermissionAnswerShowsTheToastTheRationaleDialogOrTheSettingsHint() {
        homeSwitch().performClick();
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals("Permission Granted! The app can now access the Microphone.", ShadowToast.getTextOfLatestToast());

        // When a rationale should be shown, a denial brings up the explanation dialog instead of a
        // toast.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        homeSwitch().performClick();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        answer(PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("This application needs the access to the Microphone"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The comparison is by identity, so only a new request object passes.
        assertTrue("Yes asks again", first != shadowOf(activity).getLastRequestedPermission());

        // Once no rationale is shown, denying the pending request from Yes gives the settings hint
        // toast.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        answer(PackageManager.PERMISSION_DENIED);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You denied the Microphone permission!"));
    }
}
