package com.rentevio.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.evtavia.core.message.Message2;
import com.rentevio.Loopback;
import com.rentevio.ik.msg.MsgBrush;
import com.rentevio.ik.msg.MsgCustomApps;
import com.rentevio.ik.msg.MsgInputText;
import com.rentevio.ik.msg.MsgKeyEventEx;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgMouseEvent;
import com.rentevio.ik.msg.MsgOpenURL;
import com.rentevio.ik.msg.MsgShowCustomApp;
import com.rentevio.ik.msg.MsgTools;
import com.rentevio.smartclass.teacher.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import classroom.ClassroomServer;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ClassroomServer server;
    private RemoteController controller;
    private MainActivity activity;
    private MainFragment fragment;

    @Before
    public void setUp() throws Exception {
        server = Loopback.startServer(folder.getRoot());
        controller = (RemoteController) Loopback.bindableRemoteService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        controller.setServerName(Loopback.SERVER);
        assertTrue(Loopback.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(com.rentevio.skyworthled.teacher.R.id.container) instanceof MainFragment, 5000));
        fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(com.rentevio.skyworthled.teacher.R.id.container);
        server.received.clear();
    }

    @After
    public void tearDown() {
        controller.release();
        server.stop();
    }

    @Test
    public void aTapADragAndTypedTextArriveAsTheirMessages() throws Exception {
        fragment.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        final View view = activity.findViewById(R.id.textureView);
        final float scale = 1920f / view.getWidth();
        touch(view, MotionEvent.ACTION_DOWN, 100, 50);
        touch(view, MotionEvent.ACTION_UP, 100, 50);
        touch(view, MotionEvent.ACTION_DOWN, 10, 20);
        touch(view, MotionEvent.ACTION_MOVE, 60, 20);
        touch(view, MotionEvent.ACTION_UP, 60, 20);
        final int[] actions = {3, 2, 3, 1, 2};
        final float[] xs = {100, 100, 10, 60, 60};
        for (int i = 0; i < actions.length; i++) {
            final MsgMouseEvent event = next(MsgMouseEvent.class);
            assertEquals(actions[i], event.action);
            assertEquals(xs[i] * scale, event.dx, 0.01);
            assertTrue(event.absolute);
        }

        activity.findViewById(R.id.controlPanel).performClick();
        popupView("controlPanel").findViewById(R.id.keyboard).performClick();
        assertTrue(Loopback.waitFor(() -> activity.findViewById(R.id.editText) != null, 2000));
        final EditText editText = activity.findViewById(R.id.editText);
        editText.setText("hi");
        assertEquals("hi", next(MsgInputText.class).text);
        editText.getText().delete(1, 2);
        assertEquals(8, next(MsgKeyEventEx.class).keyCode);
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals(8, next(MsgKeyEventEx.class).keyCode);
        assertNull(server.received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void theStreamOpenedByTheServerReachesTheDecoderWithItsFrames() throws Exception {
        final BlockingQueue<byte[]> decoded = new LinkedBlockingQueue<>();
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> {
            final byte[] bytes = new byte[in.remaining()];
            in.get(bytes);
            decoded.add(bytes);
            out.put(bytes);
        }));
        fragment.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        next(com.rentevio.ik.msg.MsgLive.class);
        Thread.sleep(300);
        final byte[] frame = {0, 0, 0, 1, 0x65, 1, 2, 3};
        server.sendToAll(new MsgLiveData(new byte[]{0, 0, 0, 1, 0x41, 9}, false));
        server.sendToAll(new MsgLiveData(frame, true));
        assertArrayEquals("decoding starts at a key frame", frame, decoded.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void eachToolAndThePaletteSendTheirState() throws Exception {
        fragment.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        fragment.onSurfaceTextureUpdated(null);
        activity.findViewById(R.id.brush).performClick();
        assertTrue(next(MsgTools.class).brush);
        activity.findViewById(R.id.spot).performClick();
        assertTrue(next(MsgTools.class).spotlight);
        activity.findViewById(R.id.glass).performClick();
        assertTrue(next(MsgTools.class).glass);
        activity.findViewById(R.id.drawingBoard).performClick();
        assertTrue(next(MsgTools.class).drawingBoard);
        Loopback.waitFor(() -> false, 100);
        assertTrue(activity.findViewById(R.id.brush).isActivated());

        final ViewGroup tools = (ViewGroup) activity.findViewById(R.id.rootLayout);
        tools.findViewById(R.id.shape).performClick();
        assertEquals(1, next(MsgTools.class).spotShape);
        tools.findViewById(R.id.clear).performClick();
        assertEquals(MsgBrush.ACTION_CLEAR, next(MsgBrush.class).action);
        tools.findViewById(R.id.palette).performClick();
        ((ViewGroup) popupView("palette")).getChildAt(3).performClick();
        assertEquals(0xFF2196F3, next(MsgTools.class).brushColor);
    }

    @Test
    public void aCustomAppTapSendsItsPath() throws Exception {
        final MsgCustomApps apps = new MsgCustomApps();
        final MsgCustomApps.AppInfo paint = new MsgCustomApps.AppInfo();
        paint.name = "Paint";
        paint.path = "C:\\paint.exe";
        apps.apps = new MsgCustomApps.AppInfo[]{paint};
        server.sendToAll(apps);
        assertTrue(Loopback.waitFor(() -> controller.getAppList() != null, 5000));

        activity.findViewById(R.id.appControl).performClick();
        Loopback.waitFor(() -> false, 100);
        final CustomAppDialog dialog = (CustomAppDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        final ListView list = dialog.getDialog().findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        final MsgShowCustomApp shown = next(MsgShowCustomApp.class);
        assertEquals(paint.path, shown.path);
        assertEquals(paint.name, shown.name);
    }

    @Test
    public void aPhotoTakenIsCroppedAndOpensOnTheScreenButACancelledCropOpensNothing() throws Exception {
        Loopback.useLoopbackNetwork();
        activity.findViewById(R.id.camera).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        final Uri photo = ReflectionHelpers.getStaticField(MainFragment.class, "pendingUri");
        assertEquals("file", photo.getScheme());
        Files.write(new File(photo.getPath()).toPath(), new byte[]{1, 2, 3});
        fragment.onActivityResult(2, Activity.RESULT_OK, null);
        final Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());

        fragment.onActivityResult(6709, Activity.RESULT_CANCELED, null);
        assertNull(server.received.poll(500, TimeUnit.MILLISECONDS));
        final Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(cropped.getPath()).toPath(), new byte[]{4, 5});
        fragment.onActivityResult(6709, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        final MsgOpenURL open = next(MsgOpenURL.class);
        assertEquals(MsgOpenURL.RES_TYPE_IMAGE, open.resType);
        assertTrue(open.url.endsWith(cropped.getLastPathSegment()));
    }

    @Test
    public void aClosedRemoteScreenIsLetGoByTheController() throws Exception {
        final WeakReference<MainFragment> closed = new WeakReference<>(fragment);
        fragment = null;
        controller.disconnect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(Loopback.waitFor(() -> {
            System.gc();
            return closed.get() == null;
        }, 5000));
    }

    private View popupView(String tag) throws Exception {
        Loopback.waitFor(() -> false, 100);
        final Fragment popup = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(popup);
        return popup.getView();
    }

    private static void touch(View view, int action, float x, float y) {
        final long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private <T extends Message2> T next(Class<T> type) throws Exception {
        return Loopback.next(server, type);
    }
}
