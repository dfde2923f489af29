/*
 * Tests the Flashlight activity under Robolectric: the size of its launcher window, the
 * press-and-hold torch on the image, the proximity toggle for ProximityService, the settings
 * button, and what pausing does. Pausing depends on whether the screen is on and on the
 * flash_when_screen_off preference. Robolectric only records service starts and stops, so each
 * check reads the next started or stopped service.
 */
package miralor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FlashlightTest {

    /**
     * Builds one touch event at (10, 10) with equal down and event times and dispatches it
     * straight to the view, so the view's own touch handling receives it.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void launcherOpensSquareWindowWithTorchAtSixtyPercent() {
        Intent launch = Device.app().getPackageManager().getLaunchIntentForPackage("miralor.flashlight");
        assertEquals(Flashlight.class.getName(), launch.getComponent().getClassName());
        Flashlight activity = Robolectric.buildActivity(Flashlight.class, launch).setup().get();

        // the default screen is 320 x 470 px
        assertEquals(224, activity.getWindow().getAttributes().width);
        // 224 px is 70 percent of the 320 px screen width, and the image's 192 px below is 60
        // percent.
        assertEquals(224, activity.getWindow().getAttributes().height);
        assertEquals(192, activity.findViewById(R.id.flashlight_imageview).getLayoutParams().width);
        assertEquals(192, activity.findViewById(R.id.flashlight_imageview).getLayoutParams().height);
    }

    @Test
    public void torchIsOnWhileTheImageIsHeld() {
        CameraManager cameraManager = Device.withFlash();
        Flashlight activity = Robolectric.buildActivity(Flashlight.class).setup().get();
        View torch = activity.findViewById(R.id.flashlight_imageview);

        // The torch follows the finger: it is on only between ACTION_DOWN and ACTION_UP, and the
        // image changes with it.
        touch(torch, MotionEvent.ACTION_DOWN);
        assertTrue(Device.torchOn(cameraManager));
        assertEquals(R.drawable.power_on, Device.imageOf(torch));

        touch(torch, MotionEvent.ACTION_UP);
        assertFalse(Device.torchOn(cameraManager));
        assertEquals(R.drawable.power_off, Device.imageOf(torch));
    }

    @Test
    public void withoutFlashOnlySettingsRespond() {
        // No flash feature is set, so setup itself already shows the no-flash toast.
        Flashlight activity = Robolectric.buildActivity(Flashlight.class).setup().get();
        assertEquals(activity.getString(R.string.toast_no_flash), ShadowToast.getTextOfLatestToast());

        // Neither a press on the image nor the proximity toggle starts a service, while the
        // settings button still opens SettingsActivity.
        touch(activity.findViewById(R.id.flashlight_imageview), MotionEvent.ACTION_DOWN);
        activity.findViewById(R.id.proximity_imageview).performClick();
        assertNull(shadowOf(activity).getNextStartedService());

        activity.findViewById(R.id.settings_imageview).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void proximityToggleStartsAndStopsTheService() {
        Device.withFlash();
        Flashlight activity = Robolectric.buildActivity(Flashlight.class).setup().get();
        View toggle = activity.findViewById(R.id.proximity_imageview);
        assertEquals(R.drawable.ic_baseline_adjust_24_off, Device.imageOf(toggle));

        // The first click starts ProximityService and switches the icon to its on state.
        toggle.performClick();
        assertEquals(ProximityService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_baseline_adjust_24_on, Device.imageOf(toggle));

        // The second click stops the service instead of starting it only once ProximityService is
        // in the running-services list. Robolectric does not add started services to that list by
        // itself.
        Device.running(ProximityService.class);
        toggle.performClick();
        assertEquals(ProximityService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_baseline_adjust_24_off, Device.imageOf(toggle));
    }

    /**
     * Stores the screen-off preference, resumes a new activity, and then sets the screen's
     * interactive state before pausing. This order means the pause sees that state rather than the
     * one at setup.
     */
    private static Activity pauseWithScreen(boolean screenOn, boolean flashWhenScreenOff) {
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit()
                .putBoolean("flash_when_screen_off", flashWhenScreenOff).commit();
        ActivityController<Flashlight> controller = Robolectric.buildActivity(Flashlight.class).setup();
        shadowOf(Device.app().getSystemService(PowerManager.class)).setIsInteractive(screenOn);
        return controller.pause().get();
    }

    @Test
    public void pausingWithTheScreenOffStartsTheTorchServiceWhenSet() {
        Device.withFlash();
        // With the screen off and the preference on, pausing starts FlashlightService and keeps
        // the activity open.
        Activity activity = pauseWithScreen(false, true);
        assertEquals(FlashlightService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertFalse(activity.isFinishing());

        // Nothing is started a second time while FlashlightService is listed as running.
        // Device.running() with no arguments empties the list again, and with the preference off
        // nothing starts either.
        Device.running(FlashlightService.class);
        assertNull(shadowOf(pauseWithScreen(false, true)).getNextStartedService());
        Device.running();
        assertNull(shadowOf(pauseWithScreen(false, false)).getNextStartedService());
    }

    @Test
    public void pausingWithTheScreenOnClosesTheActivity() {
        Device.withFlash();
        // With the screen still on, pausing finishes the activity and starts no service, even
        // though the preference is on.
        Activity activity = pauseWithScreen(true, true);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedService());
    }
}
