package com.soundcloud.android.crop;

import android.app.Activity;

/**
 * Stand-in for the image-processing screen of the app's copy of android-crop, which the served
 * android-crop does not hold: a plain Activity under that name.
 */
public class ImageProcActivity extends Activity {
}
