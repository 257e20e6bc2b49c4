/*
 * Settings screen for the whistle detector, built from a preference XML resource, with click
 * listeners wired up in onCreate. Turning the detection checkbox on schedules a repeating wake-up
 * alarm that starts AndroidWhistlerServiceAlarm. Turning it off cancels that alarm, clears the
 * shared isRecording flag and stops AndroidWhistlerService if the system lists it as running. The
 * activity also plays the chosen notification sound as a test, shows help, about and opt-out
 * dialogs, and opens web pages. It also loads several ad controllers, which onDestroy tears down.
 * The static flags CallInProgress and isRecording are also read or written by the services.
 */
package com.ZenreVik;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.evtatro.android.iappad.AdController;

import java.util.Calendar;

public class AndroidWhistlerApp extends PreferenceActivity {
	/**
	 * Rebuilt on every checkbox click from the same service intent and request code 0, so the
	 * cancel call can match the alarm set by an earlier click.
	 */
	private PendingIntent pendingIntent;
   	/**
   	 * Holds the test-sound player created by playMusic; it is released on a second playback click,
   	 * on back press and in onDestroy.
   	 */
   	private MediaPlayer mediaPlayer = null;
   	/**
   	 * True while a test sound has been started and not yet stopped; the playback click handler
   	 * uses it to choose between starting and releasing.
   	 */
   	private Boolean toggle = false;
   	private String myAdId;
	/**
	 * Static so AndroidWhistlerServiceAlarm can read it; that service starts detection only while
	 * this is false.
	 */
	public static boolean CallInProgress=false;
	/**
	 * Run flag for the detection loop in AndroidWhistlerService: the loop runs while it is true,
	 * and setting it false from any thread ends the loop at its next check. volatile makes writes
	 * from this activity and the service threads visible to the loop thread.
	 */
	public static volatile boolean isRecording = false;
			
   	/**
   	 * Ad controllers are created in onCreate and stay null if creation throws first, which is why
   	 * onDestroy checks each one.
   	 */
   	private AdController myControllerBanner=null;
   	private AdController myOverlayAd1=null;
   	private AdController myOverlayAd2=null;
   	private AdController myAdWall=null;

