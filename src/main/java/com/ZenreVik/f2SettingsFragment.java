package com.ZenreVik;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * The settings tab for the alarm track, the volume and a test playback button.
 */
public class f2SettingsFragment extends Fragment {

    public static FloatingActionButton testPlaybackButton;

    private RadioGroup MusicSelectionButtons;

    /**
     * 0 means the next tap plays, 1 means it stops the sound. Only taps change it, so a track that
     * ends on its own leaves it at 1; a tap also plays whenever nothing is playing.
     */
    private int ToggleTestNotificationPlayback = 0;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }
    @Override
    public void onDestroy() {
        // A test playback started here is stopped and the volume restored when the fragment goes
        // away.
        if (MainActivity.GLOBAL_PlayBackInProgress) {MainActivity.StopMediaPlayerWithVolumeRestore(true);} // avoid playback continuing after this screen is destroyed
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_2_settings, container, false);
        if (MainActivity.GLOBAL_PlayBackInProgress) {MainActivity.StopMediaPlayerWithVolumeRestore(true);} // clear and load defaults tasks
        // Initialize your views
        testPlaybackButton = rootView.findViewById(R.id.testPlaybackButton);

        // Set button click listener
        testPlaybackButton.setOnClickListener(v -> this.Listener_PlayNotificationSound());
        testPlaybackButton.setImageResource(R.drawable.ic_media_play);

        final SeekBar volumeBar = rootView.findViewById(R.id.VolumeSelectorBar);
        MusicSelectionButtons = rootView.findViewById(R.id.SelectMusic);
        final RadioButton music1 = rootView.findViewById(R.id.music1);
        final RadioButton music2 = rootView.findViewById(R.id.music2);
        final RadioButton music3 = rootView.findViewById(R.id.music3);
        final RadioButton music4 = rootView.findViewById(R.id.music4);
        final RadioButton music5 = rootView.findViewById(R.id.music5);
        // When onClick fires, the radio group already reports the new checked id.
        music1.setOnClickListener(v -> Listener_MusicSelector());
        music2.setOnClickListener(v -> Listener_MusicSelector());
        music3.setOnClickListener(v -> Listener_MusicSelector());
        music4.setOnClickListener(v -> Listener_MusicSelector());
        music5.setOnClickListener(v -> Listener_MusicSelector());

        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change is saved, including the setProgress below, which writes the stored
                // value back.
                MainActivity.WriteStorage_StoreSelectedNotificationVolume(progress);
            }
        }); // SET ON SELECT BAR LISTENER

        int currentSelectedMusic = MainActivity.ReadStorage_GetSelectedNotificationMusic(); // CHECK SELECTED MUSIC ANS SELECT RADIO BUTTON ON FORM LOAD
        // Any stored value other than 1 to 4 checks music5.
        if (currentSelectedMusic == 1) {
                music1.setChecked(true);
            } else if (currentSelectedMusic == 2) {
                music2.setChecked(true);
            } else if (currentSelectedMusic == 3) {
                music3.setChecked(true);
            } else if (currentSelectedMusic == 4) {
                music4.setChecked(true);
            } else {
                music5.setChecked(true);
        }
        volumeBar.setProgress(MainActivity.ReadStorage_GetSelectedNotificationVolume()); // reset seekbar to saved value

        return rootView;
    }

    /**
     * The else branch also stores 5 when no button is checked.
     */
    private void Listener_MusicSelector() {
        if (MusicSelectionButtons.getCheckedRadioButtonId() == R.id.music1) {
            MainActivity.WriteStorage_StoreSelectedNotificationMusic(1);
        } else if (MusicSelectionButtons.getCheckedRadioButtonId() == R.id.music2) {
            MainActivity.WriteStorage_StoreSelectedNotificationMusic(2);
        } else if (MusicSelectionButtons.getCheckedRadioButtonId() == R.id.music3) {
            MainActivity.WriteStorage_StoreSelectedNotificationMusic(3);
        } else if (MusicSelectionButtons.getCheckedRadioButtonId() == R.id.music4) {
            MainActivity.WriteStorage_StoreSelectedNotificationMusic(4);
        } else {
            MainActivity.WriteStorage_StoreSelectedNotificationMusic(5);
        }
    } //<- handle music selector radio button
    public void Listener_PlayNotificationSound() {
        if (ToggleTestNotificationPlayback == 0 || !MainActivity.GLOBAL_PlayBackInProgress) {
            ToggleTestNotificationPlayback = 1;
            MainActivity.NotificationPlayback();
        } else {
            ToggleTestNotificationPlayback = 0;
            MainActivity.StopMediaPlayerWithVolumeRestore(true);
        }
    } //<- pause play notification

} //<- end class default
