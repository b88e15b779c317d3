/*
 * Holds process-wide state for the remote-control client in static fields. init fills the
 * preferences, the main-thread handler, the system-UID flag, the data folder and the notification
 * channel, and it must run before the other methods because nearly all of them read what it
 * stores. One ServiceLink holds the RemoteControlService binding. requestConnection and
 * setPrimaryListener call their listener at once with the cached controller, or they start a bind
 * whose completion calls the listeners. getRemoteService returns the controller only while the
 * service is bound, so callers check for null.
 */
package com.rentevio.remote;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.rentevio.ik.msg.MsgStudyoAutoLogin;
import com.evtavia.ServiceHost;

import java.io.File;
import java.lang.ref.SoftReference;

/**
 * 大屏远程控制的客户端的全局状态，用于停留在内存中长时间保存各种状态
 */
public final class AppState {

    /**
     * Set only by init, from the name the package manager gives this process's UID.
     */
    private static Boolean systemUid;

    public static boolean connected, connecting;

    public static int DISCOVERY_PORT = 37372, CONTROL_PORT = 37373;

    public static int sessionId;

    public static String clientName;
    private static Handler handler;
    private static String channelId;

    public static boolean vendorBuild;

    public static MsgStudyoAutoLogin autoLogin;
    private static boolean debugMode;

    private static String dataFolderName;
    private static SharedPreferences preferences;

    /**
     * Filled by init, so getApplication returns null before init has run.
     */
    private static SoftReference<Application> appRef;

    /**
     * 大屏控制服务连接状态监听接口
     */
    public static interface ConnectionListener {

        void onConnected(RemoteController controller);
    }

    /**
     * A single connection object serves every bind, so the cached controller and both listeners
     * live in one place.
     */
    private static final ServiceLink link = new ServiceLink();

    public static Application getApplication() {
        return appRef.get();
    }

    /**
     * Order matters: appRef and dataFolderName are set before ensureDocumentDir, which calls
     * getApplication and getDataDir. The channel is created only on API 26 and up, with the
     * package name as its id and the app label as its name. Below API 26, or when there is no
     * NotificationManager, channelId stays null.
     */
    public static void init(Application application, String dataFolderName, boolean debugMode) {
        appRef = new SoftReference<>(application);
        preferences = PreferenceManager.getDefaultSharedPreferences(application);
        handler = new Handler(Looper.getMainLooper());
        final PackageManager packageManager = application.getPackageManager();
        String uidPkgName = packageManager.getNameForUid(Process.myUid());
        // True only when that name starts with the android.uid.system prefix. A null name counts
        // as false.
        systemUid = uidPkgName != null && uidPkgName.startsWith("android.uid.system");
        AppState.dataFolderName = dataFolderName;
        AppState.debugMode = debugMode;
        ensureDocumentDir();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final ApplicationInfo applicationInfo = application.getApplicationInfo();
            final NotificationChannel channel = new NotificationChannel(applicationInfo.packageName, applicationInfo.loadLabel(packageManager), NotificationManager.IMPORTANCE_HIGH);
            // 关闭通知呼吸灯
            channel.enableLights(false);
            // 开启桌面角标
            channel.setShowBadge(true);
            // 锁屏时完整显示通知
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            final NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                channelId = channel.getId();
            }
        }
        vendorBuild = application.getPackageName().contains("fxdkj");
    }

    /**
     * Only one secondary listener is kept: each call replaces the previous one. The stored
     * listener is also told again on every later onServiceConnected. When a controller is cached,
     * the listener runs synchronously on the caller's thread.
     */
    public static void requestConnection(ConnectionListener listener) {
        link.secondaryListener = listener;
        final RemoteController controller = getRemoteService();
        if (controller != null) listener.onConnected(controller);
        else bindRemoteService();
    }

    /**
     * The app-wide listener, told each time the remote-control service is bound: at once when it
     * already is, otherwise when the binding started here completes.
     */
    public static void setPrimaryListener(ConnectionListener listener) {
        link.primaryListener = listener;
        final RemoteController controller = getRemoteService();
        if (controller != null) listener.onConnected(controller);
        else bindRemoteService();
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static Handler getHandler() {
        return handler;
    }

    /**
     * 当前进程是否以系统UID运行
     */
    public static boolean isSystemUid() {
        return systemUid;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * 获取配置数据的存储目录
     */
    public static File getDataDir() {
        // With storage mounted on API 24 or higher, the result is Documents/<dataFolderName> in
        // public storage. On API 23 or lower it is <dataFolderName> at the external storage root.
        // When storage is not mounted it is the app's internal files dir, and dataFolderName goes
        // unused.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), dataFolderName);
            } else {
                return new File(Environment.getExternalStorageDirectory(), dataFolderName);
            }
        } else {
            return getApplication().getFilesDir();
        }
    }

    public static void ensureDocumentDir() {
        final Application context = getApplication();
        final File dataDir = getDataDir();
        File file = new File(dataDir, "Document");
        // prepareFile receives dataDir and the name .temp.pdf only once the Document subfolder
        // exists or has just been created.
        if (file.exists() || file.mkdirs()) {
            com.rentevio.common.util.FileUtils.prepareFile(context, dataDir, ".temp.pdf");
        }
    }

    public static String getChannelId() {
        return channelId;
    }

    public static boolean isSupported() {
        return true;
    }

    public static ServiceHost getLegacyConnection() {
        return link.service;
    }

    /**
     * 获取已开启的大屏控制服务接口实例如果处于未开启则返回{@code null}
     *
     * @return 大屏控制服务接口实例或{@code null}
     */
    public static RemoteController getRemoteService() {
        return link.service;
    }

    /**
     * 绑定并开启一个大屏控制服务，如果已开启则忽略此操作<br/>
     * 此方法会异步执行，有可能在调用方法返回后才开启控制服务
     */
    static void bindRemoteService() {
        // The only guard is whether a controller is cached. The controller arrives later through
        // link's onServiceConnected.
        if (getRemoteService() == null) {
            getApplication().bindService(new Intent(getApplication(), RemoteControlService.class), link, Context.BIND_AUTO_CREATE);
        }
    }

    private static class ServiceLink implements ServiceConnection {
        private RemoteController service;
        private ConnectionListener primaryListener, secondaryListener;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(getClass().getSimpleName(), "大屏控制服务已连接！");
            // The cast works only when the service hands back a RemoteController as its binder in
            // this process; any other binder throws ClassCastException. The primary listener is
            // told before the secondary one.
            this.service = (RemoteController) service;
            if (primaryListener != null) primaryListener.onConnected(this.service);
            if (secondaryListener != null) secondaryListener.onConnected(this.service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the cached controller so getRemoteService returns null, but neither listener
            // is told. The binding stays registered, so a restarted service delivers
            // onServiceConnected again and both listeners are called once more.
            Log.e(getClass().getSimpleName(), "大屏控制服务异常断开！");
            Toast.makeText(AppState.getApplication(), R.string.rentevio__remote_service_disconnected, Toast.LENGTH_SHORT).show();
            service = null;
        }
    }
}
