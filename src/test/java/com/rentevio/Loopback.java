package com.rentevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;

import com.evtavia.core.message.Message2;
import com.rentevio.remote.AppState;
import com.rentevio.remote.RemoteControlService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import classroom.ClassroomServer;

/**
 * The device as tests and runs set it up: its only network is wifi with the address 127.0.0.1,
 * so that discovery stays on loopback, and its remote-control service binds as on a device.
 * The classroom server stand-in runs at 127.0.0.2.
 */
public final class Loopback {
    public static final String SERVER = "127.0.0.2";

    public static void useLoopbackNetwork() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        final WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Creates the remote-control service and hands its binder to whoever binds it. AppState
     * forgets the service an earlier test bound in this process.
     */
    public static IBinder bindableRemoteService() throws Exception {
        final Field linkField = AppState.class.getDeclaredField("link");
        linkField.setAccessible(true);
        final Object link = linkField.get(null);
        final Field service = link.getClass().getDeclaredField("service");
        service.setAccessible(true);
        service.set(link, null);
        final IBinder binder = Robolectric.buildService(RemoteControlService.class).create().get().onBind(null);
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteControlService.class), binder);
        return binder;
    }

    /**
     * How the system reaches the last capture given: endCapture() tells it that it ended.
     */
    private static Object captureCallback;

    /**
     * A screen capture as the user's consent gives one; the system side answers with defaults.
     */
    public static MediaProjection projection() throws Exception {
        final Class<?> system = Class.forName("android.media.projection.IMediaProjection");
        final Object impl = Proxy.newProxyInstance(system.getClassLoader(), new Class<?>[]{system}, (proxy, method, args) -> {
            if (method.getName().equals("start")) captureCallback = args[0];
            return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
        });
        return (MediaProjection) MediaProjection.class.getConstructor(Context.class, system).newInstance(RuntimeEnvironment.getApplication(), impl);
    }

    /**
     * The user or the system ends the last capture given.
     */
    public static void endCapture() throws Exception {
        Class.forName("android.media.projection.IMediaProjectionCallback").getMethod("onStop").invoke(captureCallback);
    }

    public static ClassroomServer startServer(java.io.File folder) throws Exception {
        final ClassroomServer server = new ClassroomServer(SERVER, folder);
        server.start();
        return server;
    }

    /**
     * Runs the main looper until the condition holds; false after the timeout.
     */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        final long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * The next message of that type the server receives, skipping others; fails after 5 s.
     */
    public static <T extends Message2> T next(ClassroomServer server, Class<T> type) throws Exception {
        final long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            final Message2 message = server.received.poll(100, TimeUnit.MILLISECONDS);
            if (type.isInstance(message)) return type.cast(message);
            waitFor(() -> false, 0);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
