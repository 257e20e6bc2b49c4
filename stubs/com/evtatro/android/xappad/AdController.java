// Stand-in for the evtatro push and icon ad SDK, which no registry serves: it posts no notification or icon.
package com.evtatro.android.xappad;

import android.content.Context;

public class AdController {
    public AdController(Context context, String sectionId) {}

    public void loadNotification() {}

    public void loadIcon() {}
}
