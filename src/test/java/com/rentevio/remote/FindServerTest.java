package com.rentevio.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.evtavia.core.message.Message2;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.rentevio.Loopback;
import com.rentevio.ik.msg.MsgBrush;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import classroom.ClassroomServer;

@RunWith(RobolectricTestRunner.class)
public class FindServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ClassroomServer server;
    private RemoteController controller;
    private FindServerActivity activity;
    private FindServerDialog dialog;

    @Before
    public void setUp() throws Exception {
        server = Loopback.startServer(folder.getRoot());
        controller = (RemoteController) Loopback.bindableRemoteService();
        Loopback.useLoopbackNetwork();
        activity = Robolectric.buildActivity(FindServerActivity.class).setup().get();
        assertTrue(Loopback.waitFor(() -> (dialog = (FindServerDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog")) != null, 5000));
    }

    @After
    public void tearDown() {
        controller.release();
        server.stop();
    }

    @Test
    public void listsTheServerFoundByBroadcastAndConnectsTheOneChosen() throws Exception {
        final ListView list = dialog.getDialog().findViewById(R.id.listView);
        assertTrue(Loopback.waitFor(() -> list.getAdapter().getCount() == 1, 10000));

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(Loopback.waitFor(() -> controller.isReady(), 5000));
        assertEquals("Classroom", controller.getName());
        assertEquals(Loopback.SERVER, controller.getServerHost());
        assertEquals(server.getFtpUrl(), controller.getTitle());
        assertTrue(activity.isFinishing());

        controller.clearDrawing();
        Message2 received;
        do {
            received = server.received.poll(5, TimeUnit.SECONDS);
        } while (received != null && !(received instanceof MsgBrush));
        assertEquals(MsgBrush.ACTION_CLEAR, ((MsgBrush) received).action);
    }

    @Test
    public void scannedServerListIsProbedAndTheServerThatAnswersIsConnected() throws Exception {
        scan("{\"action\":\"connect\",\"host\":[\"127.0.0.9\",\"" + Loopback.SERVER + "\"],\"port\":37373}");
        assertTrue(Loopback.waitFor(() -> controller.isReady(), 10000));
        assertEquals(Loopback.SERVER, AppState.getPreferences().getString("last_server", null));
    }

    @Test
    public void undecodableCodeShowsItsErrorAndConnectsNothing() throws Exception {
        scan("not a server");
        assertEquals(activity.getString(R.string.rentevio__toast_qr_code_error), ShadowToast.getTextOfLatestToast());
        Loopback.waitFor(() -> false, 300);
        assertFalse(controller.isStarted());
        assertNull(AppState.getPreferences().getString("last_server", null));
    }

    private void scan(String contents) {
        dialog.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, contents));
    }
}
