package miralor.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** The device as the tests set it up through Robolectric's shadows. */
final class Device {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A camera flash, with cameras "0" and "1"; returns the camera service. */
    static CameraManager withFlash() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameraManager = app().getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(cameraManager).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        return cameraManager;
    }

    static boolean torchOn(CameraManager cameraManager) {
        return shadowOf(cameraManager).getTorchMode("0");
    }

    /** The running-services list that Android keeps, which Robolectric leaves to the test. */
    static void running(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), service);
            infos.add(info);
        }
        shadowOf(app().getSystemService(ActivityManager.class)).setServices(infos);
    }

    /** The drawable resource that an ImageView shows. */
    static int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }
}
