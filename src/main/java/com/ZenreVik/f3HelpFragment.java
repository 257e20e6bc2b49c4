/*
 * Shows an in-app help screen as a fragment. When the fragment builds its view, it inflates a
 * layout, finds the web view inside it and fills it with a fixed HTML quick-start manual that is
 * assembled in code.
 */
package com.ZenreVik;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

public class f3HelpFragment extends Fragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Passing false for attachToRoot lets the fragment manager add the returned view to the
        // container itself. Attaching it here as well would add it twice.
        final View view = inflater.inflate(R.layout.fragment_3_help, container, false);
        final WebView myWebView = view.findViewById(R.id.webview);
        // Turning on the vertical scrollbar helps when the manual is longer than the screen.
        myWebView.setVerticalScrollBarEnabled(true);
        final String htmlString = "<h2>Quick User Manual</h2>\n" +
                "<p><strong>STEP 1:</strong></p>\n" +
                "<p>Accept Record Audio permission. Note: Whistle Phone Finder need to access the microphone. " +
                "Otherwise whistle detection cannot work.</p>\n" +
                "<p><strong>STEP 2:</strong></p>\n" +
                "<p>Go to Settings tab and select your favourite notification sound. " +
               "So far 5 sounds are available. " +
                "In the future you'll be able to pick your own notification music.</p>\n" +
                "<p>Beside the notification sound the notification volume can be selected as well. There is a Test Playback button available.</p>\n" +
                "<p><strong>STEP 3:</strong></p>\n" +
                "<p>Go to Home tab and enable whistle phone finder. That's all! There will be a small microphone " +
                "icon present in the notification area informing you that the detector is running in background. " +
                "Now you can put your phone to sleep and then <strong>WHISTLE</strong>! The phone will detect " +
                "the whistle and respond with the notification sound.&nbsp;</p>\n" +
                "<p>(Version: 4.37, August 3, 2021)</p>";
        // The markup is rendered straight from the string, with no file or network request.
        myWebView.loadData(htmlString, "text/html", "UTF-8");
        // The inflated root becomes the fragment's view, not the web view alone.
        return view;
    }
}
