/*
 * Tests FlashlightService under Robolectric. Each test stores a timeout in milliseconds through
 * start, creates the service and runs the main looper. It then checks the torch of camera "0", the
 * notifications, the toasts, the broadcasts and whether the service stopped itself.
 */
package miralor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FlashlightServiceTest {

    /** A camera service that has failed: it answers with a camera error. */
    @Implements(CameraManager.class)
    public static class ShadowFailedCameraManager extends ShadowCameraManager {
        /**
         * This shadow is installed only by the Config annotation on
         * cameraErrorShowsUnavailableAndStops, so the other tests keep Robolectric's usual camera
         * shadow.
         */
        @Implementation
        protected String[] getCameraIdList() throws CameraAccessException {
            // Any lookup of the camera list throws, and the test expects the service to report
            // this with the unavailable-flash toast and then stop.
            throw new CameraAccessException(CameraAccessException.CAMERA_ERROR);
        }
    }

    /**
     * The preference is committed synchronously before create, so the service already sees it
     * while it is being created. Idling the main looper afterwards runs what the service posted,
     * such as the toast and the first countdown update. A second call in the same test builds a
     * new service and overwrites the stored timeout.
     */
    private static ServiceController<FlashlightService> start(String timeout) {
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit()
                .putString("flash_time_out_time", timeout).commit();
        ServiceController<FlashlightService> controller = Robolectric.buildService(FlashlightService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Reads the text of the notification with id 1, so after several starts it shows the countdown
     * of the latest service.
     */
    private static String countdown() {
        Notification notification = shadowOf(Device.app().getSystemService(NotificationManager.class)).getNotification(1);
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * At least one broadcast must already have been sent, otherwise get(-1) throws.
     */
    private static Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(Device.app()).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void timedTorchCountsDownAndStops() {
        CameraManager cameraManager = Device.withFlash();
        FlashlightService service = start("5000").get();

        assertTrue(Device.torchOn(cameraManager));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Flashlight is ON", notification.extras.getString(Notification.EXTRA_TITLE));
        // 5000 ms is 5 seconds, shown with two digits as 05.
        assertEquals("Timeout: 05", countdown());
        assertEquals("05", lastBroadcast().getStringExtra("TIMEOUT_TEXT"));
        assertTrue(service.wakeLock.isHeld());

        // Advancing the looper clock by the full 5 seconds runs the countdown to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(Device.torchOn(cameraManager));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void countdownShowsMinutesOnlyAboveSixtySecondsAndNoneForZero() {
        Device.withFlash();
        start("60000");
        // 60000 ms is 60 s and is still shown as plain seconds; 125000 ms is 125 s, which is 2
        // minutes and 5 seconds, so 02:05.
        assertEquals("Timeout: 60", countdown());
        start("125000");
        assertEquals("Timeout: 02:05", countdown());

        // A timeout of 0 leaves the countdown text empty, creates neither a timer nor a wake lock,
        // and the service does not stop itself.
        FlashlightService service = start("0").get();
        assertEquals("Timeout: ", countdown());
        assertNull(service.countDownTimer);
        assertNull(service.wakeLock);
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void torchSwitchedOffElsewhereOrCameraUnavailableStopsTheService() throws Exception {
        CameraManager cameraManager = Device.withFlash();
        FlashlightService service = start("0").get();
        // The test expects the service to stop when the torch is switched off through the camera
        // manager directly, not through the service.
        cameraManager.setTorchMode("0", false);
        assertTrue(shadowOf(service).isStoppedBySelf());

        service = start("0").get();
        // Removing a camera also stops the service, even camera "1", which is not the one whose
        // torch Device.torchOn reads.
        shadowOf(cameraManager).removeCamera("1");
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    @Config(shadows = ShadowFailedCameraManager.class)
    public void cameraErrorShowsUnavailableAndStops() {
        Device.withFlash();
        FlashlightService service = start("5000").get();
        assertEquals(service.getString(R.string.toast_unavailable_flash), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withoutFlashShowsNoFlashAndStops() {
        // Device.withFlash is not called here, so the flash feature is absent.
        FlashlightService service = start("5000").get();
        assertEquals(service.getString(R.string.toast_no_flash), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void turnOffActionStopsTheService() throws Exception {
        CameraManager cameraManager = Device.withFlash();
        ServiceController<FlashlightService> controller = start("5000");
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();

        assertEquals("Turn Off", notification.actions[0].title.toString());
        // The action's PendingIntent is delivered once the looper idles, and the test then expects
        // a stopService call for FlashlightService.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FlashlightService.class.getName(),
                shadowOf(Device.app()).getNextStoppedService().getComponent().getClassName());

        // Android then destroys the stopped service
        controller.destroy();
        // Robolectric records stopService without destroying the service, which is why destroy is
        // called explicitly. These checks cover the service's cleanup: the torch is off, no
        // notification is left, and a widget update is sent without timeout text.
        assertFalse(Device.torchOn(cameraManager));
        assertEquals(0, shadowOf(Device.app().getSystemService(NotificationManager.class)).size());
        assertEquals("UPDATE_FLASH_WIDGET", lastBroadcast().getAction());
        assertNull(lastBroadcast().getStringExtra("TIMEOUT_TEXT"));
    }
}
