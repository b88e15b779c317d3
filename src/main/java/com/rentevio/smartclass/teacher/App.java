package com.rentevio.smartclass.teacher;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.rentevio.remote.AppState;

import java.io.File;

public class App extends Application {
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    /**
     * The app's data folder, where its downloads, drawings and temporary files go.
     */
    public static File getRootDir() {
        return AppState.getDataDir();
    }

    /**
     * The "upgrade_disabled" setting keeps the app from checking for a newer version.
     */
    public static boolean isUpgradeDisabled() {
        return AppState.getPreferences().getBoolean("upgrade_disabled", false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppState.init(this, "SmartClass", (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        new SystemAudioReceiver().register(this);
    }
}
