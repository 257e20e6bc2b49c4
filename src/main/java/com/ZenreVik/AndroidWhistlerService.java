/*
 * Runs microphone whistle detection as a started service while holding a partial wake lock. Each
 * start command spawns a thread that halts any running loop through the shared isRecording flag,
 * stops the music service, waits, then runs AudioProcessor. That loop reads audio blocks and feeds
 * alternate blocks to WhistleDetectorEngine with the saved sensitivity. On a detection it starts
 * AndroidWhistlerServiceMusic and clears the flag, which ends the loop.
 */
package com.ZenreVik;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

public class AndroidWhistlerService extends Service {
	private PowerManager pm;
	/**
	 * Partial wake lock acquired in onCreate and released in onDestroy, keeping the CPU running
	 * for recording while the screen is off.
	 */
	private PowerManager.WakeLock CPU = null;	
	private String SelectedSensitivity = "3";
	private short sensitivity=3;
	
	
	
	@Override
	public IBinder onBind(Intent intent) {
        return null;
	}
	
	 @Override
	 public void onCreate() {
		 pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    	
	    	if (CPU == null)
				CPU = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CPU");

	    	if (CPU != null && (!CPU.isHeld())) {
				CPU.acquire();
			}
	 }
	 
	 
	 @Override
	 public void onDestroy() {
		 // Clearing the flag makes the detection thread leave its loop, then stop and release the
		 // recorder.
		 AndroidWhistlerApp.isRecording=false;

		 if (CPU != null && CPU.isHeld()) {
					try {
						CPU.release();
					} catch (Throwable ignored) {
					}
				CPU = null;
		 }
	 }
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

         try {
                
     			 new Thread()
         		    {
         		        public void run() 
         		        {
         		        	// Setting the flag false first ends any loop started by an earlier
         		        	// command. The 300 ms pause gives that loop time to reach its check
         		        	// before the flag is set true again for the new loop.
         		        	AndroidWhistlerApp.isRecording = false;

				    		final Intent serviceLauncher1 = new Intent(AndroidWhistlerService.this, AndroidWhistlerServiceMusic.class);
				    		stopService(serviceLauncher1);
				    		
           		        	
         		        	try 
         		        	{
         		        		Thread.sleep(300);
         		        	} catch (InterruptedException e) {
         		        		e.printStackTrace();
         		        	}
         		        	 
         		        	AndroidWhistlerApp.isRecording=true;
         		        	AudioProcessor(); 

         		        }
     		    }.start();

         	} catch (Throwable ignored) {}

         // START_STICKY asks the system to recreate the service if it is killed.
         return START_STICKY;
	}
	

	
	
	public void AudioProcessor()
	{
		final int FSampling=44100;
		
		WhistleDetectorEngine detector = new WhistleDetectorEngine();
		AudioRecord audioInputStream = null;
		
		int sampleRate = FSampling;
		int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

		short soundData [] = new short[8192];
		int toggle=0;

			
		try {		
			ReadSensitivity();

			int minInternalBufferSize = AudioRecord.getMinBufferSize(FSampling, channelConfiguration,  audioEncoding);

			if (minInternalBufferSize<1280)
				minInternalBufferSize=1280;

			// 20480 bytes of 16-bit mono audio hold 10240 samples, about 0.23 s at 44100 Hz.
			int internalBufferSize = 20480;

            audioInputStream = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfiguration, audioEncoding, internalBufferSize);
                   
			
            audioInputStream.startRecording();  
			
            // only every second block is passed to the detector
            while(AndroidWhistlerApp.isRecording)
			{
				// Each read asks for 44100*2/20 = 4410 samples, which is 0.1 s of audio and fits
				// in the 8192-sample array.
				audioInputStream.read(soundData, 0, FSampling*2 / 20);

				if (toggle==0)
				{
					
					// A result of 1 counts as a whistle.
					if(detector.WhistleProcessAndDetect(soundData, sensitivity) == 1)
	    		    {
						     final Intent serviceLauncher = new Intent(AndroidWhistlerService.this, AndroidWhistlerServiceMusic.class);
						     startService(serviceLauncher);
						     AndroidWhistlerApp.isRecording=false;
	    		    }
			     toggle=1;
				}
				else toggle=0;

			}//end recording loop


			// Reached once the flag turns false, whether from a detection here or from another
			// thread.
			audioInputStream.stop();
			audioInputStream.release();


		}
		catch (IllegalStateException e) {
			e.printStackTrace();
			if (audioInputStream != null) audioInputStream.release();
		}

	}
	
	
	   /**
	    * Maps selectSensitivity values "1" to "5" onto the level passed to the detector. A missing
	    * key reads as "3", and any other string leaves sensitivity at its previous value.
	    */
	   void ReadSensitivity()
	    {   
	    	final SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
	    	SelectedSensitivity = prefs.getString("selectSensitivity", "3");

	    	if (SelectedSensitivity.equals("1"))
	    		sensitivity = 1;
	    	else 
	    		if (SelectedSensitivity.equals("2"))
	    			sensitivity = 2;
	    		else 
	    			if (SelectedSensitivity.equals("3"))
	    				sensitivity = 3;
	    			else 
	    				if (SelectedSensitivity.equals("4"))
	    					sensitivity = 4;
	    				else
	    					if (SelectedSensitivity.equals("5"))
	    						sensitivity = 5;
	    }
	
}
