package com.rentevio.smartclass.teacher;

import com.rentevio.remote.BaseActivity;

/**
 * The class test screen. Its content comes with the class tools.
 */
public class QAActivity extends BaseActivity {
    public enum Source {
        Gallery
    }
}
