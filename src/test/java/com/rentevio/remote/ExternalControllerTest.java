package com.rentevio.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.evtavia.core.message.Message2;
import com.rentevio.Loopback;
import com.rentevio.ik.msg.MsgInputText;
import com.rentevio.ik.msg.MsgTools;
import com.rentevio.ipc.IConnectionStateListener;
import com.rentevio.ipc.IToolsStateListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import classroom.ClassroomServer;

/**
 * Another app binds the remote-control service by the descriptor's action and drives it through
 * raw Binder transactions, as the Stub's codes 1-41 lay them out.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalControllerTest {
    private static final String DESCRIPTOR = "com.rentevio.core.IExternalController";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private ClassroomServer server;
    private RemoteControlService service;
    private IBinder remote;

    @Before
    public void setUp() throws Exception {
        server = Loopback.startServer(folder.getRoot());
        final Application app = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(DESCRIPTOR).setPackage(app.getPackageName());
        final ServiceInfo info = app.getPackageManager().resolveService(intent, 0).serviceInfo;
        assertEquals(RemoteControlService.class.getName(), info.name);
        assertTrue(info.exported);
        service = Robolectric.buildService(RemoteControlService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(info.packageName, info.name), service.onBind(intent));
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                remote = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        assertTrue(Loopback.waitFor(() -> remote != null, 2000));
    }

    @After
    public void tearDown() {
        ((RemoteController) service.onBind(null)).release();
        server.stop();
    }

    @Test
    public void boundClientConnectsSendsTextTogglesTheBrushAndHearsTheStates() throws Exception {
        call(4, new IConnectionStateListener.Stub() {
            @Override
            public void onConnected() {
                heard.add("connected");
            }

            @Override
            public void onDisconnected() {
                heard.add("disconnected");
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        });
        call(23, new IToolsStateListener.Stub() {
            @Override
            public void onPenChanged(boolean enabled) {
                heard.add("pen " + enabled);
            }

            @Override
            public void onEraserChanged(boolean enabled) {
            }

            @Override
            public void onHighlighterChanged(boolean enabled) {
            }

            @Override
            public void onShapeChanged(boolean enabled) {
            }

            @Override
            public void onTextToolChanged(boolean enabled) {
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        });
        // The server the teacher chose last, as the server list saves it.
        AppState.getPreferences().edit().putString("last_server", Loopback.SERVER).commit();
        call(2, null);
        assertTrue(Loopback.waitFor(() -> heard.contains("connected"), 5000));
        assertEquals(1, call(1, null).readInt());

        call(5, "hello board");
        assertEquals("hello board", ((MsgInputText) receive(MsgInputText.class)).text);

        call(37, true);
        assertTrue(((MsgTools) receive(MsgTools.class)).brush);
        assertTrue(Loopback.waitFor(() -> heard.contains("pen true"), 2000));

        call(3, null);
        assertTrue(Loopback.waitFor(() -> heard.contains("disconnected"), 2000));
        assertEquals(0, call(1, null).readInt());
    }

    private Message2 receive(Class<?> type) throws InterruptedException {
        Message2 message;
        do {
            message = server.received.poll(5, TimeUnit.SECONDS);
        } while (message != null && !type.isInstance(message));
        return message;
    }

    /**
     * One transaction: the token, the argument if any, and the reply after its no-exception header.
     */
    private Parcel call(int code, Object argument) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        if (argument instanceof String) data.writeString((String) argument);
        if (argument instanceof Boolean) data.writeInt((Boolean) argument ? 1 : 0);
        if (argument instanceof IBinder) data.writeStrongBinder((IBinder) argument);
        assertTrue(remote.transact(code, data, reply, 0));
        reply.readException();
        data.recycle();
        return reply;
    }
}
