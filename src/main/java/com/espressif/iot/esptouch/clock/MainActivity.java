/*
 * Home screen. Each time it is created it starts Myservice as a foreground service, passing the
 * monitoring string as "inputExtra". It then marks the first bottom-navigation item and sends the
 * customise and settings items to their screens. start_service is static and needs only a Context,
 * so any component can start the same service with the same extra.
 */
package com.espressif.iot.esptouch.clock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.ronex.Smart_Clock.R;

// the home screen: starts the monitoring service and leads to the other screens
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs on every onCreate, recreations included, and before the navigation is wired.
        start_service(this);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottomNavigationView);
        // Item 0 is this screen, so it is the one shown as checked.
        bottomNavigationView.getMenu().getItem(0).setChecked(true);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.navigation_customise:
                                startActivity(new Intent(MainActivity.this, customise.class));
                                break;
                            case R.id.navigation_settings:
                                startActivity(new Intent(MainActivity.this, EsptouchDemoActivity.class));
                                break;
                        }
                        // Returning false leaves the selection where it was, so item 0 stays
                        // checked while the other screen opens on top.
                        return false;
                    }
                });
    }

    public static void start_service(Context context) {
        Intent serviceIntent = new Intent(context, Myservice.class);
        serviceIntent.putExtra("inputExtra", context.getString(R.string.monitoring));
        // A service started this way must call startForeground soon after starting; ServiceTest
        // checks the notification it posts.
        context.startForegroundService(serviceIntent);
    }
}
