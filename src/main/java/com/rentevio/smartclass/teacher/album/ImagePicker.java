package com.rentevio.smartclass.teacher.album;

import com.rentevio.remote.BaseActivity;

/**
 * Picks images for the class tools. Its content comes with them.
 */
public class ImagePicker extends BaseActivity {
}
