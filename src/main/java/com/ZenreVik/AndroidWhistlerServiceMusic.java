/*
 * Plays one alert sound per start. Each start turns the screen on with a full wake lock, reads the
 * preferences, may raise the music volume, posts a notification and plays a raw sound. When
 * playback completes, the listener clears the notification, player and wake lock and stops the
 * service. onDestroy then repeats that cleanup and restores the saved volume. onCreate must run
 * first, since it sets the notification manager and the wake lock that the other methods use.
 */
package com.ZenreVik;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

public class AndroidWhistlerServiceMusic extends Service
{
    /**
     * Created once in onCreate; a full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on
     * when it is acquired.
     */
    private PowerManager.WakeLock SCREEN = null;
	private PowerManager pm;
	private MediaPlayer mPlayer = null;
	private Boolean AudioNotification = true;
	private	Boolean	maxMediaVolumeFlag = false;
	private	String SelectedAudio = "3";
	/**
	 * Music volume saved before boosting, restored in onDestroy when maxMediaVolumeFlag is set.
	 */
	private	int	MediaVolume = 30;
	private AudioManager audio;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (SCREEN==null)
        	SCREEN = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
        		          PowerManager.ACQUIRE_CAUSES_WAKEUP, "SCREEN");
	}

	@Override
	public void onDestroy()
	{
		notifyMeCancel();
		// Uses the flag from the last ReadPreferences call, the same one that decided whether the
		// volume was raised.
		if (maxMediaVolumeFlag)
		{
			audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, MediaVolume, AudioManager.FLAG_VIBRATE);
		}
		// Errors from release are swallowed so that the wake lock below is still released.
		try{if (mPlayer!=null) {mPlayer.release();} mPlayer=null;} catch(Throwable t) {}
		// The isHeld check skips a lock already freed by the completion listener, since releasing
		// an unheld wake lock can throw.
		if ((SCREEN!=null) && SCREEN.isHeld()) {try{SCREEN.release();} catch(Throwable t){} SCREEN=null;}
	}

    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// acquire a PowerManager wake lock
		try
		{
			// Skipping a lock that is already held keeps a repeated start from stacking wake lock
			// counts that one release would not undo.
			if ((SCREEN!=null) && (!SCREEN.isHeld())) SCREEN.acquire();
			ReadPreferences();
			if (maxMediaVolumeFlag)
			{
				audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// Saves the user's music volume so onDestroy can restore it; a start while a sound
				// already plays keeps it, as the stream is boosted by then.
				if (mPlayer==null) MediaVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Example: with a maximum of 15 the target is 15 * 0.97 = 14.55, cast down to 14.
				audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.97), AudioManager.FLAG_VIBRATE);
			}
			if (AudioNotification)
			{
				notifyMe();
				// Each string from "1" to "17" maps to the raw resource audio with the same
				// number.
				if (SelectedAudio.equals("1")) mPlayer = MediaPlayer.create(this, R.raw.audio1);
				else if (SelectedAudio.equals("2")) mPlayer = MediaPlayer.create(this, R.raw.audio2);
				else if (SelectedAudio.equals("3")) mPlayer = MediaPlayer.create(this, R.raw.audio3);
				else if (SelectedAudio.equals("4")) mPlayer = MediaPlayer.create(this, R.raw.audio4);
				else if (SelectedAudio.equals("5")) mPlayer = MediaPlayer.create(this, R.raw.audio5);
				else if (SelectedAudio.equals("6")) mPlayer = MediaPlayer.create(this, R.raw.audio6);
				else if (SelectedAudio.equals("7")) mPlayer = MediaPlayer.create(this, R.raw.audio7);
				else if (SelectedAudio.equals("8")) mPlayer = MediaPlayer.create(this, R.raw.audio8);
				else if (SelectedAudio.equals("9")) mPlayer = MediaPlayer.create(this, R.raw.audio9);
				else if (SelectedAudio.equals("10")) mPlayer = MediaPlayer.create(this, R.raw.audio10);
				else if (SelectedAudio.equals("11")) mPlayer = MediaPlayer.create(this, R.raw.audio11);
				else if (SelectedAudio.equals("12")) mPlayer = MediaPlayer.create(this, R.raw.audio12);
				else if (SelectedAudio.equals("13")) mPlayer = MediaPlayer.create(this, R.raw.audio13);
				else if (SelectedAudio.equals("14")) mPlayer = MediaPlayer.create(this, R.raw.audio14);
				else if (SelectedAudio.equals("15")) mPlayer = MediaPlayer.create(this, R.raw.audio15);
				else if (SelectedAudio.equals("16")) mPlayer = MediaPlayer.create(this, R.raw.audio16);
				else if (SelectedAudio.equals("17")) mPlayer = MediaPlayer.create(this, R.raw.audio17);
			}
			else 
			{
				// With audio notification off, no notification is posted and audio0 plays; the
				// volume was not raised, because ReadPreferences cleared the flag.
				mPlayer = MediaPlayer.create(this, R.raw.audio0);
			}
			// If SelectedAudio is outside "1" to "17", or create returns null, mPlayer may be null
			// here; the call then throws, nothing plays and the catch stops the service, so
			// onDestroy releases the wake lock.
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					notifyMeCancel();
					if(mp!=null) mp.release();
					// release the wake lock once playback is finished
					if ((SCREEN!=null) && SCREEN.isHeld())
						{try{SCREEN.release();} catch(Throwable t) {}}

					// Stopping leads to onDestroy, which restores the saved volume.
					stopSelf();
				}
			});
			mPlayer.start();
		}
		catch(Throwable t)
		{
			// Any failure while preparing or starting playback ends the service rather than
			// leaving the wake lock held.
			stopSelf();
		}
		// Not sticky: a service the system kills is not restarted, so the sound plays only after a
		// whistle.
		return START_NOT_STICKY;
	}

	/**
	 * A fixed id, so notifyMeCancel removes the same notification that notifyMe posted.
	 */
	private static final int NOTIF_ID = 19760906;
	private NotificationManager mgr=null;

	public void notifyMeCancel()
	{
		mgr.cancel(NOTIF_ID);
	}

	public void notifyMe()
	{
		Notification note=new Notification(R.drawable.ic_stat,
                                    "Whistle Detected!",
                                    System.currentTimeMillis());
		// Tapping the notification opens AndroidWhistlerNotificationActivity, and FLAG_AUTO_CANCEL
		// below removes the notification on that tap.
		Intent i=new Intent(this, AndroidWhistlerNotificationActivity.class);

	    PendingIntent pi=PendingIntent.getActivity(this, 0, i, 0);

	    note.setLatestEventInfo(this, "Whistle Detected!",
	                      "Tap here to stop playback",
	                      pi);
        note.flags|=Notification.FLAG_AUTO_CANCEL;

	    mgr.notify(NOTIF_ID, note);
	}

	void ReadPreferences()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		AudioNotification = prefs.getBoolean("audioNotification", true);
		maxMediaVolumeFlag = prefs.getBoolean("maxVolume", false);
		SelectedAudio = prefs.getString("selectAudio", "1");
		// Volume boosting is tied to the alert sound: when the audio notification is off, the
		// maxVolume preference is ignored.
		if (AudioNotification==false) maxMediaVolumeFlag = false;
	}

}
