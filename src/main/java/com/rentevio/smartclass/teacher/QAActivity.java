package com.rentevio.smartclass.teacher;

import com.rentevio.remote.BaseActivity;

/**
 * The class test screen, opened with the source of its content (extra "source"). The tree holds
 * no more of it than that.
 */
public class QAActivity extends BaseActivity {
    public enum Source {
        Gallery
    }
}
