/*
 * Cancels a held JavaScript dialog result when a dialog button is clicked, whichever button it is.
 */
package com.evtatro.android.iappad;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Listener for cancelling JsResult dialogs.
 */
final class A implements DialogInterface.OnClickListener {

    private final JsResult result;

    A(x iavm, JsResult result){
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Cancelling tells the WebView the dialog was dismissed, so a waiting confirm or prompt
        // sees a cancelled answer.
        result.cancel();
    }

}
