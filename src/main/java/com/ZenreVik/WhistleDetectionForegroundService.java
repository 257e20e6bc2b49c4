/*
 * Runs microphone-based whistle detection in a started foreground service, on its own thread. A
 * start intent posts an ongoing notification, marks the service as running in MainActivity and
 * holds a partial wake lock. It then launches a loop that reads 1024-sample blocks and passes each
 * full block to a native detector. A result of 1 starts MainActivity's notification playback
 * unless playback is already on. A stop intent only clears a volatile flag; the loop then releases
 * the recorder and tears the service down, releasing the wake lock.
 */
package com.ZenreVik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class WhistleDetectionForegroundService extends Service {

    /**
     * Public so the home fragment can send these as intent actions to start or stop detection.
     */
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    private static final String ACTION_PLAY = "ACTION_PLAY";
    private static final String ACTION_PAUSE = "ACTION_PAUSE";
    private static final String TAG_FOREGROUND_SERVICE = "FOREGROUND_SERVICE";
    /**
     * Created on each start command and released only in stopForegroundService, after the
     * detection loop ends.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Binding always throws, so callers must drive the service through startService intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG_FOREGROUND_SERVICE, "My foreground service onCreate().");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case ACTION_START_FOREGROUND_SERVICE:
                        startForegroundService();
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
                        // The timeout is 10*60*1000000000 = 600,000,000,000 ms, so the release in
                        // stopForegroundService is what normally ends the lock.
                        wakeLock.acquire(10*60*1000000000L);
                        // The flag is set on the worker thread just before the loop starts;
                        // detection runs off the main thread because each audioRecord.read blocks.
                        Runnable myRunnable = () -> {
                            isWhistleProcessingRunning = true;
                            StartWhistleProcess();
                        };
                        Thread thread = new Thread(myRunnable);
                        thread.start();
                        // START_STICKY lets the system recreate the service after killing it; the
                        // redelivered intent is then null and falls through to super.
                        return START_STICKY;
                    case ACTION_STOP_FOREGROUND_SERVICE:
                        // Only clears the flag; the worker loop sees it after its current read and
                        // does the actual shutdown.
                        isWhistleProcessingRunning = false;
                        break;
                    case ACTION_PAUSE:
                        break;
                }
            }
        }
        // Reached for stop, pause, unknown or null intents.
        return super.onStartCommand(intent, flags, startId);
    }

    private void startForegroundService() {
        Log.d(TAG_FOREGROUND_SERVICE, "Start foreground service.");
        // The home fragment reads this flag to show the switch as enabled when its view is
        // recreated.
        MainActivity.GLOBAL_IsMyServiceRunning = true;
        // Create notification default intent.
        createNotificationChannel();
    }

    // CREATING NOTIFICATION
    private void createNotificationChannel() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(notificationIntent);
        // Tapping the notification opens MainActivity with its parent stack; FLAG_UPDATE_CURRENT
        // updates an existing pending intent with request code 0.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(
                0, PendingIntent.FLAG_UPDATE_CURRENT);
        // Create notification builder.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "my_service");

        // Channels exist only from Android O; the id here must equal the one given to the builder
        // above for the notification to use this channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = "my_service";
            NotificationChannel channel = new NotificationChannel(channelId, "My Background Service", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel); // ready with channel
        }

        // Build the notification object.
        Notification notification = null;
        // Both branches build the same notification; only N and above also set an explicit
        // priority.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            notification = builder.setOngoing(true).setSmallIcon(R.mipmap.ic_stat_onesignal_default)
                    .setContentTitle("Whistle Phone Finder")
                    .setContentText("Running in background")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(Notification.CATEGORY_PROGRESS) // set category for accessibility reasons
                    .setContentIntent(pendingIntent).build();
        } else {
            notification = builder.setOngoing(true).setSmallIcon(R.mipmap.ic_stat_onesignal_default)
                    .setContentTitle("Whistle Phone Finder")
                    .setContentText("Running in background")
                    .setCategory(Notification.CATEGORY_PROGRESS) // set category for accessibility reasons
                    .setContentIntent(pendingIntent).build();
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Posts the builder's notification under id 1; startForeground below reuses id 1, so the
        // same notification stays attached to the service.
        notificationManager.notify(1, builder.build());
        startForeground(1, notification);
    }
    private void stopForegroundService() {
        Log.d(TAG_FOREGROUND_SERVICE, "Stop foreground service.");

        // Stop foreground service and remove the notification.
        stopForeground(true);

        MainActivity.GLOBAL_IsMyServiceRunning = false;
        // Null if stop runs without a start command having acquired the lock.
        if (wakeLock != null) {
            wakeLock.release();
        }
        // Stop the foreground service.
        stopSelf();
    }



    // BACKGROUND SERVICE MAIN FUNCTION
    private volatile boolean isWhistleProcessingRunning = false;
    /**
     * Blocking loop on the worker thread; it cleans up and returns once stopped or once microphone
     * permission is gone.
     */
    private void StartWhistleProcess(){
        try {
            final int sampleSize = 1024;
            // Recorder buffer size in bytes: 8192 bytes hold 4096 16-bit samples, four times one
            // read block.
            int numberOfSamples = 8192;
            int sampleRate = 8000;
            int channelConfig = AudioFormat.CHANNEL_IN_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            short[] sampleData = new short[sampleSize];
            int bytesRead;
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate, channelConfig, audioFormat, numberOfSamples);
            audioRecord.startRecording(); // start recording
            // Checking the permission on each pass ends detection if RECORD_AUDIO is revoked while
            // running.
            while (isWhistleProcessingRunning && f1HomeFragment.checkPermission()) { // WHISTLE PROCESS LOOP
                int WhistleDetectedValue = 0;
                bytesRead = audioRecord.read(sampleData, 0, sampleSize);
                // read into a short array returns the number of samples read, so only a complete
                // 1024-sample block (128 ms at 8000 Hz) reaches the detector; short reads and
                // negative error codes leave the result at 0.
                if (bytesRead == sampleSize) {
                    WhistleDetectedValue = WhistleProcessAndDetect(sampleData, bytesRead);
                }

                // The playback check keeps a sound that is already playing from being restarted by
                // repeated detections.
                if (WhistleDetectedValue == 1 && (!(MainActivity.GLOBAL_PlayBackInProgress))) { //!!! CALL NOTIFICATION HERE
                    MainActivity.NotificationPlayback();
                }
            }
            // Cleanup runs only on a normal loop exit; an IllegalArgumentException from the
            // recorder setup skips it.
            audioRecord.stop();
            audioRecord.release();
            stopForegroundService();
        } catch (IllegalArgumentException e) {e.printStackTrace();}
    } //<- SEPARATE BACKGROUND THREAD WHISTLE PROCESSING



    // NATIVE WHISTLE DETECTION
    static { System.loadLibrary("native-lib"); } //<- load the c++ lib
    /**
     * Implemented in native-lib, loaded by the static block when the class initializes; the loop
     * treats a result of 1 as a whistle and ignores every other value.
     */
    public native int WhistleProcessAndDetect(short[] sampleData,int bytesRead); // !!! CALL C++ CODE HERE
}
