package com.rentevio.remote;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The remote control's settings, kept in the app's default preferences.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * A sideways swipe turns the big screen's page.
     */
    public static boolean isGesturePagingEnabled() {
        return AppState.getPreferences().getBoolean("gesture_paging", false);
    }

    /**
     * The big screen's picture keeps its aspect ratio instead of filling the view.
     */
    public static boolean isKeepAspectRatio() {
        return AppState.getPreferences().getBoolean("keep_aspect_ratio", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.rentevio__settings);
        }
    }
}
