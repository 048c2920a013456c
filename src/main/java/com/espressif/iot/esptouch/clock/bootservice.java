/*
 * Starts the monitoring service through MainActivity.start_service when the boot-completed
 * broadcast arrives; other actions are ignored.
 */
package com.espressif.iot.esptouch.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class bootservice extends BroadcastReceiver {

    private static final String TAG = "NetworkStateReceiver";


    @Override
    public void onReceive(Context context, Intent intent) {


         if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            MainActivity.start_service(context);

        }

    }

}
