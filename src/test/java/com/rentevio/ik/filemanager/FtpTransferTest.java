package com.rentevio.ik.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evtavia.core.message.Message2;
import com.rentevio.Loopback;
import com.rentevio.ik.msg.MsgMultiImage;
import com.rentevio.remote.AppState;
import com.rentevio.remote.RemoteController;
import com.rentevio.skyworthled.teacher.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import classroom.ClassroomServer;

@RunWith(RobolectricTestRunner.class)
public class FtpTransferTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File box;
    private ClassroomServer server;
    private RemoteController controller;

    @Before
    public void setUp() throws Exception {
        box = folder.newFolder("box");
        server = Loopback.startServer(box);
        controller = (RemoteController) Loopback.bindableRemoteService();
        Loopback.useLoopbackNetwork();
        AppState.requestConnection(c -> c.setServerName(Loopback.SERVER));
        assertTrue(Loopback.waitFor(() -> controller.isReady(), 10000));
    }

    @After
    public void tearDown() {
        controller.release();
        server.stop();
    }

    @Test
    public void selectedFolderAndFileOfTheBoxDownloadWithProgressToSuccess() throws Exception {
        final byte[] video = write(new File(box, "Record/lesson/class.mp4"), 300000);
        final byte[] notes = write(new File(box, "notes #1.txt"), 2000);
        new File(box, "Snapshot").mkdirs();
        final FileViewer viewer = Robolectric.buildActivity(FileViewer.class).setup().get();

        viewer.findViewById(R.id.computer).performClick();
        final RecyclerView list = list(viewer);
        assertTrue(Loopback.waitFor(() -> names(list).size() == 3, 10000));
        assertEquals(List.of("Record", "Snapshot", "notes #1.txt"), names(list));
        // A password with a character reserved in URIs (the box's anonymous account takes any).
        FileViewer.configureServer((FtpFileProvider) viewer.getSupportFragmentManager().findFragmentByTag("content"),
                server.getFtpUrl().replace(":anonymous@", ":pa%23ss@"), controller.getAuthor());
        assertTrue(Loopback.waitFor(() -> List.of("Record", "Snapshot", "notes #1.txt").equals(names(list)), 10000));

        shadowOf(viewer).clickMenuItem(R.id.action_multi_select);
        row(list, "Record").performClick();
        row(list, "notes #1.txt").performClick();
        viewer.findViewById(R.id.fab).performClick();

        final File download = new File(AppState.getDataDir(), "Download");
        assertTrue(Loopback.waitFor(() -> text(viewer, R.string.rentevio__download_successful) != null, 20000));
        assertArrayEquals(video, Files.readAllBytes(new File(download, "Record/lesson/class.mp4").toPath()));
        assertArrayEquals(notes, Files.readAllBytes(new File(download, "notes #1.txt").toPath()));

        text(viewer, R.string.rentevio__action_open).performClick();
        assertEquals(List.of("Record", "notes #1.txt"), names(list(viewer)));
    }

    @Test
    public void downloadWithAFileGoneFromTheBoxEndsShortOfDone() throws Exception {
        write(new File(box, "notes.txt"), 2000);
        final File target = folder.newFolder("Download");
        final long id = TaskManager.getInstance().download(List.of(new FtpEntry(Uri.parse(server.getFtpUrl() + "/gone.txt"), false),
                new FtpEntry(Uri.parse(server.getFtpUrl() + "/notes.txt"), false)), new FtpEntry(Uri.fromFile(target), true));
        final BaseTask task = TaskManager.getInstance().findTask(id);
        assertTrue(Loopback.waitFor(task::isFinished, 10000));
        assertEquals(0, task.getProgress());

        // Bytes beyond a size the box did not report count as done.
        final FtpDownloadTask unmeasured = new FtpDownloadTask(List.of(), target, false);
        unmeasured.onProgress(512);
        assertEquals(100, unmeasured.getProgress());
    }

    @Test
    public void backWaitsForAFolderToLoadThenLeavesIt() throws Exception {
        write(new File(box, "Record/class.mp4"), 1000);
        final FileViewer viewer = Robolectric.buildActivity(FileViewer.class).setup().get();
        viewer.findViewById(R.id.computer).performClick();
        final RecyclerView list = list(viewer);
        assertTrue(Loopback.waitFor(() -> names(list).size() == 1, 10000));
        final FileBrowserFragment browser = (FileBrowserFragment) viewer.getSupportFragmentManager().findFragmentByTag("content");
        final KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        row(list, "Record").performClick();
        assertTrue(browser.onKey(list, KeyEvent.KEYCODE_BACK, back));
        assertTrue(Loopback.waitFor(() -> List.of("class.mp4").equals(names(list)), 10000));
        assertTrue(browser.onKey(list, KeyEvent.KEYCODE_BACK, back));
        assertTrue(Loopback.waitFor(() -> List.of("Record").equals(names(list)), 10000));
    }

    @Test
    public void selectedImageUploadsToTheBoxAndItsUrlGoesToTheScreen() throws Exception {
        final File photo = new File(folder.newFolder("DCIM"), "photo.jpg");
        final byte[] bytes = write(photo, 50000);
        final File other = new File(photo.getParentFile(), "other.jpg");
        write(other, 100);
        MediaFiles.register(photo, other);
        final ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class).setup().get();

        final RecyclerView list = list(viewer);
        assertTrue(Loopback.waitFor(() -> names(list).size() == 2, 5000));
        shadowOf(viewer).clickMenuItem(R.id.action_multi_select);
        row(list, "other.jpg").performClick();
        // A long press makes the selection just that image.
        row(list, "photo.jpg").performLongClick();
        settle();
        assertFalse(((CheckBox) row(list, "other.jpg").findViewById(R.id.checkbox)).isChecked());
        viewer.findViewById(R.id.fab).performClick();

        assertTrue(Loopback.waitFor(() -> finishing(viewer), 20000));
        assertArrayEquals(bytes, Files.readAllBytes(new File(box, "Upload/photo.jpg").toPath()));
        Message2 received;
        do {
            received = server.received.poll(5, TimeUnit.SECONDS);
        } while (received != null && !(received instanceof MsgMultiImage));
        assertArrayEquals(new String[]{server.getFtpUrl() + "/Upload/photo.jpg"}, ((MsgMultiImage) received).urls);
    }

    public static byte[] write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        final byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    public static RecyclerView list(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        final View view = ((ViewGroup) activity.findViewById(R.id.content)).getChildAt(0);
        return (RecyclerView) (view instanceof RecyclerView ? view : ((ViewGroup) view).getChildAt(0));
    }

    /**
     * The names the list shows, after the clock moved on so that the list was laid out.
     */
    public static List<String> names(RecyclerView list) {
        settle();
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    public static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) return row;
        }
        throw new AssertionError(name + " is not listed");
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static boolean finishing(Activity activity) {
        settle();
        return activity.isFinishing();
    }

    /**
     * The shown view with that text, or null.
     */
    static View text(Activity activity, int text) {
        settle();
        return find(activity.getWindow().getDecorView(), activity.getString(text));
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
