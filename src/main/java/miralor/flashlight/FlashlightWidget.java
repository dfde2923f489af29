/*
 * Draws the home screen widget as a single button that starts or stops FlashlightService. The
 * service's state decides the button's image, click action and countdown text. FlashlightService
 * sends UPDATE_FLASH_WIDGET broadcasts, carrying the remaining time on each tick. onReceive stores
 * that text and redraws every widget of this provider through updateWidget and onUpdate. The
 * widget's own clicks come back as START_FL_SERVICE or STOP_FL_SERVICE broadcasts to this same
 * class.
 */
package miralor.flashlight;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class FlashlightWidget extends AppWidgetProvider {

    /**
     * Set from the latest UPDATE_FLASH_WIDGET broadcast and null when that broadcast had no
     * timeout extra; onUpdate resizes and shows the text only in that case.
     */
    private String timeoutText;

    public FlashlightWidget() {
        super();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.flashlight_widget);

            if (timeoutText != null) {
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                int maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

                // The widget's reported maximum size is in dp, so it is converted to pixels. The
                // smaller side is used as the width the sample text must fit.
                views.setTextViewTextSize(R.id.flashlight_time_out_text, TypedValue.COMPLEX_UNIT_PX, refitText(
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Math.min(maxHeight, maxWidth), context.getResources().getDisplayMetrics())
                ));
            }

            if (isServiceRunning(context, FlashlightService.class)) {
                views.setImageViewResource(R.id.flash_light_image, R.drawable.power_on_circle);
                views.setTextViewText(R.id.flashlight_time_out_text, timeoutText);

                Intent intent = new Intent(context, FlashlightWidget.class);
                intent.setAction("STOP_FL_SERVICE");
                // Both click intents use request code 0 but differ in action, so they remain
                // distinct pending intents.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                views.setOnClickPendingIntent(R.id.flash_light_image, pendingIntent);
            }

            if (!isServiceRunning(context, FlashlightService.class)) {
                views.setImageViewResource(R.id.flash_light_image, R.drawable.power_off_circle);
                views.setTextViewText(R.id.flashlight_time_out_text, "");

                Intent intent = new Intent(context, FlashlightWidget.class);
                intent.setAction("START_FL_SERVICE");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                views.setOnClickPendingIntent(R.id.flash_light_image, pendingIntent);
            }

            appWidgetManager.updateAppWidget(appWidgetId, views);

        }
    }

    /*
     * Resize text size depending on edited widget size.
     * */
    private float refitText(int neededTextViewWidth) {
        // Binary search for the largest text size, between 2 and 100 px, at which the sample
        // string stays narrower than the given width. Each pass halves the range, so 98 shrinks
        // below the 0.5 threshold after 8 passes. The result is the lower bound, the last size
        // that fitted. A non-positive width returns 0.
        if (neededTextViewWidth <= 0)
            return 0;
        float hi = 100;
        float lo = 2;
        final float threshold = 0.5f; // How close we have to be

        String text = "00:00-----00:00";

        Paint paint = new Paint();

        while ((hi - lo) > threshold) {
            float size = (hi + lo) / 2;

            paint.setTextSize(size);

            if (paint.measureText(text) >= neededTextViewWidth)
                hi = size;
            else
                lo = size;
        }

        return lo;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // super handles the standard widget broadcasts; the custom actions below are handled here.
        super.onReceive(context, intent);

        String action = intent.getAction();

        if (action != null) {
            if (action.equals("STOP_FL_SERVICE")) {
                context.stopService(new Intent(context, FlashlightService.class));
            }

            if (action.equals("START_FL_SERVICE")) {
                Intent serviceIntent = new Intent(context, FlashlightService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O the service must be started with startForegroundService; the
                    // service then enters the foreground in its own onCreate.
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            }

            if (action.equals("UPDATE_FLASH_WIDGET")) {
                timeoutText = intent.getStringExtra("TIMEOUT_TEXT");
                updateWidget(context);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }


    /*
     * Check if service is running.
     * */
    public boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(serviceClass.getName())) {
                return true;
            }
        }
        return false;
    }


    public void updateWidget(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        int[] ids = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, this.getClass()));

        // Redraws every placed instance of this provider, not only one widget.
        this.onUpdate(context, appWidgetManager, ids);
    }

}