	@Override
    public void onDestroy() 
	{
		// Ad teardown is wrapped so that a failure there cannot skip releasing the player and
		// calling super.onDestroy.
		try {
			if(myControllerBanner!=null)
			{myControllerBanner.destroyAd();}
			if(myOverlayAd1!=null)
			{myOverlayAd1.destroyAd();}
			if(myOverlayAd2!=null)
			{myOverlayAd2.destroyAd();}
			if(myAdWall!=null)
			{myAdWall.destroyAd();}
		} catch (Throwable ignored) {}		
		if (mediaPlayer!=null) {mediaPlayer.release();}
		super.onDestroy();
    }
	

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Preferences must be inflated before the findPreference calls below can find their keys.
    addPreferencesFromResource(R.xml.preferences);

    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);

    int screenWidth = dm.widthPixels;

    // The banner section is chosen by screen width in pixels, testing the widest threshold first.
    // For example, 700 px fails the 720 test and picks the 640 section, while anything under 468
    // px keeps the default.
    myAdId = "YOUR_BANNER_SECTION_ID_DEFAULT";
    if (screenWidth >= 720){ myAdId = "YOUR_BANNER_SECTION_ID_720"; }
       	else 
            if (screenWidth >= 640) { myAdId = "YOUR_BANNER_SECTION_ID_640"; }
           	else 
    	       	if (screenWidth >= 468) { myAdId = "YOUR_BANNER_SECTION_ID_468"; }
            
    
	// All ad setup shares one catch, so a failure leaves later controllers unset while the
	// settings screen still loads.
	try {          	
       
		
		com.evtatro.android.xappad.AdController PushNotifREC = new com.evtatro.android.xappad.AdController(getApplicationContext(), "YOUR_PUSH_SECTION_ID_1");
		PushNotifREC.loadNotification();  

		com.evtatro.android.xappad.AdController PushNotifDEM = new com.evtatro.android.xappad.AdController(getApplicationContext(), "YOUR_PUSH_SECTION_ID_2");
		PushNotifDEM.loadNotification();  

		com.evtatro.android.xappad.AdController IconAd = new com.evtatro.android.xappad.AdController(getApplicationContext(), "YOUR_ICON_SECTION_ID");
		IconAd.loadIcon(); 
		
		
		// The app wall controller is created here but loaded only from the exit dialog's positive
		// button.
		myControllerBanner = new AdController(this, myAdId);
    	myOverlayAd1 = new AdController(this, "YOUR_OVERLAY_SECTION_ID_1");
    	myOverlayAd2 = new AdController(this, "YOUR_OVERLAY_SECTION_ID_2");
    	myAdWall = new AdController(this, "YOUR_APP_WALL_SECTION_ID");
                    
	   
        myControllerBanner.loadAd();
    	myOverlayAd1.loadAd();
    	myOverlayAd2.loadAd();

	} catch (Throwable ignored) {}  
      
    CheckBoxPreference checkboxPref = (CheckBoxPreference) findPreference("detectionEnable");
    checkboxPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            final SharedPreferences prefs =  preference.getSharedPreferences();
            // The checkbox has already stored its new value when this listener runs, so enable is
            // the state just chosen; the default true applies only if the key is missing.
            boolean enable = prefs.getBoolean(preference.getKey(), true);
           	Intent myIntent = new Intent(AndroidWhistlerApp.this, AndroidWhistlerServiceAlarm.class);
        	// Request code 0 with flags 0 returns a matching pending intent for an equal intent,
        	// which lets cancel find an alarm set on an earlier click.
        	pendingIntent = PendingIntent.getService(AndroidWhistlerApp.this, 0, myIntent, 0);
        	AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        	
        	if (enable) {
                Calendar calendar  =  Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.add(Calendar.SECOND, 1);
                // The first start is 1 s from now, then every 600000 ms (10 minutes), and each
                // start lets AndroidWhistlerServiceAlarm decide whether to begin detection.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 600000, pendingIntent);
        	}
        	else {
        		// Disabling stops the schedule first, then clears isRecording so a running
        		// detection loop ends, then stops the detection service if it is listed as
        		// running.
        		alarmManager.cancel(pendingIntent);
        		isRecording=false;
        		boolean isWhistleServiceRunning = isMyServiceRunning();
        		if(isWhistleServiceRunning) {
        		final Intent WhistleService = new Intent(AndroidWhistlerApp.this, AndroidWhistlerService.class);
        		stopService(WhistleService);
        		}
        	}
        	return true;
        }
    });


    Preference testPlayBack = findPreference("testPlayback");
  	testPlayBack.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
         public boolean onPreferenceClick(Preference preference){
        	try {          	
        		// The first click starts playback, and a second click before the sound ends
        		// releases the player instead. Exceptions are swallowed, and toggle becomes true
        		// only if playMusic returns normally.
        		if(toggle==false)
       		 	{
        			playMusic();
         			toggle=true;
        		}
        		else
         		{    
         			if (mediaPlayer!=null) {mediaPlayer.release();}
        	    	mediaPlayer = null;
         			toggle = false;
         		}
        	} catch (Throwable ignored) {}       	
         	return true;
        }
    });
  	
  	
   	Preference helpWindow = findPreference("helpWindow");
  	helpWindow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
         public boolean onPreferenceClick(Preference preference){
           // The help text is shown in a dialog with a single Back button.
           initiateTwoButtonAlert("QUICK HELP\n\n"
   				+"Step 1:\n"
   				+"Enable Whistle Locator PRO. Whistle detection operates only when the device is sleeping (the screen turned off)!\n\n"
   				+"Step 2:\n"
   				+"Select the most suitable audio notification sound. 17 amazing melodies are available for you! "
   				+"You can also listen to the selected notification sound to make your decision easier!\n\n"
   				+"Step 3:\n"
   				+"Now perform the actual test: Lock the device (put it to sleep) and WHISTLE! "
   				+"Your device will wake-up and respond with the selected notification sound!\n\n"
   				+"Step 4:\n"
   				+"The whistle detection sensitivity can also be adjusted in 5 levels.\n\n"
   				+"\nRemember, just whistle and your Android will respond! Enjoy it!",
   				"Back");
           return true;
        }
    }); 	
  	
  	
  	Preference onlineAppInfo = findPreference("onlineAppInfo");
  	onlineAppInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
         public boolean onPreferenceClick(Preference preference){
        	try {
        		Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://apps.example/whistlepro"));
        		startActivity(browserIntent);          	
        	} catch (Throwable ignored) {}       	
           return true;
        }
    });
  	 	
  	
  	Preference onlineAppInfoAds = findPreference("onlineAds");  	
  	onlineAppInfoAds.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
         public boolean onPreferenceClick(Preference preference){
        	try {
        		Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://ad.leadboltads.net/show_app_wall?section_id=YOUR_APP_WALL_LINK_SECTION_ID"));
        		startActivity(browserIntent);
        	} catch (Throwable ignored) {}        	
           return true;
        }
    });

  
  	Preference pushWindow = findPreference("pushNotifications");
  	pushWindow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
         public boolean onPreferenceClick(Preference preference){
        	// Shows the push opt-out dialog rather than changing any preference.
        	OptOut();
            return true;
        }
    });
   	
  	
   	Preference aboutWindow = findPreference("aboutWindow");
  	aboutWindow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
         public boolean onPreferenceClick(Preference preference){
           initiateTwoButtonAlert("\nVersion: 3.3 (PRO)\nDate: December 21st, 2012\n\nAuthor:\nJane Doe PhD\njane.doe@mail.example\n",
   				"Back");
           return true;
        }
    });
   	
  	
  }

  
  /**
   * Shows a message dialog with one positive button whose null listener only dismisses it. The
   * window attributes are changed after show, dimming the background to 0.72 and adding a blur
   * flag.
   */
  private void initiateTwoButtonAlert(String displayText, String ButtonText) {
		AlertDialog mDialog = new AlertDialog.Builder(AndroidWhistlerApp.this).setTitle(this.getResources().getString(R.string.app_name)).
  			setMessage(displayText)
  			.setIcon(R.drawable.ic_launcher)
  			.setPositiveButton(ButtonText, null)     		
  			.show();
      	
  		WindowManager.LayoutParams layoutParams = mDialog.getWindow().getAttributes();  
  		layoutParams.dimAmount = 0.72f;
  		mDialog.getWindow().setAttributes(layoutParams);  
  		mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
 
	}
  
    /**
     * Exit dialog opened from onBackPressed. Its positive button closes the dialog and loads the
     * app wall ad, leaving the activity open. Its negative button finishes the activity, which is
     * the only way a back press leads to closing this screen.
     */
    private void BackDialog()
    {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            
    	// set title
    	alertDialogBuilder.setTitle(this.getResources().getString(R.string.app_name));
     
    	// set dialog message
    	alertDialogBuilder
    		.setMessage("Хотите найти другие итересные приложения (требуется подключение к интернету)?")
    		.setIcon(R.drawable.ic_launcher)
    		.setCancelable(true)
    		.setPositiveButton("Да!",new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog,int id) {
    				dialog.cancel();
				  	try {          	
    					myAdWall.loadAd();					
    				} catch (Throwable ignored) {}      					
    			}
    		  })
    		  .setNegativeButton("Нет, спасибо!",new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog,int id) {
    				AndroidWhistlerApp.this.finish();
    			}
    		});
     
    		// create alert dialog
    		AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
    		alertDialog.show();
    		
    }

    
    /**
     * Explains how to turn off push notifications. The positive button opens the opt-out page in a
     * browser, and the negative one just closes the dialog.
     */
    private void OptOut()
    {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            
    	// set title
    	alertDialogBuilder.setTitle(this.getResources().getString(R.string.app_name));
     
    	// set dialog message
    	alertDialogBuilder
    		.setMessage("\nPush Notification Disable\n\n"
    				+"In order to permanently disable push notifications triggered by Whistle Locator PRO, please visit the following site and follow the instructions provided there:\n\n"
    				+"http://opt.leadbolt.com\n\n"
    				+"Thank you!")
    		.setIcon(R.drawable.ic_launcher)
    		.setCancelable(true)
    		.setPositiveButton("Yes, take me there!",new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog,int id) {
    				dialog.cancel();
				  	try {          	
						Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://opt.leadbolt.com"));
						startActivity(browserIntent);					
    				} catch (Throwable ignored) {}      					
    			}
    		  })
    		  .setNegativeButton("No, maybe later!",new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog,int id) {
    				dialog.cancel();
    			}
    		});
     
    		// create alert dialog
    		AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
    		alertDialog.show();
    		
    }

    /** Called when the user clicks the back button */
    public void onBackPressed() {
    	// super.onBackPressed is not called, so back stops any test sound and shows the exit
    	// dialog instead of closing the screen.
    	if (mediaPlayer!=null) {mediaPlayer.release();}
    	mediaPlayer = null;
    	toggle = false;
    	BackDialog();
    }
    
   

  /**
   * Creates a player for the sound stored under selectAudio, where keys "1" to "17" map to raw
   * resources audio1 to audio17 and a missing key defaults to "1". The completion listener
   * releases the finished player and resets toggle, so the next click plays the sound again.
   */
  private void playMusic(){    
	String SelectedAudio="1";	 
	SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	SelectedAudio = prefs.getString("selectAudio", "1");
	      
    if (SelectedAudio.equals("1") )    mediaPlayer = MediaPlayer.create(AndroidWhistlerApp.this, R.raw.audio1);
    else if (SelectedAudio.equals("2") ) mediaPlayer = MediaPlayer.create(AndroidWhistlerApp.this, R.raw.audio2);
    else if (SelectedAudio.equals("3") ) mediaPlayer = MediaPlayer.create(AndroidWhistlerApp.this, R.raw.audio3);
    else if (SelectedAudio.equals("4") ) mediaPlayer = MediaPlayer.create(AndroidWhistlerApp.this, R.raw.audio4);
    else if (SelectedAudio.equals("5") ) mediaPlayer = MediaPlayer.create(AndroidWhistlerApp.this, R.raw.audio5);
    else if (SelectedAudio.equals("6") ) mediaPlayer = MediaPlayer.create(AndroidWhistlerApp.this, R.raw.audio6);
    else if (SelectedAudio.equals("7") ) mediaPlayer = MediaPlayer.create(AndroidWhistlerApp.this, R.raw.audio7);
    else if (SelectedAudio.equals("8") ) mediaPlayer = MediaPlayer.create(AndroidWhistlerApp.this, R.raw.audio8);
    else if (SelectedAudio.equals("9") ) mediaPlayer = MediaPlayer.create(AndroidWhistlerApp.this, R.raw.audio9);
    else if (SelectedAudio.equals("10") ) mediaPlayer = MediaPlayer.create(AndroidWhistlerApp.this, R.raw.audio10);
    else if (SelectedAudio.equals("11") ) mediaPlayer = MediaPlayer.create(AndroidWhistlerApp.this, R.raw.audio11);
    else if (SelectedAudio.equals("12") ) mediaPlayer = MediaPlayer.create(AndroidWhistlerApp.this, R.raw.audio12);
    else if (SelectedAudio.equals("13") ) mediaPlayer = MediaPlayer.create(AndroidWhistlerApp.this, R.raw.audio13);
    else if (SelectedAudio.equals("14") ) mediaPlayer = MediaPlayer.create(AndroidWhistlerApp.this, R.raw.audio14);
    else if (SelectedAudio.equals("15") ) mediaPlayer = MediaPlayer.create(AndroidWhistlerApp.this, R.raw.audio15);
    else if (SelectedAudio.equals("16") ) mediaPlayer = MediaPlayer.create(AndroidWhistlerApp.this, R.raw.audio16);
    else if (SelectedAudio.equals("17") ) mediaPlayer = MediaPlayer.create(AndroidWhistlerApp.this, R.raw.audio17);
          
	mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
   		@Override
   		public void onCompletion(MediaPlayer completedPlayer) {
   	    	if (completedPlayer!=null) {completedPlayer.release();}
   	    	toggle=false; 
    	}
	    });
	    mediaPlayer.start();
  }
  
  
  /**
   * Scans every running service the system reports and returns true when one has the class name of
   * AndroidWhistlerService; an empty list gives false.
   */
  private boolean isMyServiceRunning() {
      boolean isItRunning=false;  
	  ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
      for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
          if (AndroidWhistlerService.class.getName().equals(service.service.getClassName())) {
              isItRunning = true;
              break;
          }
          else 
        	 isItRunning = false;
      } 
      return isItRunning;
  }
  
}
