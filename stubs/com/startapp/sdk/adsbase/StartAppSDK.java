// Stand-in for the StartApp ad SDK, which no registry serves: it shows no ads and sends nothing.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppSDK {
    public static void init(Context context, String appId, boolean returnAdsEnabled) {}

    public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {}
}
