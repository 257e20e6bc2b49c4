/*
 * Drives MainActivity under Robolectric through its bottom navigation tabs, the Back key and the
 * whistle-detection foreground service, checking the stored preferences, the sources TestKit
 * records as played and the music stream volume. Before each test the static playback flag is
 * cleared, the playback record is reset, a fresh activity is set up and the music volume is set to
 * 5. Asserting 5 again after playback therefore shows that the app put back the volume it found.
 * Tab changes go through open, which runs the main looper before any view is looked up.
 */
package com.ZenreVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** 4.37: the Settings and Help tabs, the Back key and the service notification. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * The test reads the app's stored sound and volume from this private file. The name must match
     * the one the activity writes, or every getInt below returns its default of 0.
     */
    private final SharedPreferences stored = app.getSharedPreferences("com.ZenreVik_1976", Context.MODE_PRIVATE);
    private MainActivity activity;

    @Before
    public void startApp() {
        // The flag is static, so it outlives each activity and would carry playback state from one
        // test into the next.
        MainActivity.GLOBAL_PlayBackInProgress = false;
        // Clears both lists, so played.get(0) in a test is the first source opened since this test
        // began.
        TestKit.recordPlayback();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Set after setup as the baseline that the playback and Back tests expect to find again.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    }

    private void open(int tab) {
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(tab);
        // Selecting a tab may only post the change. Idling runs it, so the views of the new tab
        // exist before findViewById.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean checked(int button) {
        return ((RadioButton) activity.findViewById(button)).isChecked();
    }

    private SeekBar volumeBar() {
        return activity.findViewById(R.id.VolumeSelectorBar);
    }

    @Test
    public void settingsStoreTheSoundAndVolumeAndTestPlaybackPlaysAndStopsIt() {
        open(R.id.navigation_settings);
        // With nothing stored, the screen shows sound 1 and a volume bar at 3.
        assertTrue("nothing stored shows sound 1", checked(R.id.music1));
        assertEquals(3, volumeBar().getProgress());

        activity.findViewById(R.id.music4).performClick();
        // The asserts that follow show the activity stores each change at once, with no save step.
        volumeBar().setProgress(8);
        assertEquals(4, stored.getInt("MUSIC", 0));
        assertEquals(8, stored.getInt("VOLUME", 0));
        // Leaving the tab and coming back rebuilds the settings views, so the checks after it read
        // back what was stored.
        open(R.id.navigation_home);
        open(R.id.navigation_settings);
        assertTrue(checked(R.id.music4));
        assertEquals(8, volumeBar().getProgress());

        activity.findViewById(R.id.testPlaybackButton).performClick();
        assertEquals(TestKit.raw(R.raw.audio04), TestKit.played.get(0));
        // While the test sound plays, a bar at 8 raises the stream to 12. The second click must
        // stop playback and put back the 5 set in startApp.
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.findViewById(R.id.testPlaybackButton).performClick();
        assertFalse(MainActivity.GLOBAL_PlayBackInProgress);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // This starts the sound again, this time to check that switching tabs stops it.
        activity.findViewById(R.id.testPlaybackButton).performClick();
        open(R.id.navigation_help);
        assertFalse("leaving the tab stops the test sound", MainActivity.GLOBAL_PlayBackInProgress);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void reopenedSettingsCheckSound5ForAStoredValueOutside1To4AndAStored0PlaysAt5Percent() {
        // 7 lies outside 1 to 4. Per the asserts below, it checks the fifth button and plays sound
        // 1, while a volume of 0 plays at 5 percent of the maximum.
        stored.edit().putInt("MUSIC", 7).putInt("VOLUME", 0).apply();
        // A maximum of 100 makes 5 percent come out as the whole number 5 on the stream.
        shadowOf(audio).setStreamMaxVolume(100);
        open(R.id.navigation_settings);
        assertTrue(checked(R.id.music5));
        assertEquals(0, volumeBar().getProgress());
        activity.findViewById(R.id.testPlaybackButton).performClick();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("a stored 7 plays sound 1", TestKit.raw(R.raw.audio01), TestKit.played.get(0));
    }

    @Test
    public void helpShowsTheManual() {
        open(R.id.navigation_help);
        WebView manual = activity.findViewById(R.id.webview);
        // The shadow keeps the last loadData call, so the test can check the HTML text and its
        // MIME type without rendering.
        assertTrue(shadowOf(manual).getLastLoadData().data.startsWith("<h2>Quick User Manual</h2>"));
        assertEquals("text/html", shadowOf(manual).getLastLoadData().mimeType);
    }

    @Test
    public void backStopsTheSoundRestoresTheVolumeAndFinishes() {
        // The static call starts the notification sound without any view. The second call overlaps
        // the first, and Back must still end all playback.
        MainActivity.NotificationPlayback();
        MainActivity.NotificationPlayback(); // a second whistle while the first sound plays
        assertTrue(MainActivity.GLOBAL_PlayBackInProgress);
        activity.onBackPressed();
        assertFalse(MainActivity.GLOBAL_PlayBackInProgress);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // After stopping the sound, Back also finishes the activity rather than leaving it open.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingTheServiceNotificationOpensMainActivity() throws Exception {
        Intent start = new Intent(app, WhistleDetectionForegroundService.class)
                .setAction(WhistleDetectionForegroundService.ACTION_START_FOREGROUND_SERVICE);
        // startCommand(0, 1) passes flags 0 and start id 1. The start action makes the service
        // post its foreground notification.
        ServiceController<WhistleDetectionForegroundService> service =
                Robolectric.buildService(WhistleDetectionForegroundService.class, start).create().startCommand(0, 1);
        // The notification is taken here, before the service stops itself, so its content intent
        // can still be fired afterwards.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // within5s checks the condition up to 500 times, 10 ms apart, and then once more.
        assertTrue("without the microphone the loop ends", TestKit.within5s(() -> shadowOf(service.get()).isStoppedBySelf()));
        // Firing the content intent starts an activity, and the shadow application records it.
        notification.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
