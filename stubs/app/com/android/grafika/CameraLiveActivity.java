package com.android.grafika;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the live camera screen of the grafika camera library, which no registry serves:
 * a camera is a device, so this only says what the screen is for.
 */
public class CameraLiveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView text = new TextView(this);
        text.setText("Live camera: needs a camera");
        setContentView(text);
    }
}
