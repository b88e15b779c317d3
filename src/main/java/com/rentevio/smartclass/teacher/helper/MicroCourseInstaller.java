/*
 * Handles the separate micro-course app: it checks whether the app is installed, launches it with
 * extras, and installs the copy bundled in assets when the installed version code is below 3.
 * installIfNeeded checks the version on the calling thread and, if an update is needed, starts
 * this thread. run holds a class-wide lock while extractApk copies the asset into the temp dir
 * through copyStreamToFile. openOnMainThread then hands the file to FileUtils, whose ".apk"
 * mapping gives it the package-archive type.
 */
package com.rentevio.smartclass.teacher.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.rentevio.smartclass.teacher.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Each instance is a one-shot thread created only by installIfNeeded.
 */
public class MicroCourseInstaller extends Thread {

    private final Context context;

    private MicroCourseInstaller(Context context) {
        this.context = context;
    }

    /**
     * Any launch failure, such as the target app being absent, is printed and swallowed, so
     * callers get no signal.
     */
    public static void launchMicroCourse(Activity context) {
        Intent intent = new Intent();
        intent.setClassName("com.rentevio.microcoursefactory", "com.rentevio.microcoursefactory.MainActivity");
        intent.putExtra("come_from", App.getInstance().getPackageName());
        // The root directory is sent as a Serializable File extra.
        intent.putExtra("root_dir", App.getRootDir());
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openOnMainThread(final File file) {
        // The handler uses the main looper, so the view intent and any toast are issued from the
        // UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                FileUtils.openFile(context, file);
            }
        });
    }

    /**
     * getPackageInfo throws when the package is absent, which leaves the result false.
     */
    public static boolean isInstalled() {
        boolean installed = false;
        try {
            PackageManager manager = App.getInstance().getPackageManager();
            manager.getPackageInfo("com.rentevio.microcoursefactory", 0);
            installed = true;
        } catch (Exception ignored) {
        }
        return installed;
    }

    private static boolean assetExists(Context context, String name) {
        try {
            // Only top-level asset names are listed, so the name must sit at the assets root.
            String[] list = context.getAssets().list("");
            if (list != null && list.length > 0) {
                for (String e : list) {
                    if (name.equals(e)) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true only after the whole stream has been written. On an IOException the partial
     * file is deleted, because extractApk treats an existing file as finished and would otherwise
     * open a truncated APK.
     */
    private static boolean copyStreamToFile(InputStream in, File f) {
        if (f.isDirectory()) {
            return false;
        }
        File parent = f.getParentFile();
        // The parent is created when missing; this is what first creates the temp dir.
        if (parent.exists() || parent.mkdirs()) {
            OutputStream out = null;
            try {
                out = new FileOutputStream(f);
                byte[] buffer = new byte[1024];
                int n;

                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                out.flush();
                out.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                if (f.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
                return false;
            }
        }
        return false;
    }

    /**
     * needsUpdate queries the package manager on the caller's thread, and only the asset copy runs
     * on the new thread.
     */
    public static void installIfNeeded() {
        // 启动新线程，解压安装APK
        App app = App.getInstance();
        MicroCourseInstaller installer = new MicroCourseInstaller(app);
        if (installer.needsUpdate()) {
            installer.start();
        }
    }

    public static boolean isBundledApkPresent() {
        return assetExists(App.getInstance(), "com.rentevio.microcoursefactory_3.apk");
    }

    /**
     * A missing package leaves versionCode at 0, so 3 > 0 asks for an update. An installed version
     * 2 also does, and version 3 or later does not.
     */
    private boolean needsUpdate() {
        PackageManager pm = context.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo info = pm.getPackageInfo("com.rentevio.microcoursefactory", 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 3 > versionCode;
    }

    private void extractApk() {
        File root = App.getRootDir();
        if (root == null || (!root.isDirectory() && !root.mkdirs())) {
            return;
        }
        File outputFile = new File(FileUtils.tempDir, "com.rentevio.microcoursefactory_3.apk");
        // An already extracted file is opened as it is, without being copied again.
        if (!outputFile.exists()) {
            InputStream ais = null;
            try {
                ais = context.getAssets().open("com.rentevio.microcoursefactory_3.apk");
                if (copyStreamToFile(ais, outputFile)) {
                    openOnMainThread(outputFile);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (ais != null) {
                    try {
                        ais.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return;
        }
        openOnMainThread(outputFile);
    }

    @Override
    public void run() {
        // The class-wide lock keeps two installer threads from writing the same file at once; the
        // later one then finds the file present and only opens it.
        synchronized (MicroCourseInstaller.class) {
            extractApk();
        }
    }
}
