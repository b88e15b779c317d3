package com.android.grafika;

import android.app.Activity;

/**
 * Stand-in for Grafika's live camera screen, which no registry serves: a camera is a device, so
 * this is a plain Activity under that name.
 */
public class CameraLiveActivity extends Activity {
}
