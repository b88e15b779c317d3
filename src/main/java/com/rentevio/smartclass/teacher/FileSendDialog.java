package com.rentevio.smartclass.teacher;

import com.rentevio.remote.BaseActivity;

/**
 * Sends shared files to the students. Its content comes with the class tools.
 */
public class FileSendDialog extends BaseActivity {
}
