/*
 * Checks that the timeout chosen in SettingsActivity, opened through Flashlight's settings button,
 * is the one a newly created FlashlightService reads. The defaults are 5000 ms and the screen-off
 * switch off, and picking 30000 stores the new value.
 */
package miralor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void timeoutChosenInSettingsIsTheOneTheServiceCountsDown() {
        Device.withFlash();
        Flashlight flashlight = Robolectric.buildActivity(Flashlight.class).setup().get();
        flashlight.findViewById(R.id.settings_imageview).performClick();
        Intent intent = shadowOf(flashlight).getNextStartedActivity();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The preference fragment replaces android.R.id.content, so it is found by that id.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference timeout = (ListPreference) fragment.findPreference("flash_time_out_time");
        assertEquals("5000", timeout.getValue());
        assertFalse(((SwitchPreference) fragment.findPreference("flash_when_screen_off")).isChecked());
        // setValueIndex saves the chosen entry to the default shared preferences, where the new
        // service reads it at creation as the number 30000.
        timeout.setValueIndex(timeout.findIndexOfValue("30000"));

        assertEquals(30000, Robolectric.buildService(FlashlightService.class).create().get().timeout);
    }
}
