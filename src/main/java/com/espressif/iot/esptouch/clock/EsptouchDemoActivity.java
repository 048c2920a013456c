package com.espressif.iot.esptouch.clock;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.ronex.Smart_Clock.R;

// the settings screen that customise opens; it shows its label and nothing more
public class EsptouchDemoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView label = new TextView(this);
        label.setText(R.string.settings);
        setContentView(label);
    }
}
