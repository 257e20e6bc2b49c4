/*
 * Shows a static About page: onCreate builds an HTML string, turns it into styled text with
 * fromHtmlHelper and puts it in an EditText, and the exit button finishes the activity.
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

public class AndroidWhistlerAboutActivity extends Activity implements View.OnClickListener {

	private Button exitButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		exitButton = findViewById(R.id.exit);
		exitButton.setOnClickListener(this);

		
		String html =
				"<h1>ABOUT</h1><br>"+
						"<b><font color=\"#6F6FFF\">Version:</font></b> 4.31 (PRO)<br>"+
						"<b><font color=\"#6F6FFF\">Release Date:</font></b> July 27, 2019<br><br>"+
						"<b><font color=\"#6F6FFF\">Author:</font></b><br>Alex Sample PhD<br><br>"+
						"<b><font color=\"#6F6FFF\">Email:</font></b><br><a href=\"mailto:author@mail.example\">author@mail.example</a><br><br>"+
						"<b><font color=\"#6F6FFF\">YouTube:</font></b><br><a href=\"https://www.video.example/watch?v=demo\">https://www.video.example/watch?v=demo</a><br><br>";


		EditText htmlTextBox = findViewById(R.id.htmlText);
		htmlTextBox.setText(fromHtmlHelper(html));
		// Needed so that taps on the mail and web anchors open them instead of only showing styled
		// text.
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
		// The exit button is the only view registered with this listener.
		if (v == exitButton) {
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
