/*
 * Covers the preference-based screens: AndroidWhistlerAppActivity's preference list, the sound
 * list, and the help and about pages. Every test works on the default shared preferences. Each one
 * starts with the static permission mask GlobalAllPermissionsGranted at 0b0001010101, and one test
 * overwrites it by hand. preferences builds and sets up the activity and returns the ListView of
 * the fragment placed in android.R.id.content. TestKit.clickPreference taps a row by its key and
 * idles the main looper. Activities and services started by the app are then read back, in order,
 * from the shadow application.
 */
package com.ZenreVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** 4.31: the preference screen, the sound list, and the help and about screens. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<AndroidWhistlerAppActivity> controller;
    private AndroidWhistlerAppActivity screen;

    @Before
    public void setUp() {
        // At this value test playback plays nothing. After the grant below the activity holds 170,
        // which is 0b0010101010, the same value the playback test assigns to allow playback.
        AndroidWhistlerAppActivity.GlobalAllPermissionsGranted = 0b0001010101;
        TestKit.recordPlayback();
    }

    private ListView preferences() {
        // setup runs the activity through create, start and resume. The permission toast and
        // request checked in the first test come from this step.
        controller = Robolectric.buildActivity(AndroidWhistlerAppActivity.class).setup();
        screen = controller.get();
        // The preference rows live in the list of the fragment shown in the content frame, not in
        // the activity's own layout.
        return screen.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
    }

    private ComponentName nextActivity() {
        return shadowOf(app).getNextStartedActivity().getComponent();
    }

    @Test
    public void thePreferenceScreenAsksForTheMicrophoneAndStartsStopsAndOpensItsScreens() {
        ListView list = preferences();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please accept all requested permissions"));
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // One granted result for the single requested permission is enough for the activity to
        // change the mask to 170.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(170, AndroidWhistlerAppActivity.GlobalAllPermissionsGranted);

        // Drops the starts made during setup, so the asserts below see only those caused by the
        // clicks.
        shadowOf(app).clearNextStartedActivities();
        // Ticking the preference stores true, starts an activity with the permission request
        // action and then starts the screen-off service. The starts are read back in that order.
        TestKit.clickPreference(list, "detectionEnable");
        assertTrue(prefs.getBoolean("detectionEnable", false));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(AndroidWhistler_ScreenOff_Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A second click unticks it, and the service is stopped.
        TestKit.clickPreference(list, "detectionEnable");
        assertEquals(AndroidWhistler_ScreenOff_Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        TestKit.clickPreference(list, "selectAudio");
        assertEquals(AndroidWhistlerMusicSelectionActivity.class.getName(), nextActivity().getClassName());
        TestKit.clickPreference(list, "helpWindow");
        assertEquals(AndroidWhistlerHelpActivity.class.getName(), nextActivity().getClassName());
        TestKit.clickPreference(list, "aboutWindow");
        assertEquals(AndroidWhistlerAboutActivity.class.getName(), nextActivity().getClassName());
    }

    @Test
    public void testPlaybackNeedsThePermissionPlaysTheStoredSoundAndStopsOnASecondClickOrPause() {
        // The sound number is stored as a string, and its name is stored with its quotes, which
        // appear again in the toast.
        prefs.edit().putString("selectAudio", "12").putString("selectAudioName", "\"Drifting Away\"").apply();
        ListView list = preferences();
        TestKit.clickPreference(list, "testPlayback");
        // The mask is still the one from setUp, so the click must not open any sound.
        assertTrue("nothing plays without the permission", TestKit.played.isEmpty());

        AndroidWhistlerAppActivity.GlobalAllPermissionsGranted = 0b0010101010;
        TestKit.clickPreference(list, "testPlayback");
        assertEquals(TestKit.raw(R.raw.audio12), TestKit.played.get(0));
        assertEquals("Selected Notification Sound Preplay:\n\"Drifting Away\"", ShadowToast.getTextOfLatestToast());
        // The newest shadow player belongs to the playback just started, and the second click must
        // release it.
        ShadowMediaPlayer player = TestKit.players.get(TestKit.players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        TestKit.clickPreference(list, "testPlayback");
        assertEquals(ShadowMediaPlayer.State.END, player.getState());

        // "99" has no matching sound, so the next click opens sound 21. It is played.get(1)
        // because sound 12 was opened first.
        prefs.edit().putString("selectAudio", "99").apply();
        TestKit.clickPreference(list, "testPlayback");
        assertEquals("anything else plays sound 21", TestKit.raw(R.raw.audio21), TestKit.played.get(1));
        player = TestKit.players.get(TestKit.players.size() - 1);
        // Pausing the activity releases a player that is still playing.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    /** Installs an app that views links of this scheme. */
    private void installViewer(String scheme) throws Exception {
        // The package and class need only be unique per scheme, so both calls can add their own
        // viewer.
        ComponentName viewer = new ComponentName("org.example." + scheme, "Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addDataScheme(scheme);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, links);
    }

    @Test
    public void rateAppOpensTheMarketElseTheWebPageElseShowsAToast() throws Exception {
        ListView list = preferences();
        shadowOf(app).clearNextStartedActivities();
        // With activity checking on, startActivity throws when nothing resolves the intent. With
        // no viewers installed, both the market link and the web link fail, and the app falls back
        // to the toast.
        shadowOf(app).checkActivities(true);
        TestKit.clickPreference(list, "rateApp");
        assertEquals("Could not open Google Play, please install the market app.", ShadowToast.getTextOfLatestToast());

        // With only an https viewer, the market link still fails and the web page opens instead.
        installViewer("https");
        TestKit.clickPreference(list, "rateApp");
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.ZenreVik"), shadowOf(app).getNextStartedActivity().getData());

        // Once a market viewer exists, the market link is tried first and succeeds.
        installViewer("market");
        TestKit.clickPreference(list, "rateApp");
        assertEquals(Uri.parse("market://details?id=com.ZenreVik"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void theSoundListPreviewsATappedRowAndStoresALongPressedOne() {
        // Built without any stored preferences, so the long press below is what fills selectAudio,
        // selectAudioName and selectAudioPath.
        AndroidWhistlerMusicSelectionActivity sounds = Robolectric.buildActivity(AndroidWhistlerMusicSelectionActivity.class).setup().get();
        ListView list = sounds.getListView();
        assertEquals(21, list.getAdapter().getCount());
        // Row 20, the last of 21, has "PRELOADED" under songs_count.
        assertEquals("PRELOADED", ((java.util.Map<?, ?>) list.getAdapter().getItem(20)).get("songs_count"));

        // A tap previews only: row 3 opens R.raw.audio4 and shows its name.
        list.performItemClick(null, 3, 3);
        assertEquals("Play:\n\"The Good, the Bad, and the Ugly\"", ShadowToast.getTextOfLatestToast());
        assertEquals(TestKit.raw(R.raw.audio4), TestKit.played.get(0));

        // A long press on row 20 stores "21", which is the position plus one, together with the
        // row's name and the path "none".
        list.getOnItemLongClickListener().onItemLongClick(list, null, 20, 20);
        assertEquals("21", prefs.getString("selectAudio", null));
        assertEquals("\"Lovers On The Sun\"", prefs.getString("selectAudioName", null));
        assertEquals("none", prefs.getString("selectAudioPath", null));
        assertEquals("Selected Notification Sound:\n\"Lovers On The Sun\"", ShadowToast.getTextOfLatestToast());
        assertEquals("a long press plays nothing", 1, TestKit.played.size());
        ShadowMediaPlayer preview = TestKit.players.get(TestKit.players.size() - 1);
        // A tap on another row releases the earlier preview before the new one starts.
        list.performItemClick(null, 0, 0);
        assertEquals("the next tap frees the earlier preview", ShadowMediaPlayer.State.END, preview.getState());

        sounds.findViewById(R.id.exit).performClick();
        assertTrue(sounds.isFinishing());
    }

    @Test
    public void helpAndAboutShowTheirLinkedColouredTextAndExit() {
        // The same checks run on both pages. Only the heading text and the index of the video link
        // differ.
        for (Class<? extends Activity> type : java.util.List.of(AndroidWhistlerHelpActivity.class, AndroidWhistlerAboutActivity.class)) {
            Activity page = Robolectric.buildActivity(type).setup().get();
            EditText text = page.findViewById(R.id.htmlText);
            Spanned html = (Spanned) text.getText();
            assertTrue(html.toString().contains(type == AndroidWhistlerHelpActivity.class ? "REQUESTED PERMISSIONS EXPLAINED" : "ABOUT"));
            // The video link is the first URL span on the help page and the second on the about
            // page.
            assertEquals("https://www.video.example/watch?v=demo", html.getSpans(0, html.length(), URLSpan.class)[type == AndroidWhistlerHelpActivity.class ? 0 : 1].getURL());
            // 0xFF6F6FFF is an opaque ARGB colour taken from the first coloured span.
            assertEquals(0xFF6F6FFF, html.getSpans(0, html.length(), ForegroundColorSpan.class)[0].getForegroundColor());
            // Without LinkMovementMethod the URL spans would show but would not respond to taps.
            assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
            assertFalse(page.isFinishing());
            page.findViewById(R.id.exit).performClick();
            assertTrue(page.isFinishing());
        }
    }
}
