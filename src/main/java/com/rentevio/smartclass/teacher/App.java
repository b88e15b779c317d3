package com.rentevio.smartclass.teacher;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;

import com.rentevio.remote.AppState;

import java.io.File;

public class App extends Application {
    private static App instance;
    private static TeacherSession session;

    public static App getInstance() {
        return instance;
    }

    /**
     * The class session: StudentService's binder, null until it is bound.
     */
    public static TeacherSession getSession() {
        return session;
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
        // The class session lives as long as the app.
        bindService(new Intent(this, StudentService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                session = (TeacherSession) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                session = null;
            }
        }, BIND_AUTO_CREATE);
    }
}
