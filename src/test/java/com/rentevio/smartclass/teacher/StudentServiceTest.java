package com.rentevio.smartclass.teacher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerImpl;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evtavia.core.message.Message2;
import com.rentevio.Loopback;
import com.rentevio.ik.filemanager.FtpTransferTest;
import com.rentevio.ik.filemanager.ImageViewer;
import com.rentevio.ik.filemanager.MediaFiles;
import com.rentevio.remote.RemoteController;
import com.rentevio.skyworthled.teacher.R;
import com.rentevio.smartclass.msg.MsgHDQAClose;
import com.rentevio.smartclass.msg.MsgHDQAStart;
import com.rentevio.smartclass.msg.MsgHDQAStop;
import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import com.rentevio.smartclass.msg.MsgHDTeacherInfo;
import com.rentevio.smartclass.msg.MsgReview;
import com.rentevio.smartclass.msg.MsgShareFiles;
import com.rentevio.smartclass.msg.MsgSwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import classroom.ClassroomServer;

@RunWith(RobolectricTestRunner.class)
public class StudentServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<ClassroomServer> servers = new ArrayList<>();
    private ClassroomServer server;
    private RemoteController controller;
    private ServiceController<StudentService> service;

    @Before
    public void setUp() throws Exception {
        server = start(Loopback.SERVER);
        server.addStudent("s1,Ann");
        server.addStudent("s2,Bob");
        controller = (RemoteController) Loopback.bindableRemoteService();
        Loopback.useLoopbackNetwork();
        // The app bound StudentService when it started: the service's binder reaches it now.
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        final List<ServiceConnection> appBindings = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        service = Robolectric.buildService(StudentService.class).create();
        final IBinder binder = service.get().onBind(null);
        for (ServiceConnection connection : appBindings) {
            connection.onServiceConnected(new ComponentName(app, StudentService.class), binder);
        }
        controller.setServerName(Loopback.SERVER);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        controller.release();
        for (ClassroomServer s : servers) s.stop();
    }

    @Test
    public void registersAsTeacherOnTheControllersServerAndStartsTheClass() throws Exception {
        assertEquals(MsgHDRegisterInfo.USER_TYPE_TEACHER, next(server, MsgHDRegisterInfo.class).userType);
        assertNotNull(next(server, MsgHDTeacherInfo.class).courseSession);

        final Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.teacher_notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void rosterScreenListsTheStudentsAndFollowsUpdatesAndRemovals() throws Exception {
        next(server, MsgHDTeacherInfo.class);
        final ReviewActivity activity = Robolectric.buildActivity(ReviewActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.students);
        assertTrue(Loopback.waitFor(() -> list.getChildCount() == 2, 5000));
        assertEquals("Ann", name(list, 0));
        assertEquals("Bob", name(list, 1));
        assertEquals(R.mipmap.ic_user_photo_online, photo(list, 1));

        server.addStudent("s2,Bob,offline");
        assertTrue(Loopback.waitFor(() -> photo(list, 1) == R.mipmap.ic_user_photo_offline, 5000));

        server.removeStudent("s1");
        assertTrue(Loopback.waitFor(() -> list.getChildCount() == 1 && name(list, 0).equals("Bob"), 5000));

        list.getChildAt(0).performLongClick();
        final StudentAdapter adapter = (StudentAdapter) list.getAdapter();
        assertEquals("s2", adapter.getSelectedStudents().get(0).getKey());
        // A selected entry that comes anew stays selected.
        final Student again = new Student("s2", "Bob");
        adapter.replaceStudent(again);
        assertTrue(again.checked);
        assertSame(again, adapter.getSelectedStudents().get(0));
        activity.onBackPressed();
        assertTrue(adapter.getSelectedStudents().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void reconnectsToTheHubWithANewCourseWhenTheLinkIsLost() throws Exception {
        final String course = next(server, MsgHDTeacherInfo.class).courseSession;
        server.stop();
        final ClassroomServer again = start(Loopback.SERVER);
        final MsgHDTeacherInfo info = next(again, MsgHDTeacherInfo.class);
        assertNotEquals(course, info.courseSession);
    }

    @Test
    public void movingToAnotherServerKeepsTheNewLink() throws Exception {
        next(server, MsgHDTeacherInfo.class);
        final ClassroomServer other = start("127.0.0.3");
        App.getSession().connectToHub("127.0.0.3");
        next(other, MsgHDTeacherInfo.class);
        final ReviewActivity activity = Robolectric.buildActivity(ReviewActivity.class).setup().get();
        other.addStudent("s3,Cat");
        final RecyclerView list = activity.findViewById(R.id.students);
        assertTrue(Loopback.waitFor(() -> list.getChildCount() == 1 && name(list, 0).equals("Cat"), 5000));
    }

    @Test
    public void toolbarTogglesSwitchTheHubsToolsAndFollowTheStateItSendsBack() throws Exception {
        next(server, MsgHDTeacherInfo.class);
        // The hub's heartbeats show the toolbar once the roster is in.
        assertTrue(Loopback.waitFor(() -> toolbar() != null, 5000));
        final View toolbar = toolbar();
        final int[] buttons = {R.id.test, R.id.race, R.id.random, R.id.broadcast, R.id.lock};
        final int[] tasks = {MsgSwitchButton.TASK_TEST, MsgSwitchButton.TASK_RACE, MsgSwitchButton.TASK_RANDOM, MsgSwitchButton.TASK_DESKTOP_LIVE, MsgSwitchButton.TASK_LOCK_ALL};
        for (int action : new int[]{MsgSwitchButton.ACTION_REQ_OPEN, MsgSwitchButton.ACTION_REQ_CLOSE}) {
            for (int i = 0; i < buttons.length; i++) {
                final View button = toolbar.findViewById(buttons[i]);
                button.performClick();
                final MsgSwitchButton request = next(server, MsgSwitchButton.class);
                assertEquals(tasks[i], request.taskId);
                assertEquals(action, request.action);
                final boolean on = action == MsgSwitchButton.ACTION_REQ_OPEN;
                assertTrue(Loopback.waitFor(() -> button.isActivated() == on, 5000));
            }
        }

        // The state belongs to the class: when it ends, no tool is on.
        toolbar.findViewById(R.id.lock).performClick();
        assertTrue(Loopback.waitFor(() -> App.getSession().isLockActive(), 5000));
        server.stop();
        assertTrue(Loopback.waitFor(() -> toolbar() == null && !App.getSession().isLockActive(), 5000));
    }

    @Test
    public void stoppingTheServiceEndsTheClassAndItsTools() throws Exception {
        next(server, MsgHDTeacherInfo.class);
        assertTrue(Loopback.waitFor(() -> toolbar() != null, 5000));
        toolbar().findViewById(R.id.lock).performClick();
        final TeacherSession session = App.getSession();
        assertTrue(Loopback.waitFor(session::isLockActive, 5000));
        service.destroy();
        service = null;
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(session.isLockActive());
    }

    @Test
    public void classTestFromTheGalleryGoesToTheHubWithThePickedPictureAndListsTheAnswers() throws Exception {
        next(server, MsgHDTeacherInfo.class);
        assertTrue(Loopback.waitFor(() -> toolbar() != null, 5000));
        toolbar().findViewById(R.id.fromGallery).performClick();
        final Intent book = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final ActivityController<QAActivity> screen = Robolectric.buildActivity(QAActivity.class, book).setup();
        final QAActivity qa = screen.get();

        // From the gallery, the image picker opens at once and hands back the picture picked.
        final ShadowActivity.IntentForResult pick = shadowOf(qa).getNextStartedActivityForResult();
        assertEquals(ImageViewer.class.getName(), pick.intent.getComponent().getClassName());
        final File picture = new File(folder.newFolder("DCIM"), "questions.png");
        final byte[] bytes = FtpTransferTest.write(picture, 30000);
        MediaFiles.register(picture);
        final ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, pick.intent).setup().get();
        final RecyclerView images = FtpTransferTest.list(viewer);
        assertTrue(Loopback.waitFor(() -> FtpTransferTest.names(images).size() == 1, 5000));
        FtpTransferTest.row(images, "questions.png").performClick();
        shadowOf(qa).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());

        ((TextView) qa.findViewById(R.id.questionCount)).setText("5");
        ((TextView) qa.findViewById(R.id.choiceCount)).setText("4");
        qa.findViewById(R.id.start).performClick();
        final MsgHDQAStart start = next(server, MsgHDQAStart.class);
        assertEquals(5, start.questionCount);
        assertEquals(4, start.choiceCount);
        assertTrue(Loopback.waitFor(() -> server.fetched.containsKey(start.imageUrl), 10000));
        assertArrayEquals(bytes, server.fetched.get(start.imageUrl));

        server.answer("A,C");
        final TextView answers = qa.findViewById(R.id.answers);
        assertTrue(Loopback.waitFor(() -> answers.getText().toString().equals("A,C\n"), 5000));

        qa.findViewById(R.id.stop).performClick();
        next(server, MsgHDQAStop.class);
        qa.onBackPressed();
        screen.pause().stop().destroy();
        next(server, MsgHDQAClose.class);
    }

    @Test
    public void reviewReachesTheHubWithTheSelectedStudents() throws Exception {
        next(server, MsgHDTeacherInfo.class);
        final ReviewActivity activity = Robolectric.buildActivity(ReviewActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.students);
        assertTrue(Loopback.waitFor(() -> list.getChildCount() == 2, 5000));
        list.getChildAt(0).performLongClick();
        list.getChildAt(1).performClick();
        activity.findViewById(R.id.reviewSelected).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ViewGroup shown = (ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        assertEquals("Review for Ann、Bob", ((TextView) shown.getChildAt(0)).getText().toString());
        final MsgReview praise = review(activity, false, 5);
        assertArrayEquals(new String[]{"s1", "s2"}, praise.studentIds);
        assertEquals(MsgReview.CATEGORY_PRAISE, praise.category);
        assertEquals(3, praise.optionScore);
        assertEquals("Great progress", praise.optionTag);

        // A review sent ends selecting: a click reviews that one student.
        assertEquals(View.GONE, activity.findViewById(R.id.reviewSelected).getVisibility());
        list.getChildAt(1).performClick();
        final MsgReview criticism = review(activity, true, 7);
        assertArrayEquals(new String[]{"s2"}, criticism.studentIds);
        assertEquals(MsgReview.CATEGORY_CRITICISM, criticism.category);
        assertEquals(-5, criticism.optionScore);
        assertEquals("Disrespectful", criticism.optionTag);
    }

    @Test
    public void sharedFilesOpenTheSendScreenAndReachTheStudents() throws Exception {
        next(server, MsgHDTeacherInfo.class);
        final Application app = RuntimeEnvironment.getApplication();
        final String[] urls = {"ftp://127.0.0.2:2121/a.png", "ftp://127.0.0.2:2121/b.pdf"};
        app.sendBroadcast(new Intent("com.rentevio.ik.Share.files").putExtra("urls", urls));
        shadowOf(Looper.getMainLooper()).idle();
        final Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(FileSendDialog.class.getName(), opened.getComponent().getClassName());
        final FileSendDialog dialog = Robolectric.buildActivity(FileSendDialog.class, opened).setup().get();
        assertEquals("a.png\nb.pdf\n", ((TextView) dialog.findViewById(R.id.files)).getText().toString());
        dialog.findViewById(R.id.send).performClick();
        assertArrayEquals(urls, next(server, MsgShareFiles.class).urls);
        assertTrue(dialog.isFinishing());
    }

    /**
     * Picks an option of the review dialog the activity shows, on the criticism tab or not.
     */
    private MsgReview review(ReviewActivity activity, boolean criticism, int option) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        final View dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        if (criticism) {
            ((RadioGroup) dialog.findViewById(R.id.tabLayout)).check(R.id.categoryNegative);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((ListView) dialog.findViewById(R.id.listView)).performItemClick(null, option, option);
        shadowOf(Looper.getMainLooper()).idle();
        return next(server, MsgReview.class);
    }

    private static View toolbar() {
        final WindowManagerImpl windowManager = (WindowManagerImpl) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View root : Shadow.<ShadowWindowManagerImpl>extract(windowManager).getViews()) {
            if (root.findViewById(R.id.floatingView) != null && root.findViewById(R.id.lock) != null) return root;
        }
        return null;
    }

    private ClassroomServer start(String host) throws Exception {
        final ClassroomServer s = new ClassroomServer(host, folder.newFolder());
        s.start();
        servers.add(s);
        return s;
    }

    /**
     * Waits for the next message of that type the server receives, letting the app's clock run
     * (its reconnects are delayed).
     */
    private static <T extends Message2> T next(final ClassroomServer server, final Class<T> type) throws Exception {
        final List<Message2> found = new ArrayList<>();
        assertTrue(type.getSimpleName(), Loopback.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Message2 m; (m = server.received.poll()) != null; ) {
                if (type.isInstance(m)) return found.add(m);
            }
            return false;
        }, 15000));
        return type.cast(found.get(0));
    }

    private static String name(RecyclerView list, int index) {
        return ((TextView) list.getChildAt(index).findViewById(R.id.name)).getText().toString();
    }

    private static int photo(RecyclerView list, int index) {
        final View child = list.getChildAt(index);
        return shadowOf(((ImageView) child.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }
}
