package com.espressif.iot.esptouch.clock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

// The app's start, not a test: MainActivity in Robolectric, with the host's part done, for -Dseconds
// against the broker -Dbroker; prints each notification that the app posts. See README.
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        Myservice.mqtthost = System.getProperty("broker", "tcp://127.0.0.1:1883");
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupActivity(MainActivity.class);
        // Robolectric only records the intent that start_service sent; Host.start is what runs
        // Myservice with it.
        Host.start(shadowOf(app).getNextStartedService());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Identity set, so each posted Notification object is printed once although every poll
        // sees all of them again.
        Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
        Host.run_until(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (shown.add(n)) {
                    System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            // Never reports done, so the loop lasts the full time, e.g. -Dseconds=5 gives 5000 ms.
            return false;
        }, Long.getLong("seconds", 60) * 1000);
    }
}
