package com.ZenreVik;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * The home tab. Its switch starts and stops the detection service and shows the current state.
 */
public class f1HomeFragment extends Fragment {
    // An on/off switch to enable/disable the Phone Whistle Locator -- BEGIN !! //
    private SwitchMaterial MainWhistleOnOffSwitch;
    private ImageView imageMickeyMouse;
    private ImageView imageMicrophone;
    private TextView textInstruction;
    private static final int RECORD_AUDIO_PERMISSION_REQUEST_CODE = 200;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_1_home, container, false);
        MainWhistleOnOffSwitch = rootView.findViewById(R.id.MainWhistleOnOffSwitch);
        imageMicrophone = rootView.findViewById(R.id.imageMicrophone);
        imageMickeyMouse = rootView.findViewById(R.id.imageMickeyMouse);
        textInstruction = rootView.findViewById(R.id.textInstruction);
        // Initialize the views and set their corresponding states
        imageMickeyMouse.setVisibility(View.VISIBLE);
        // A click listener is used instead of a checked-change listener, so the setChecked calls
        // below do not start or stop the service.
        MainWhistleOnOffSwitch.setOnClickListener(v -> Listener_MAIN_ON_OFF_Switch());

        // if the service is already running -> show the enabled state
        if (MainActivity.GLOBAL_IsMyServiceRunning) {
            // The view is rebuilt on every visit, so the switch state comes from the static
            // service flag.
            MainWhistleOnOffSwitch.setChecked(true);
            imageMicrophone.setImageResource(R.drawable.presence_audio_online);
            imageMickeyMouse.setAlpha(1.0f);
            textInstruction.setText("Great! Whistle detector is enabled and READY for you TO WHISTLE!");
        }  else {  // if service is not running set to switch-disabled initially
            MainWhistleOnOffSwitch.setChecked(false);
            imageMicrophone.setImageResource(R.drawable.presence_audio_busy);
            imageMickeyMouse.setAlpha(0.1f);
            textInstruction.setText("Please enable whistle detector above...");
        }

        return rootView;
    } //<- end oncreate

    // Listener for main on/off switch
    @SuppressLint("SetTextI18n")
    void Listener_MAIN_ON_OFF_Switch() {
        // By the time the click arrives, isChecked already holds the new position.
        if (MainWhistleOnOffSwitch.isChecked()) { // enable the tool
            // The permission request is asynchronous. The second check normally still fails right
            // after asking, so the first tap shows the toast, and the user must tap again after
            // granting.
            if (!checkPermission()) { // Microphone permission not granted yet
                imageMicrophone.setImageResource(R.drawable.presence_audio_busy);
                MainWhistleOnOffSwitch.setChecked(false);
                textInstruction.setText("Please enable whistle detector above...");
                requestPermission(); // Firstly ask for microphone permission in order to be able to use it
            }
            if (checkPermission()) { // Microphone permission was granted
                imageMicrophone.setImageResource(R.drawable.presence_audio_online);
                imageMickeyMouse.setAlpha(1.0f);
                textInstruction.setText("Great! Whistle detector is enabled and READY for you TO WHISTLE!");

                MainWhistleOnOffSwitch.setClickable(false); // just to mute possibility of double-quick on click
                if (MainActivity.GLOBAL_PlayBackInProgress) {MainActivity.StopMediaPlayerWithVolumeRestore(true);} // stop any running playback before starting the service
                // The application context is used, so the service start is not tied to this
                // fragment's lifetime.
                Intent serviceIntent = new Intent(MainActivity.mContext, WhistleDetectionForegroundService.class); // Start the foreground service
                serviceIntent.setAction(WhistleDetectionForegroundService.ACTION_START_FOREGROUND_SERVICE);
                MainActivity.mContext.startService(serviceIntent);
                MainWhistleOnOffSwitch.setClickable(true);
            } else {
                Toast.makeText(getContext(), "Please accept permission", Toast.LENGTH_SHORT).show();
            }
        }
        else { // stopService
            imageMicrophone.setImageResource(R.drawable.presence_audio_busy);
            imageMickeyMouse.setAlpha(0.1f);
            MainWhistleOnOffSwitch.setClickable(false); // just to mute possibility of double-quick on click
            textInstruction.setText("Please enable whistle detector above...");
            Intent serviceIntent = new Intent(MainActivity.mContext, WhistleDetectionForegroundService.class);
            serviceIntent.setAction(WhistleDetectionForegroundService.ACTION_STOP_FOREGROUND_SERVICE);
            // Stopping is sent as a start intent carrying the stop action. The service then ends
            // itself from its recording thread.
            MainActivity.mContext.startService(serviceIntent);
            MainWhistleOnOffSwitch.setClickable(true);
        }
    } //<- listener main on off switch END



    // Check for permissions
    public static boolean checkPermission(){
        // Static because the service loop also calls it on every pass. It needs
        // MainActivity.mContext to be set.
        return ActivityCompat.checkSelfPermission(MainActivity.mContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
    public void requestPermission() {
        // The request code is 200, distinct from the 33 held in MainActivity.
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_PERMISSION_REQUEST_CODE);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case RECORD_AUDIO_PERMISSION_REQUEST_CODE:
                // An empty result, as when the request is interrupted, leaves everything
                // unchanged.
                if (grantResults.length > 0) {
                    boolean permissionToRecord = grantResults[0]== PackageManager.PERMISSION_GRANTED;
                    if (permissionToRecord) {
                        Toast.makeText(getContext(), "Permission Granted! The app can now access the Microphone.",Toast.LENGTH_SHORT).show();
                    } else {
                        // True after a plain denial. False once the user chose not to be asked
                        // again, so only the settings hint is left.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                            showMessageOKCancel((dialog, which) -> requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO},
                                    RECORD_AUDIO_PERMISSION_REQUEST_CODE));
                        } else {
                            Toast.makeText(getContext(), "You denied the Microphone permission! If you would like to use the app, please grant the Microphone permission manually from the System's Settings!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
        }
    }
    /**
     * The negative button has no listener and only dismisses the dialog.
     */
    private void showMessageOKCancel(DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this.getContext())
                .setMessage("This application needs the access to the Microphone in order to be able to detect the whistle. Would you like to launch again the permission grant dialogue?")
                .setPositiveButton("Yes", okListener)
                .setNegativeButton("Maybe later", null)
                .create()
                .show();
    }

} //<- end class default
