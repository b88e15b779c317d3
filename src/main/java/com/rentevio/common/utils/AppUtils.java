package com.rentevio.common.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public final class AppUtils {

    /**
     * Whether this app's process is the one the user sees in front.
     */
    public static boolean isAppInForeground(Context context) {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
