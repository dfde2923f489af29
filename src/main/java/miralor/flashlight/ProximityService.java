/*
 * Turns the first camera's torch on while the proximity sensor reports something near, and off
 * otherwise, as a foreground service. onCreate registers this class as the sensor's listener at
 * the fastest rate, or stops the service when the device has no proximity sensor. onStartCommand
 * posts the ongoing notification, which opens the Flashlight activity when tapped. onSensorChanged
 * then switches the torch on every reading until onDestroy unregisters the listener and turns the
 * torch off.
 */
package miralor.flashlight;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class ProximityService extends Service implements SensorEventListener {

    SensorManager sensorManager;
    Sensor proximity;

    public ProximityService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sensorManager = (SensorManager)  getSystemService(Context.SENSOR_SERVICE);
        proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        if (proximity != null)
            sensorManager.registerListener( this, proximity, SensorManager.SENSOR_DELAY_FASTEST );
        else
            stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel uses its own id "FLPROX" and the notification id 2, so it does not
            // collide with FlashlightService's id 1 notification.
            NotificationChannel serviceChannel = new NotificationChannel("FLPROX", getString(R.string.flashlight_service), NotificationManager.IMPORTANCE_MIN);
            serviceChannel.setDescription(getString(R.string.flashlight_service_description));
            serviceChannel.setSound(null, null);
            serviceChannel.enableVibration(true);
            serviceChannel.setVibrationPattern(new long[] {0, 100});

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }

        Intent notificationIntent = new Intent(this, Flashlight.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, "FLPROX")
                .setContentTitle("Flashlight")
                .setContentText("Proximity")
                .setSmallIcon(R.drawable.flashlight)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setAutoCancel(false)
                .setSound(null)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();

        // Entering the foreground here meets the requirement placed on services started with
        // startForegroundService.
        startForeground(2, notification);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A null sensor means the listener was never registered, so cleanup is skipped.
        if (proximity != null) {
            sensorManager.unregisterListener(this);

            // A near reading may have left the torch on; it goes off with the service.
            try {
                CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                String cameraId = cameraManager.getCameraIdList()[0];
                cameraManager.setTorchMode(cameraId, false);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float distance = event.values[0];

        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

        // Only a reading of exactly 0 counts as near. Any other distance, including small non-zero
        // values, turns the torch off. Each reading sets the torch again, even if its state has
        // not changed.
        if (distance == 0) {
            try {
                String cameraId = cameraManager.getCameraIdList()[0];
                cameraManager.setTorchMode(cameraId, true);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        } else {
            try {
                String cameraId = cameraManager.getCameraIdList()[0];
                cameraManager.setTorchMode(cameraId, false);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
