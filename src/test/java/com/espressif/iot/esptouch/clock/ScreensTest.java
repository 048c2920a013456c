/*
 * Checks the screens under Robolectric. customise fills each field from a SharedPreferences file
 * named after its key, with "SWITCH", "username" and "password" as defaults. On the home item it
 * saves every field and opens MainActivity, and both its settings item and its test button open
 * EsptouchDemoActivity. MainActivity starts Myservice with the monitoring text and opens
 * customise. FIELDS pairs each preference name with its EditText: the first sixteen entries are
 * the switch names and the last two are the account.
 */
package com.espressif.iot.esptouch.clock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.widget.EditText;

import com.ronex.Smart_Clock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    // each name that customise keeps, with the field that shows it
    private static final Object[][] FIELDS = {
            {"namesr1", R.id.oner}, {"namesl1", R.id.onel}, {"namesr2", R.id.twor}, {"namesl2", R.id.twol},
            {"namesr3", R.id.editText10}, {"namesl3", R.id.threel}, {"namesr4", R.id.threer}, {"namesl4", R.id.fourl},
            {"namesr5", R.id.fourr}, {"namesl5", R.id.fivel}, {"namesr6", R.id.sixr}, {"namesl6", R.id.sixl},
            {"namesr7", R.id.sevenr}, {"namesl7", R.id.sevenl}, {"namesr8", R.id.eightr}, {"namesl8", R.id.eightl},
            {"account_name", R.id.txtusername}, {"account_password", R.id.password}};

    private final Context app = RuntimeEnvironment.getApplication();

    private static String text(Activity activity, Object id) {
        return ((EditText) activity.findViewById((Integer) id)).getText().toString();
    }

    /**
     * Each value lives in its own preference file whose name equals its key, e.g. key "namesr1" in
     * file "namesr1"; returns null when nothing was saved.
     */
    private String saved(Object name) {
        return app.getSharedPreferences((String) name, Context.MODE_PRIVATE).getString((String) name, null);
    }

    private static String opened(Activity activity) {
        // getNextStartedActivity takes the intent off the recorded list, so a second call returns
        // the next activity started, not the same one again.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void customise_shows_defaults_then_what_was_saved() {
        customise activity = Robolectric.setupActivity(customise.class);
        // Only the sixteen switch entries share the "SWITCH" default; the two account fields are
        // checked on their own below.
        for (int i = 0; i < 16; i++) assertEquals("SWITCH", text(activity, FIELDS[i][1]));
        assertEquals("username", text(activity, R.id.txtusername));
        assertEquals("password", text(activity, R.id.password));

        for (Object[] field : FIELDS) {
            // commit writes at once, so the next activity sees the values; the "v" prefix plus the
            // name makes every value different, so two swapped ids would fail the check.
            app.getSharedPreferences((String) field[0], Context.MODE_PRIVATE).edit().putString((String) field[0], "v" + field[0]).commit();
        }
        // A fresh activity runs onCreate again, which is where the saved values are read.
        activity = Robolectric.setupActivity(customise.class);
        for (Object[] field : FIELDS) assertEquals("v" + field[0], text(activity, field[1]));
    }

    @Test
    public void customise_home_saves_every_name_and_opens_main() {
        customise activity = Robolectric.setupActivity(customise.class);
        // Distinct texts per field are typed first; selecting the home item below is what makes
        // customise save them.
        for (Object[] field : FIELDS) ((EditText) activity.findViewById((Integer) field[1])).setText("t" + field[0]);
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.navigation_home);

        // The saving happens during the item selection, so the values are already in the
        // preference files here.
        for (Object[] field : FIELDS) assertEquals("t" + field[0], saved(field[0]));
        assertEquals(MainActivity.class.getName(), opened(activity));
    }

    @Test
    public void customise_settings_item_and_button_open_settings() {
        customise activity = Robolectric.setupActivity(customise.class);
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.navigation_settings);
        assertEquals(EsptouchDemoActivity.class.getName(), opened(activity));
        activity.findViewById(R.id.test).performClick();
        assertEquals(EsptouchDemoActivity.class.getName(), opened(activity));
    }

    @Test
    public void main_starts_the_service_and_opens_customise() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(Myservice.class.getName(), service.getComponent().getClassName());
        // This literal is the text of R.string.monitoring that start_service puts in the extra.
        assertEquals("Listening for sensor alarms", service.getStringExtra("inputExtra"));

        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.navigation_customise);
        assertEquals(customise.class.getName(), opened(activity));
    }
}
