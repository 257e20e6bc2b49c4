package com.ZenreVik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;

import hotchemi.android.rate.AppRate;

/**
 * Holds the static state shared by the fragments and the detection service: the app context, the
 * service and playback flags, and the media player. Every static helper here needs mContext, so it
 * needs onCreate to have run first.
 */
public class MainActivity extends AppCompatActivity {

    @SuppressLint("StaticFieldLeak")
    public static Context mContext;

    /**
     * Set by the service when it starts foreground and cleared when it stops. The home tab reads
     * it to draw the switch state.
     */
    public static Boolean GLOBAL_IsMyServiceRunning = false;

    public static boolean GLOBAL_PlayBackInProgress = false;
    /**
     * The music-stream volume taken when playback starts. It is written back only by
     * StopMediaPlayerWithVolumeRestore(true).
     */
    private static int GLOBAL_OriginalMediaVolumeBackup = 0;
    private static int RECORD_AUDIO_PERMISSION_REQUEST_CODE = 33;

    // INITIAL LOAD ALL COMPONENTS HERE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // init StartApp
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
        StartAppSDK.setUserConsent(this, "pas", System.currentTimeMillis(), true);
        // load navigation ->
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_settings, R.id.navigation_help)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);
        //<- navigation ready //
        if (GLOBAL_PlayBackInProgress) {StopMediaPlayerWithVolumeRestore(true);} // stop any playback still running from a previous session
        // Assigned after the playback check above. That check can only be true when an earlier
        // instance in the same process already set mContext, because the flag and the context are
        // both static.
        mContext = getApplicationContext();
        // Rate prompt: set install-day, launch-count and reminder conditions
        AppRate.with(this)
                .setInstallDays(1)
                .setLaunchTimes(3)
                .setRemindInterval(2)
                .monitor();
        // Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(this);
    } //<- main on-create, and load all components



    // END (and exit) APP //
    public static Context getBojanAppContext() { return mContext; }
    @Override
    public void onBackPressed() { // this is triggered when pressed physical BACK button
        if (GLOBAL_PlayBackInProgress) {StopMediaPlayerWithVolumeRestore(true);}
        // Playback is stopped and the volume restored before the task is finished, so the raised
        // alarm volume does not outlive the screen.
        finishAndRemoveTask();
        StartAppAd.onBackPressed(this);
        super.onBackPressed();
    } //<- handle back button exit
    @Override
    public void onDestroy() {
        if (GLOBAL_PlayBackInProgress) {StopMediaPlayerWithVolumeRestore(true);}
        finishAndRemoveTask();
        super.onDestroy();
    } //<- if force-closing app



    // STORAGE FUNCTIONS HERE
    public static void WriteStorage_StoreSelectedNotificationMusic(int MusicChoice){
        // All four storage helpers use the same preferences file with the keys "MUSIC" and
        // "VOLUME". apply() writes in the background, so a read straight after sees the new value
        // in memory.
        SharedPreferences preferences = getBojanAppContext().getSharedPreferences("com.ZenreVik_1976", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("MUSIC", MusicChoice);
        editor.apply();
    } //<- store music on storage
    public static void WriteStorage_StoreSelectedNotificationVolume(int VolumeChoice){
        SharedPreferences preferences = getBojanAppContext().getSharedPreferences("com.ZenreVik_1976", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("VOLUME", VolumeChoice);
        editor.apply();
    } //<- store volume on storage
    public static int ReadStorage_GetSelectedNotificationMusic(){
        SharedPreferences preferences = getBojanAppContext().getSharedPreferences("com.ZenreVik_1976", MODE_PRIVATE);
        // Nothing stored yet returns track 1.
        return preferences.getInt("MUSIC",1);
    } //<- read music from storage
    public static int ReadStorage_GetSelectedNotificationVolume(){
        SharedPreferences preferences = getBojanAppContext().getSharedPreferences("com.ZenreVik_1976", MODE_PRIVATE);
        // Nothing stored yet returns 3, which playback turns into 0.3 of the maximum volume.
        return preferences.getInt("VOLUME",3);
    } //<- read volume from storage



    // NOTIFICATION (WHISTLE DETECTED) PLAYBACK FUNCTIONS HERE
    @SuppressLint("StaticFieldLeak")
    private static MediaPlayer mMediaPlayer = null;
    private static Activity mActivity;
    /**
     * Volume is a fraction of the stream maximum, and the cast truncates. Example: a maximum of 15
     * at 0.3 gives 4.5, which becomes 4.
     */
    private static void SetVolumeFunction(float Volume) {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int MaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int SetVolume = (int) (MaxVolume * Volume);
        // Flags 0 sets the volume without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, SetVolume, 0);
    } //<- set volume
    private static int GetVolumeFunction() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    } //<- get volume
    /**
     * Raises the music volume, replaces any current player and plays the chosen track once. On
     * completion the previous volume comes back.
     */
    public static void NotificationPlayback() { // call from foreground service if whistle is detected (also from Settings tab to TEST playback)
        try {
            int MusicID = ReadStorage_GetSelectedNotificationMusic();
            // The stored level is divided by 10, so 3 gives 0.3. A stored 0 is raised to 0.05.
            float Volume = ((float) ReadStorage_GetSelectedNotificationVolume())/10;
            if (Volume < 0.1f) {Volume = 0.05f;}
            // The backup must be taken before SetVolumeFunction, and only when no playback is
            // running yet. Otherwise the restore would bring back the raised level.
            if (!GLOBAL_PlayBackInProgress) {GLOBAL_OriginalMediaVolumeBackup = GetVolumeFunction();}
            GLOBAL_PlayBackInProgress = true;
            SetVolumeFunction(Volume);
            // Any stored id other than 2 to 5 plays audio01.
            int MusicResourceToPlay = R.raw.audio01;
            if (MusicID == 2) {
                MusicResourceToPlay = R.raw.audio02;
            } else if (MusicID == 3) {
                MusicResourceToPlay = R.raw.audio03;
            } else if (MusicID == 4) {
                MusicResourceToPlay = R.raw.audio04;
            } else if (MusicID == 5) {
                MusicResourceToPlay = R.raw.audio05;
            }
            // False is passed so the old player is released while the new volume, the backup and
            // the in-progress flag all stay as just set.
            MainActivity.StopMediaPlayerWithVolumeRestore(false); // stop old playback, but do not restore volume
            mMediaPlayer = MediaPlayer.create(getBojanAppContext(), MusicResourceToPlay);
            // The flag is cleared and the volume restored only when the track ends on its own or a
            // stop is called with true.
            mMediaPlayer.setOnCompletionListener(mp -> MainActivity.StopMediaPlayerWithVolumeRestore(true)); // end playback and restore volume if reproduced total playback
            mMediaPlayer.start();
        } catch (IllegalArgumentException e) {e.printStackTrace();}
    } //<- Notification playback function (on Whistle detection)
    /**
     * With true, the backed-up volume is restored and the flag cleared. With false, only the
     * player is released. Safe to call when no player exists.
     */
    public static void StopMediaPlayerWithVolumeRestore(boolean toggle) {
        if (toggle) {
            AudioManager audioManager = (AudioManager) MainActivity.getBojanAppContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, GLOBAL_OriginalMediaVolumeBackup, 0);
            GLOBAL_PlayBackInProgress = false;
        }
        if (mMediaPlayer != null){
            if(mMediaPlayer.isPlaying()){
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
            // Set to null so a later call skips the release.
            mMediaPlayer = null;
        }
    } //<- media player stop (optionally restoring the previous media volume)
}
