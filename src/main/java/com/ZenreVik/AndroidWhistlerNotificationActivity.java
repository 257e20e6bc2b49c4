package com.ZenreVik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the "Whistle Detected!" notification: stops the alarm sound and closes.
 */
public class AndroidWhistlerNotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		stopService(new Intent(this, AndroidWhistlerServiceMusic.class));
		finish();
	}
}
