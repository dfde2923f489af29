/*
 * Shows a square panel scaled to the screen. Pressing its image lights the first camera's torch,
 * and releasing it turns the torch off. The panel also has toggles for the proximity torch service
 * and a link to settings. onCreate wires the torch and proximity listeners only when the device
 * reports a camera flash; otherwise it shows a toast, and only the settings button works. When the
 * activity is paused with the screen off and the matching preference set, onPause starts
 * FlashlightService so the light keeps going. When the screen is still on, onPause closes the
 * activity. isServiceRunning answers both paths by scanning running services for a matching class
 * name.
 */
package miralor.flashlight;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class Flashlight extends AppCompatActivity {

    ImageView flashlightImageview;
    /**
     * Set once in onCreate and read again in onPause, so the screen-off service start is skipped
     * on devices without a flash.
     */
    boolean hasCameraFlash = false;

    ImageView settingsImageview, proximityImageview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flashlight);

        flashlightImageview = findViewById(R.id.flashlight_imageview);
        settingsImageview = findViewById(R.id.settings_imageview);
        proximityImageview = findViewById(R.id.proximity_imageview);

        // measure screen size
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // set window size depending on screen size
        int smallestValue = height < width ? height : width;
        // Window and image are both sized from the shorter screen side, so the panel stays square
        // in either orientation. On a 1080 x 2340 screen the window becomes 756 x 756 px and the
        // image 648 x 648 px.
        this.getWindow().setLayout((int)(smallestValue * 0.7), (int)(smallestValue * 0.7));
        flashlightImageview.getLayoutParams().width = flashlightImageview.getLayoutParams().height = (int)(smallestValue * 0.6);

        // check if device has flash
        hasCameraFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);


        if (hasCameraFlash) {
            final CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

            // handle flashlight on/off based on touch event on image view
            flashlightImageview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // The torch is on only while the finger is down: ACTION_DOWN lights it and
                    // ACTION_UP turns it off. Other actions leave the torch as it is.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        try {
                            String cameraId = cameraManager.getCameraIdList()[0];
                            cameraManager.setTorchMode(cameraId, true);
                            flashlightImageview.setImageResource(R.drawable.power_on);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        try {
                            String cameraId = cameraManager.getCameraIdList()[0];
                            cameraManager.setTorchMode(cameraId, false);
                            flashlightImageview.setImageResource(R.drawable.power_off);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
                    }

                    // Returning true consumes the gesture; without it the view would not be sent
                    // the later ACTION_UP, and the torch would stay on.
                    return true;
                }
            });

            // set image for proximity setting status
            if (isServiceRunning(this, ProximityService.class)) {
                proximityImageview.setImageResource(R.drawable.ic_baseline_adjust_24_on);
            } else {
                proximityImageview.setImageResource(R.drawable.ic_baseline_adjust_24_off);
            }

            // turn proximity status on/off on click and set proximity image depending on it
            proximityImageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles by querying the live service state rather than a stored flag, so the
                    // icon matches even if the service stopped on its own, for example because no
                    // proximity sensor exists.
                    if (isServiceRunning(Flashlight.this, ProximityService.class)) {
                        stopService(new Intent(Flashlight.this, ProximityService.class));
                        proximityImageview.setImageResource(R.drawable.ic_baseline_adjust_24_off);
                    } else {
                        startService(new Intent(Flashlight.this, ProximityService.class));
                        proximityImageview.setImageResource(R.drawable.ic_baseline_adjust_24_on);
                    }
                }
            });

        } else {
            // if device does not have flash then toast message
            Toast.makeText(this, R.string.toast_no_flash, Toast.LENGTH_LONG).show();
        }

        settingsImageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Flashlight.this, SettingsActivity.class));
            }
        });

    }


    @Override
    protected void onPause() {
        super.onPause();

        if (hasCameraFlash) {
            // if screen is off...
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // isInteractive is false when this pause was caused by the screen turning off, rather
            // than by the user leaving the activity.
            boolean isScreenOn = pm.isInteractive();

            if (!isScreenOn) {
                // and if turn on flashlight when screen off is enabled in settings -> start flashlight service
                boolean onWhenScreenoff = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("flash_when_screen_off", false);

                if (onWhenScreenoff && !isServiceRunning(this, FlashlightService.class)) {
                    Intent serviceIntent = new Intent(this, FlashlightService.class);

                    // From Android O the service must be started with startForegroundService;
                    // FlashlightService calls startForeground in its onCreate.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }
                }

            } else {
                // With the screen still on, leaving the panel closes it.
                finish();
            }

        }

    }


    /*
     * Check if service is running.
     * */
    public boolean isServiceRunning(Context context, Class<?> serviceClass) {
        // Returns true as soon as a running service has the same fully qualified class name, and
        // false for an empty list.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(serviceClass.getName())) {
                return true;
            }
        }
        return false;
    }

}
