/*
 * Resolves the launcher activity from the manifest the same way a home screen would and starts it
 * through Robolectric's lifecycle. It prints the action bar title and the tab titles, and saves a
 * PNG of the first screen before any assertion runs, so both exist even when an assertion fails.
 * It then selects the Settings and Help tabs, idling the main looper after each so the switch has
 * happened before the title and that tab's view are checked.
 */
package com.ZenreVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app as a home screen does: the manifest's launcher activity, its first screen saved to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStartTest {

    @Test
    public void theLauncherShowsHomeAndTheBottomBarOpensSettingsAndHelp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The package filter limits the query to this app's activities, and get(0) takes the first
        // match.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo;
        // An explicit component makes the intent handed to the activity look like a real launch.
        launch.setClassName(launcher.packageName, launcher.name);
        // setup() runs the lifecycle through to a visible activity, so the decor view is laid out
        // and has a size before it is drawn below.
        AppCompatActivity activity = (AppCompatActivity) Robolectric
                .buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), launch).setup().get();

        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        Menu items = nav.getMenu();
        StringBuilder tabs = new StringBuilder();
        // No separator goes before the first title, e.g. three tabs give "Home, Settings, Help",
        // the exact string compared later.
        for (int i = 0; i < items.size(); i++) tabs.append(i == 0 ? "" : ", ").append(items.getItem(i).getTitle());
        String title = String.valueOf(activity.getSupportActionBar().getTitle());
        System.out.println("Action bar: " + title + "\nBottom navigation: " + tabs);

        View screen = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on the layout done by
        // setup().
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path resolves against the working directory, so the target folder has to
        // exist there or opening the stream fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals("Home", title);
        assertEquals("Home, Settings, Help", tabs.toString());
        assertNotNull(activity.findViewById(R.id.MainWhistleOnOffSwitch));
        nav.setSelectedItemId(R.id.navigation_settings);
        // Idling runs the pending tab switch before the title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Settings", String.valueOf(activity.getSupportActionBar().getTitle()));
        assertNotNull(activity.findViewById(R.id.VolumeSelectorBar));
        nav.setSelectedItemId(R.id.navigation_help);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Help", String.valueOf(activity.getSupportActionBar().getTitle()));
        assertNotNull(activity.findViewById(R.id.webview));
    }
}
