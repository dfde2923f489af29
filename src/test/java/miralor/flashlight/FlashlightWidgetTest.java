/*
 * Drives FlashlightWidget through Robolectric's widget host. A click on the widget image asks for
 * FlashlightService, and the service's countdown updates the widget's image and timeout text. The
 * text size is fitted to the widget's height option, and a second click stops the service. Native
 * graphics mode makes Paint measure real text widths.
 */
package miralor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlashlightWidgetTest {

    @Test
    public void widgetStartsAndStopsTheTimedTorch() {
        Device.withFlash();
        ShadowAppWidgetManager widgetHost = shadowOf(AppWidgetManager.getInstance(Device.app()));
        // Creating the widget inflates flashlight_widget and runs the provider's update, so the
        // image starts as power_off_circle.
        int widgetId = widgetHost.createWidget(FlashlightWidget.class, R.layout.flashlight_widget);
        View image = widgetHost.getViewFor(widgetId).findViewById(R.id.flash_light_image);
        assertEquals(R.drawable.power_off_circle, Device.imageOf(image));

        image.performClick();
        // The click's PendingIntent is delivered only when the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FlashlightService.class.getName(),
                shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());

        // Android starts the service: 100 x 50 dp, so the text fits 50 dp
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 100);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 50);
        AppWidgetManager.getInstance(Device.app()).updateAppWidgetOptions(widgetId, options);
        // Listing the service as running lets the later click stop it instead of starting it. The
        // service is built by hand because Robolectric only records startService.
        Device.running(FlashlightService.class);
        Robolectric.buildService(FlashlightService.class).create();
        shadowOf(Looper.getMainLooper()).idle();

        View view = widgetHost.getViewFor(widgetId);
        TextView text = view.findViewById(R.id.flashlight_time_out_text);
        assertEquals(R.drawable.power_on_circle, Device.imageOf(view.findViewById(R.id.flash_light_image)));
        // 05 is the default timeout of 5000 ms, in seconds.
        assertEquals("05", text.getText().toString());
        // the largest size, within 0.5 px, at which the sample is narrower than 50 dp
        Paint paint = new Paint();
        paint.setTextSize(text.getTextSize());
        // At Robolectric's default mdpi density 50 dp equals 50 px, so the measured widths can be
        // compared directly with 50.
        assertTrue(paint.measureText("00:00-----00:00") < 50);
        paint.setTextSize(text.getTextSize() + 0.5f);
        assertTrue(paint.measureText("00:00-----00:00") >= 50);

        // with no size given, the next tick gives the text size 0
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        AppWidgetManager.getInstance(Device.app()).updateAppWidgetOptions(widgetId, options);
        // One second of looper time yields the next countdown tick, which applies the changed
        // options.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view = widgetHost.getViewFor(widgetId);
        assertEquals(0, ((TextView) view.findViewById(R.id.flashlight_time_out_text)).getTextSize(), 0);

        // Because FlashlightService is listed as running, this click asks for a stop.
        view.findViewById(R.id.flash_light_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FlashlightService.class.getName(),
                shadowOf(Device.app()).getNextStoppedService().getComponent().getClassName());
    }
}
