/*
 * Hosts the app's settings screen and tracks the microphone permission. The activity shows a
 * preference fragment, asks for RECORD_AUDIO and records the outcome in the static
 * GlobalAllPermissionsGranted; both the activity and the fragment write that field, and the
 * fragment's test-playback item reads it. The fragment wires each preference: the detection
 * checkbox starts or stops AndroidWhistler_ScreenOff_Service, other items open the music
 * selection, help or about screens or the store page, and test playback toggles a MediaPlayer
 * built from the chosen raw clip. The player and its toggle flag are released and reset when the
 * fragment pauses or when playback completes.
 */
package com.ZenreVik;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class AndroidWhistlerAppActivity extends PreferenceActivity {

	public static boolean GlobalIsRecording;
	public static boolean GlobalCallInProgress;
	public static boolean GlobalScreenOff;
	
	/**
	 * Holds one of two bit patterns: the granted branches write 0b0010101010 and the denied
	 * branches write 0b0001010101. It starts at the latter until a check runs.
	 */
	public static int GlobalAllPermissionsGranted = 0b0001010101;


	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Display the fragment as the main content.
		getFragmentManager().beginTransaction().replace(android.R.id.content, 
				new AndroidWhistler_PrefFragment()).commit();

		permissionCheckerWrapper();
	}

	/**
	 * The request in PermissionChecker is asynchronous, so CheckForAllPermissionsGranted sees the
	 * state from before the user answers. On first launch it sets the not-granted pattern and
	 * shows the toast, and onRequestPermissionsResult updates the flag later.
	 */
	private void permissionCheckerWrapper(){
		PermissionChecker();
		CheckForAllPermissionsGranted();
	}
	
	/**
	 * Collects each permission not yet granted (here only RECORD_AUDIO) and requests them in one
	 * call with request code 100 + 24, which is 124. Nothing is requested when the list is empty.
	 */
	private void PermissionChecker() {
		List<String> permissionsNeeded = new ArrayList<>();

		addPermission(permissionsNeeded, android.Manifest.permission.RECORD_AUDIO);
		
		if (permissionsNeeded.size() > 0) {
			//Request All permissions
			requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 100 + 24);
		}
	}

	/**
	 * Appends the permission when it is not granted. Returns false only when it was missing and no
	 * rationale should be shown, and true otherwise.
	 */
	private boolean addPermission(List<String> permissionsList, String permission) {
		if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);
			// Check for Rationale Option
			if (!shouldShowRequestPermissionRationale(permission))
				return false;
		}
		return true;
	}



	/**
	 * Copies the current grant state into the shared flag and, when the permission is denied,
	 * shows a long toast asking the user to grant it.
	 */
	public void CheckForAllPermissionsGranted(){
		if(checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED )
		{
			GlobalAllPermissionsGranted = 0b0010101010;
		} 
		else
		{
			GlobalAllPermissionsGranted = 0b0001010101;
            Toast.makeText(this, "Please accept all requested permissions, or enable them manually in Settings. Otherwise the app will not work correctly. Thank you!", Toast.LENGTH_LONG).show();
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Starts with a default entry for RECORD_AUDIO; entries from the returned arrays, matched
		// by index between permissions and grantResults, overwrite it.
		Map<String, Integer> perms = new HashMap<>();
		// Initial
		perms.put(android.Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
				
		// Fill with results
		for (int i = 0; i < permissions.length; i++)
			perms.put(permissions[i], grantResults[i]);

		// Only the granted case writes the flag; a denial leaves the previous value in place.
		if (perms.get(android.Manifest.permission.RECORD_AUDIO)== PackageManager.PERMISSION_GRANTED)
		{

			GlobalAllPermissionsGranted = 0b0010101010;

		}
	}



	// Application settings
	public static class AndroidWhistler_PrefFragment extends PreferenceFragment {

		/**
		 * Tracks whether test playback is running, so that the next click on the test item stops
		 * it instead of starting another player.
		 */
		private Boolean toggle = false;
		private MediaPlayer localMediaPlayer = null;

		@Override
		public void onDestroy(){
			super.onDestroy();
		}

		@Override
		public void onPause(){
			super.onPause();

			// Releasing here frees the player when the screen leaves the foreground, and resetting
			// toggle makes the next test click start playback again.
			if(localMediaPlayer != null) localMediaPlayer.release();

			localMediaPlayer = null;
			toggle = false;
		}

		@Override
		public void onResume(){
			super.onResume();
		}

		/**
		 * Fragment copies of the activity's permission helpers. They use getActivity() for checks
		 * and toasts, and the fragment issues the request itself so that its own
		 * onRequestPermissionsResult receives the answer.
		 */
		private void permissionCheckerWrapper(){
			PermissionChecker();
			CheckForAllPermissionsGranted();
		}

		private void PermissionChecker() {
			List<String> permissionsNeeded = new ArrayList<>();
			
			addPermission(permissionsNeeded, android.Manifest.permission.RECORD_AUDIO);

			if (permissionsNeeded.size() > 0) {
				//Request All permissions
				requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 100 + 24);
			}
		}

		private boolean addPermission(List<String> permissionsList, String permission) {
			if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				permissionsList.add(permission);
				// Check for Rationale Option
				if (!shouldShowRequestPermissionRationale(permission))
					return false;
			}
			return true;
		}

		public void CheckForAllPermissionsGranted(){
			if(getActivity().checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
			{
				GlobalAllPermissionsGranted = 0b0010101010;
			}
			else 
			{  GlobalAllPermissionsGranted = 0b0001010101;
                Toast.makeText(getActivity(), "Please accept all requested permissions, or enable them manually in Settings. Otherwise the app will not work correctly. Thank you!", Toast.LENGTH_LONG).show();
			}	
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

			Map<String, Integer> perms = new HashMap<>();
			// Initial
			perms.put(android.Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
			
			// Fill with results
			for (int i = 0; i < permissions.length; i++)
				perms.put(permissions[i], grantResults[i]);

			if (perms.get(android.Manifest.permission.RECORD_AUDIO)== PackageManager.PERMISSION_GRANTED )
			{
				GlobalAllPermissionsGranted = 0b0010101010;
			}
		}



		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Load the preferences from an XML resource
			addPreferencesFromResource(R.xml.preferences);

			// Get whistle detector engine activation/deactivation checkbox
			final CheckBoxPreference activateDetector = (CheckBoxPreference)findPreference("detectionEnable");

			// The stored value already holds the checkbox state after the click, because the
			// preference saves the new state before it calls this listener. The default true
			// applies only when nothing is stored. True runs the permission check and then starts
			// the detection service; false stops it.
			activateDetector.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// get the current state...ready made for a checkbox,
					// togglebutton, etc.
					boolean bValue = preference.getSharedPreferences().getBoolean(
							preference.getKey(), true);

					// Activate or deactivate whistle detection engine
					Intent i = new Intent(getActivity(),
							AndroidWhistler_ScreenOff_Service.class);

					if(bValue)
					{
						permissionCheckerWrapper();
						getActivity().startService(i);
					} else {
						getActivity().stopService(i);
					}
					return true;
				}
			});


			//Set select audio clip menu
			Preference selectPlaybackMusic = findPreference("selectAudio");
			selectPlaybackMusic.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(getActivity(), AndroidWhistlerMusicSelectionActivity.class);
					startActivity(i);
					return true;
				}
			});

			//Test select audio clip preplay
			Preference selectPlaybackTest = findPreference("testPlayback");
			// Acts only when the shared flag holds the granted pattern; otherwise the click does
			// nothing. It alternates: the first click builds and starts a player, and the next
			// releases it. Any Throwable from either branch is discarded, and the click is still
			// reported as handled.
			selectPlaybackTest.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					if(AndroidWhistlerAppActivity.GlobalAllPermissionsGranted == 0b0010101010 )
					{

						try {	

							if(!toggle) { playMusic(); toggle = true; }
							else  {
								if(localMediaPlayer != null) localMediaPlayer.release();
								localMediaPlayer = null;
								toggle = false;	
							}
						} catch (Throwable e) {}
					}
					return true;
				}
			});



			// Get help menu
			Preference helpPref = findPreference("helpWindow");
			helpPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(getActivity(), AndroidWhistlerHelpActivity.class);
					startActivity(i);
					return true;
				}
			});


			// Rate App
			Preference ratePref = findPreference("rateApp");
			// Tries the store app's market URI first. If no activity can handle it, it retries
			// with the web URL, and it shows a short toast only if that also fails.
			ratePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent gotoMarket = new Intent(Intent.ACTION_VIEW);
					gotoMarket.setData(Uri.parse("market://details?id=com.ZenreVik"));
					if (!MyStartActivity(gotoMarket))
					{
						gotoMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.ZenreVik"));
						if(!MyStartActivity(gotoMarket))
						{
							// neither the market app nor a browser could handle it
							Toast.makeText(getActivity(), "Could not open Google Play, please install the market app.", Toast.LENGTH_SHORT).show();
						}                                
					}
					return true;
				}
			});

			// Get about menu
			Preference aboutPref = findPreference("aboutWindow");
			aboutPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(getActivity(), AndroidWhistlerAboutActivity.class);
					startActivity(i);
					return true;
				}
			});
		}

		/**
		 * Reads the clip number stored under selectAudio (default "1") and its display name,
		 * builds a MediaPlayer for the matching raw resource, shows the name in a toast and starts
		 * playback. For example, "7" plays audio7.
		 */
		private void playMusic(){

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String audioSelectionName = prefs.getString("selectAudio", "1");
			String audioSelectionNameText = prefs.getString("selectAudioName", "\"Classic Whistle Key Fob Beep\"");

			// The values "1" to "21" map to audio1 to audio21; any other string, such as "0" or
			// "22", falls to the default and plays audio21.
			switch (audioSelectionName) {
			case "1":  localMediaPlayer = MediaPlayer.create(getActivity(), R.raw.audio1);
			break;
			case "2":  localMediaPlayer = MediaPlayer.create(getActivity(), R.raw.audio2);
			break;
			case "3":  localMediaPlayer = MediaPlayer.create(getActivity(), R.raw.audio3);
			break;
			case "4":  localMediaPlayer = MediaPlayer.create(getActivity(), R.raw.audio4);
			break;
			case "5": localMediaPlayer = MediaPlayer.create(getActivity(), R.raw.audio5);
			break;
			case "6": localMediaPlayer = MediaPlayer.create(getActivity(), R.raw.audio6);
			break;
			case "7": localMediaPlayer = MediaPlayer.create(getActivity(), R.raw.audio7);
			break;
			case "8": localMediaPlayer = MediaPlayer.create(getActivity(), R.raw.audio8);
			break;
			case "9": localMediaPlayer = MediaPlayer.create(getActivity(), R.raw.audio9);
			break;
			case "10": localMediaPlayer = MediaPlayer.create(getActivity(), R.raw.audio10);
			break;
			case "11": localMediaPlayer = MediaPlayer.create(getActivity(), R.raw.audio11);
			break;
			case "12": localMediaPlayer = MediaPlayer.create(getActivity(), R.raw.audio12);
			break;
			case "13": localMediaPlayer = MediaPlayer.create(getActivity(), R.raw.audio13);
			break;
			case "14": localMediaPlayer = MediaPlayer.create(getActivity(), R.raw.audio14);
			break;
			case "15": localMediaPlayer = MediaPlayer.create(getActivity(), R.raw.audio15);
			break;
			case "16": localMediaPlayer = MediaPlayer.create(getActivity(), R.raw.audio16);
			break;
			case "17": localMediaPlayer = MediaPlayer.create(getActivity(), R.raw.audio17);
			break;	 
			case "18": localMediaPlayer = MediaPlayer.create(getActivity(), R.raw.audio18);
			break;
			case "19": localMediaPlayer = MediaPlayer.create(getActivity(), R.raw.audio19);
			break;
			case "20": localMediaPlayer = MediaPlayer.create(getActivity(), R.raw.audio20);
			break;
			case "21": localMediaPlayer = MediaPlayer.create(getActivity(), R.raw.audio21);
			break;
			default:  localMediaPlayer = MediaPlayer.create(getActivity(), R.raw.audio21);
			break;
			}

			// we need to make sure that localMediaPlayer is released if it 
			// hits the end of playback.
			localMediaPlayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer localMediaPlayer) {
					if (localMediaPlayer != null) {
						localMediaPlayer.release();
					}
					toggle = false;
				}
			});

			Toast.makeText(getActivity(), "Selected Notification Sound Preplay:\n"+audioSelectionNameText, Toast.LENGTH_LONG).show();

			// set our MediaPlay object to start playback
			localMediaPlayer.start();
		}

		/**
		 * Wraps startActivity and turns ActivityNotFoundException into false, so callers can try
		 * another intent.
		 */
		private boolean MyStartActivity(Intent aIntent) {
			try
			{
				startActivity(aIntent);
				return true;
			}
			catch (ActivityNotFoundException e)
			{
				return false;
			}
		}

	}  
}
