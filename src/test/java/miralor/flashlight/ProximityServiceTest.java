/*
 * Tests ProximityService: it needs a proximity sensor, posts a foreground notification that opens
 * Flashlight, and keeps the torch of camera "0" on while the sensor reads near. Sensor events are
 * injected straight into the listeners registered with the sensor manager.
 */
package miralor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ProximityServiceTest {

    /**
     * Builds an event for the given sensor with a single value, the distance. Only listeners
     * registered on this SensorManager receive it.
     */
    private static void sense(SensorManager sensorManager, Sensor proximity, float distance) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {distance}).build());
    }

    @Test
    public void torchFollowsTheProximitySensor() {
        CameraManager cameraManager = Device.withFlash();
        SensorManager sensorManager = Device.app().getSystemService(SensorManager.class);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensorManager).addSensor(proximity);
        // startCommand with flags 0 and start id 1 runs the start after creation, as a real start
        // of the service would.
        ServiceController<ProximityService> controller =
                Robolectric.buildService(ProximityService.class).create().startCommand(0, 1);
        ProximityService service = controller.get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Flashlight", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Proximity", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Flashlight.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A distance of 0 counts as near and turns the torch on; 5 counts as far and turns it off.
        sense(sensorManager, proximity, 0);
        assertTrue(Device.torchOn(cameraManager));
        sense(sensorManager, proximity, 5);
        assertFalse(Device.torchOn(cameraManager));

        // stopped while near: the torch goes off with the service
        sense(sensorManager, proximity, 0);
        controller.destroy();
        assertFalse(Device.torchOn(cameraManager));
    }

    @Test
    public void withoutProximitySensorTheServiceStops() {
        // No proximity sensor is added here, so the service stops itself right after creation.
        ProximityService service = Robolectric.buildService(ProximityService.class).create().get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
