/*
 * Keeps the first camera's torch lit as a foreground service, with a notification whose action
 * sends STOP to FlashlightReceiver. onCreate lights the torch and reads a timeout in milliseconds
 * from preferences. A non-zero timeout holds a partial wake lock and runs a one-second countdown,
 * which refreshes the notification and the home screen widget on each tick and ends the service
 * when it finishes. Two camera callbacks also stop the service: one fires when the torch is
 * switched off elsewhere, the other when any camera becomes unavailable. onDestroy turns the torch
 * off, releases the timer and lock, unregisters the callbacks and tells the widget to redraw.
 */
package miralor.flashlight;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FlashlightService extends Service {

    CameraManager cameraManager;
    boolean hasCameraFlash = false;
    /**
     * Zero means no countdown and no wake lock, so the torch stays lit until the service is
     * stopped.
     */
    long timeout;
    CountDownTimer countDownTimer;
    PowerManager.WakeLock wakeLock;
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    /**
     * Only the torch callback sets this, after it first sees the torch enabled; a later disabled
     * report then ends the service.
     */
    private boolean isFlashOn = false;


    public FlashlightService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Lets the service follow changes made outside it. Once the torch has been seen on, a report
     * that it is off, for example from the system quick settings, calls stopSelf so onDestroy
     * cleans up.
     */
    CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            super.onTorchModeChanged(cameraId, enabled);

            if (enabled && !isFlashOn)
                isFlashOn = true;

            if (isFlashOn && !enabled)
                stopSelf();

        }
    };

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_MIN with no sound keeps the ongoing notification quiet; the channel id
            // "FL" must match the one given to the builder below.
            NotificationChannel serviceChannel = new NotificationChannel("FL", getString(R.string.flashlight_service), NotificationManager.IMPORTANCE_MIN);
            serviceChannel.setDescription(getString(R.string.flashlight_service_description));
            serviceChannel.setSound(null, null);
            serviceChannel.enableVibration(true);
            serviceChannel.setVibrationPattern(new long[] {0, 100});

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }


    /**
     * Fires for any camera id, so another app opening a camera also ends this service.
     */
    CameraManager.AvailabilityCallback availabilityCallback = new CameraManager.AvailabilityCallback() {
        @Override
        public void onCameraUnavailable(String cameraId) {
            super.onCameraUnavailable(cameraId);
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // update widget
        Intent updateIntent = new Intent(this, FlashlightWidget.class);
        updateIntent.setAction("UPDATE_FLASH_WIDGET");
        // Tells the widget to redraw, so it can switch to its "on" state.
        this.sendBroadcast(updateIntent);

        Intent intent = new Intent(this, FlashlightReceiver.class);
        intent.setAction("STOP");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

        // foreground notification
        createNotificationChannel();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this, "FL")
                .setContentTitle("Flashlight is ON")
                .setContentText("Timeout: ")
                .setSmallIcon(R.drawable.flashlight)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setAutoCancel(false)
                .setSound(null)
                .setOnlyAlertOnce(true)
                .addAction(R.drawable.power_off, "Turn Off", pendingIntent)
                .setOngoing(true);
        Notification notification = notificationBuilder.build();
        // Called before any camera work, because a service started with startForegroundService
        // must enter the foreground promptly. Id 1 is reused by each tick and cancelled in
        // onDestroy.
        startForeground(1, notification);


        hasCameraFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);


        if (hasCameraFlash) {
            cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

            cameraManager.registerTorchCallback(torchCallback, null);

            cameraManager.registerAvailabilityCallback(availabilityCallback, null);

            // The preference is stored as a string of milliseconds; "5000" gives five seconds. A
            // non-numeric value would make parseLong throw.
            String timeoutString = PreferenceManager.getDefaultSharedPreferences(this).getString("flash_time_out_time", "5000");
            if (timeoutString != null)
                timeout = Long.parseLong(timeoutString);

            // When the torch is already known to be on, the service stops instead of lighting it
            // again.
            if (!isFlashOn) {
                try {
                    String cameraId = cameraManager.getCameraIdList()[0];
                    cameraManager.setTorchMode(cameraId, true);

                    if (timeout != 0) {
                        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                "flashlight:wakelocktag");
                        // The lock is acquired for exactly the timeout, so the CPU stays awake for
                        // the countdown and the lock lapses by itself afterwards.
                        wakeLock.acquire(timeout);

                        countDownTimer = new CountDownTimer(timeout, 1000) {
                            @Override
                            public void onTick(long remainingTime) {
                                String timeoutFormatted;

                                // Timeouts up to a minute show whole seconds, and longer ones show
                                // minutes and seconds. With a timeout of 5000 and 4000 ms
                                // remaining, the text is "04". With 120000 and 95000 remaining, it
                                // is "01:35": 1 minute, then 95 - 60 = 35 seconds.
                                if (timeout <= 60000) {
                                    timeoutFormatted = String.format(Locale.getDefault(), "%02d",
                                            TimeUnit.MILLISECONDS.toSeconds(remainingTime));
                                } else {
                                    timeoutFormatted = String.format(Locale.getDefault(), "%02d:%02d",
                                            TimeUnit.MILLISECONDS.toMinutes(remainingTime),
                                            TimeUnit.MILLISECONDS.toSeconds(remainingTime) -
                                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingTime)));
                                }
                                // set notification timeout text
                                notificationBuilder.setContentText("Timeout: " + timeoutFormatted);
                                notificationManager.notify(1, notificationBuilder.build());

                                // set widget timeout text
                                Intent intent = new Intent(FlashlightService.this, FlashlightWidget.class);
                                intent.setAction("UPDATE_FLASH_WIDGET");
                                // The widget reads this extra as its timeout text; without the
                                // extra it receives null.
                                intent.putExtra("TIMEOUT_TEXT", timeoutFormatted);
                                FlashlightService.this.sendBroadcast(intent);
                            }

                            @Override
                            public void onFinish() {
                                try {
                                    String cameraId = cameraManager.getCameraIdList()[0];
                                    cameraManager.setTorchMode(cameraId, false);

                                    // stopSelf leads to onDestroy, which switches the torch off
                                    // again and cleans up.
                                    FlashlightService.this.stopSelf();
                                } catch (CameraAccessException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        countDownTimer.start();
                    }

                } catch (CameraAccessException e) {
                    e.printStackTrace();

                    // toast message if service is not able to access camera flash(camera already in use, no flash etc.)
                    Toast.makeText(this, R.string.toast_unavailable_flash, Toast.LENGTH_SHORT).show();
                    // A failure to reach the camera, for example because it is in use, ends the
                    // service at once after a short toast.
                    stopSelf();
                }
            } else
                stopSelf();

        } else {
            Toast.makeText(this, R.string.toast_no_flash, Toast.LENGTH_SHORT).show();
            // Removes the foreground notification posted above before stopping, since there is no
            // torch to report.
            notificationManager.cancel(1);
            stopSelf();
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        if (hasCameraFlash) {

            try {
                String cameraId = cameraManager.getCameraIdList()[0];
                cameraManager.setTorchMode(cameraId, false);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

            if (timeout != 0) {
                // The timer and lock exist only when the torch was lit with a non-zero timeout, so
                // the null check skips the early-stop paths.
                if (countDownTimer != null){
                    countDownTimer.cancel();
                    // the timed wake lock may already have been released by its timeout
                    if (wakeLock.isHeld())
                        wakeLock.release();
                }
            }

            // Unregistering keeps the callbacks from firing on a destroyed service.
            cameraManager.unregisterTorchCallback(torchCallback);
            cameraManager.unregisterAvailabilityCallback(availabilityCallback);
        }

        // widget
        Intent intent = new Intent(this, FlashlightWidget.class);
        intent.setAction("UPDATE_FLASH_WIDGET");
        // The broadcast has no TIMEOUT_TEXT extra, so the widget's timeout text is reset to null.
        this.sendBroadcast(intent);
        // service
        notificationManager.cancel(1);

    }

}
