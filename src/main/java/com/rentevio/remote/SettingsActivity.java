package com.rentevio.remote;

/**
 * The remote screen's settings. Its content comes with the main remote screen.
 */
public class SettingsActivity extends BaseActivity {
}
