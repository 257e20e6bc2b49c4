/*
 * Shows a static help page about permission use and usage steps: onCreate builds an HTML string,
 * converts it with fromHtmlHelper and shows it in an EditText with link handling, and the exit
 * button finishes the activity.
 */
package com.ZenreVik;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class AndroidWhistlerHelpActivity extends Activity implements View.OnClickListener {

	private Button exitButton;

	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shares the help layout with the About screen, so that layout must provide the exit
		// button and the htmlText view used below.
		setContentView(R.layout.help);

		exitButton = findViewById(R.id.exit);
		exitButton.setOnClickListener(this);

		
		// The text explains the RECORD_AUDIO request and lists three usage steps; the h1, b, i and
		// font tags and the anchor are the markup that Html.fromHtml turns into spans.
		String html = "<b><h1>REQUESTED PERMISSIONS EXPLAINED</h1></b><br>"+
				" This application requests the following permission in order to operate properly:<br><br>"+
				"<font color=\"#6F6FFF\">Permission to Record Audio</font><br>"+
				"The application needs an access to the microphone in order to capture the environmental sounds and be able to pick-up and recognize your whistle!<br><br>"+
				"<br><b><h1>SHORT USER MANUAL</h1><br>"+
				"<font color=\"#6F6FFF\">STEP 1:</font></b><br>"+
				"Enable Whistle Phone Finder PRO. Please note, whistle detection operates only when the device is sleeping (When the screen is turned off)! <br><br>"+
				"<b><font color=\"#6F6FFF\">STEP 2:</font></b><br>"+ 
				"Perform actual test: Press the power button to lock the device (put it to sleep). Then WHISTLE! Your device should wake-up and respond with the preselected notification sound!<br><br>"+
				"<b><font color=\"#6F6FFF\">STEP 3:</font></b><br>"+
				"Whistle detection sensitivity can be adjusted in 5 levels to adapt the whistle detector engine to the specifics of your device or acoustic environment.<br><br>"+
				"<br>Watch also this video<br><a href=\"https://www.video.example/watch?v=demo\">https://www.video.example/watch?v=demo</a><br><br>"+
				"<br><b><i><font color=\"#6F6FFF\">\"Just whistle and your Android will respond!\"</font></i></b>"; 

		EditText htmlTextBox = findViewById(R.id.htmlText);
		htmlTextBox.setText(fromHtmlHelper(html));
		// LinkMovementMethod makes the anchor's link tappable inside the text box.
		htmlTextBox.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@SuppressWarnings("deprecation")
	public CharSequence fromHtmlHelper(String source) { 
		if (Build.VERSION.SDK_INT >= 24) { //Android 7.0 (API level 24) or higher
			return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY); 
		} else {
			return Html.fromHtml(source); 

		}
	}


	public void onClick(View v) {
		// Finishes only for the exit button, the one view registered with this listener.
		if (v == exitButton) {
			finish();
		}
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onResume(){
		super.onResume();
	}
}
