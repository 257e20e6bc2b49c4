// Stand-in for the evtatro in-app ad SDK, which no registry serves: it loads and shows no ads.
package com.evtatro.android.iappad;

import android.content.Context;

public class AdController {
    public AdController(Context context, String sectionId) {}

    public void loadAd() {}

    public void destroyAd() {}
}
