// Stand-in for the StartApp ad SDK, which no registry serves: the exit ad is never shown.
package com.startapp.sdk.adsbase;

import android.app.Activity;

public class StartAppAd {
    public static void onBackPressed(Activity activity) {}
}
