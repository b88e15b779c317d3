package com.rentevio.ik.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.TextView;

import com.evtavia.core.message.Message2;
import com.rentevio.Loopback;
import com.rentevio.ik.msg.MsgFile;
import com.rentevio.ik.msg.MsgMediaPlayer;
import com.rentevio.ik.msg.MsgOpenEbook;
import com.rentevio.ik.msg.MsgOpenURL;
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
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import classroom.ClassroomServer;

@RunWith(RobolectricTestRunner.class)
public class ScreenSendTest {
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
        AppState.sessionId = 0;
        controller.release();
        server.stop();
    }

    @Test
    public void localImageOpenedOnTheScreenIsFetchedFromTheFileServerUntilTheLinkCloses() throws Exception {
        final File photo = new File(folder.newFolder("DCIM"), "class photo.jpg");
        final byte[] bytes = FtpTransferTest.write(photo, 70000);

        FileViewer.openUri(Uri.fromFile(photo));

        final MsgOpenURL open = next(MsgOpenURL.class);
        assertEquals(MsgOpenURL.RES_TYPE_IMAGE, open.resType);
        assertEquals("http://127.0.0.1:8009" + photo.getParent() + "/class+photo.jpg", open.url);
        assertTrue(Loopback.waitFor(() -> server.fetched.containsKey(open.url), 10000));
        assertArrayEquals(bytes, server.fetched.get(open.url));

        controller.disconnect();
        assertTrue(Loopback.waitFor(() -> {
            try {
                new Socket("127.0.0.1", 8009).close();
                return false;
            } catch (ConnectException stopped) {
                return true;
            }
        }, 5000));
    }

    @Test
    public void localVideoIsReadByTheBoxOverTheLinkWithSeekAndChunks() throws Exception {
        final File video = new File(folder.getRoot(), "lesson.mp4");
        final byte[] bytes = FtpTransferTest.write(video, 5000);

        FileViewer.openUri(Uri.fromFile(video));
        final MsgMediaPlayer offer = next(MsgMediaPlayer.class);
        assertEquals("http://127.0.0.1:8009" + video.getParent() + "/lesson.mp4", offer.fileName);
        assertEquals(5000, offer.fileSize);

        server.sendToAll(request(MsgMediaPlayer.PLAYER_REQUEST_START, 0, 0));
        server.sendToAll(request(MsgMediaPlayer.PLAYER_REQUEST_SEEK, -100, MsgMediaPlayer.SEEK_END));
        assertEquals(4900, next(MsgMediaPlayer.class).offset);
        server.sendToAll(request(MsgMediaPlayer.PLAYER_REQUEST_SEEK, -40, MsgMediaPlayer.SEEK_CUR));
        assertEquals(4860, next(MsgMediaPlayer.class).offset);

        server.sendToAll(request(MsgMediaPlayer.PLAYER_REQUEST_DATA, 0, 0));
        final MsgMediaPlayer chunk = next(MsgMediaPlayer.class);
        assertEquals(MsgMediaPlayer.PLAYER_RESPONSE_DATA, chunk.action);
        assertArrayEquals(Arrays.copyOfRange(bytes, 4860, 5000), Arrays.copyOfRange(chunk.data, chunk.dataOffset, chunk.dataOffset + chunk.dataLength));
        server.sendToAll(request(MsgMediaPlayer.PLAYER_REQUEST_DATA, 0, 0));
        assertEquals(-1, next(MsgMediaPlayer.class).length);
        assertEquals(MsgMediaPlayer.PLAYER_RESPONSE_EOF, next(MsgMediaPlayer.class).action);
    }

    /**
     * The second send of a file stops the first before it starts, so the box gets one whole copy.
     * A file the app did not offer is not sent when the box asks for it.
     */
    @Test
    public void fileSentTwiceArrivesWholeFromOneSendAtATimeAndOnlyOfferedFilesAreSent() throws Exception {
        final File file = new File(folder.getRoot(), "slides.pdf");
        final byte[] bytes = FtpTransferTest.write(file, 2 * 1024 * 1024);

        TaskManager.getInstance().sendFile(file);
        TaskManager.getInstance().sendFile(file);

        final List<Integer> actions = new ArrayList<>();
        for (MsgFile message = next(MsgFile.class); ; message = next(MsgFile.class)) {
            if (message.action != MsgFile.ACTION_FILE_DATA) actions.add(message.action);
            if (message.action == MsgFile.ACTION_FILE_OPEN) break;
        }
        assertEquals(Arrays.asList(4, 4, 1, 3, 1, 3, 0), actions);
        assertArrayEquals(bytes, Files.readAllBytes(new File(box, "slides.pdf").toPath()));

        final MsgFile resend = new MsgFile(1, MsgFile.ACTION_FILE_NOT_FOUND);
        resend.filePath = folder.newFile("notes.txt").getAbsolutePath();
        server.sendToAll(resend);
        for (final long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
            assertFalse(server.received.poll(100, TimeUnit.MILLISECONDS) instanceof MsgFile);
        }
    }

    @Test
    public void ebookButtonShowsTheSessionAndOpensTheBookOnTheScreen() throws Exception {
        AppState.sessionId = 42;
        AppState.clientName = "Teacher";
        final FileViewer viewer = Robolectric.buildActivity(FileViewer.class).setup().get();

        final TextView ebook = viewer.findViewById(R.id.ebook);
        assertEquals("42", ebook.getText().toString());
        ebook.performClick();

        assertEquals("Teacher", next(MsgOpenEbook.class).url);
        assertTrue(viewer.isFinishing());
    }

    private static MsgMediaPlayer request(int action, long offset, int whence) {
        final MsgMediaPlayer request = new MsgMediaPlayer();
        request.action = action;
        request.offset = offset;
        request.whence = whence;
        request.length = 4096;
        return request;
    }

    /**
     * The next message of that type the box receives.
     */
    private <T extends Message2> T next(Class<T> type) throws Exception {
        for (Message2 message; (message = server.received.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (type.isInstance(message)) return type.cast(message);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
