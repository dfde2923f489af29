package miralor.flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "Turn Off" action of FlashlightService's notification and stops the service.
 */
public class FlashlightReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("STOP".equals(intent.getAction()))
            context.stopService(new Intent(context, FlashlightService.class));
    }
}
