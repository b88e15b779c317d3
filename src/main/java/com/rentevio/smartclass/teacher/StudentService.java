/*
 * Keeps a teacher-side connection to a classroom hub and exposes it to the app as a bound service.
 * Each time the remote controller starts a session, the binder opens a TCP connection to that
 * controller's server host through ConnectTask, which runs on its own thread and registers as a
 * teacher. Hub messages are turned into runnables posted to the service host: session info starts
 * the class, roster and student messages keep the student list and its listeners in step, and
 * heartbeats drive the floating out-of-class toolbar. Disconnects and failures stop the current
 * task and, unless the code is 0, schedule discovery again after 3 seconds.
 */
package com.rentevio.smartclass.teacher;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.grafika.CameraLiveActivity;
import com.rentevio.common.utils.AppUtils;
import com.rentevio.common.util.FileUtils;
import com.rentevio.remote.AppState;
import com.rentevio.remote.CaptureActivityAnyOrientation;
import com.rentevio.remote.FindServerActivity;
import com.rentevio.remote.RemoteController;
import com.rentevio.remote.SessionListener;
import com.rentevio.remote.SettingsActivity;
import com.rentevio.ik.filemanager.FileViewer;
import com.rentevio.skyworthled.teacher.R;
import com.rentevio.smartclass.msg.MsgClearStudentRoster;
import com.rentevio.smartclass.msg.MsgHDHeartbeat;
import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import com.rentevio.smartclass.msg.MsgHDSessionInfo;
import com.rentevio.smartclass.msg.MsgHDTeacherInfo;
import com.rentevio.smartclass.msg.MsgRemoveStudent;
import com.rentevio.smartclass.msg.MsgStudentRoster;
import com.rentevio.smartclass.msg.MsgUpdateStudentInfo;
import com.rentevio.smartclass.teacher.album.ImagePicker;
import com.rentevio.smartclass.teacher.feature.BookFeature;
import com.rentevio.smartclass.teacher.feature.ButtonController;
import com.rentevio.smartclass.teacher.feature.ButtonController.ButtonType;
import com.rentevio.smartclass.teacher.feature.Feature;
import com.rentevio.smartclass.teacher.helper.ApiClient;
import com.evtavia.MessageService;
import com.evtavia.ServiceHost;
import com.evtavia.TcpClient;
import com.evtavia.TcpClientListener;
import com.evtavia.core.message.Message2;
import com.soundcloud.android.crop.CropImageActivity;
import com.soundcloud.android.crop.ImageProcActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class StudentService extends MessageService {
    /**
     * Computed once when the class loads, so every show and hide within one process refers to the
     * same foreground notification.
     */
    private static final int notificationId = (int) System.nanoTime();

    /**
     * Called from startClass to put the service in the foreground for the duration of a class;
     * hideForegroundNotification undoes it in endClass.
     */
    @SuppressWarnings("deprecation")
    private void showForegroundNotification() {
        // 构建nitofication
        Context context = getApplicationContext();
        // 构建出用于打开应用的Intent
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification launches MainActivity as a launcher would, and SINGLE_TOP
        // reuses an instance already at the top instead of stacking a new one.
        notificationIntent.setComponent(new ComponentName(App.getInstance().getPackageName(), MainActivity.class.getName()));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        String message = getString(R.string.teacher_notification_content);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getString(R.string.teacher_notification_title))
                .setContentText(message)
                .setTicker(message)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis());
        // From Android O a notification must name a channel, so the app-wide channel id is applied
        // only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(AppState.getChannelId());
        }
        Notification notification = builder.build();
        // Makes the notification ongoing and not removable by the user's clear-all while the class
        // runs.
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        startForeground(notificationId, notification);
    }

    private void hideForegroundNotification() {
        // Passing true also removes the notification that showForegroundNotification posted.
        stopForeground(true);
    }

    @Override
    protected MessengerBinder createBinder(Context context) {
        // Each bind gets a ControlBinder, which holds all class and connection state for this
        // service.
        return new ControlBinder(context);
    }

    @Override
    public void onCreate() {
        Log.d(getClass().getSimpleName(), "学生端控制服务已连接！");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(getClass().getSimpleName(), "学生端控制服务断开！");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private static class ConnectTask implements Runnable {
        /**
         * The binder receives the client's messages and connection events. It is set to null in
         * stop(), so a stopped task cannot be started again usefully.
         */
        private ControlBinder owner;
        private String serverAddress;
        private int serverPort;
        private Thread thread;
        private TcpClient client;
        /**
         * started guards against a second thread, stopped is polled by run() to abandon
         * connecting, and registered tells stop() whether attach() ran and detach() is owed.
         */
        private AtomicBoolean started = new AtomicBoolean(false);
        private AtomicBoolean stopped = new AtomicBoolean(false);
        private AtomicBoolean registered = new AtomicBoolean(false);

        ConnectTask(ControlBinder owner, String serverAddress, int serverPort) {
            this.owner = owner;
            this.serverAddress = serverAddress;
            this.serverPort = serverPort;
        }

        void start() {
            // A second call returns at once, so one task owns at most one worker thread.
            if (started.get()) {
                return;
            }
            started.set(true);
            thread = new Thread(this);
            thread.start();
        }

        /**
         * This does nothing if start() never ran. It sets the stop flag and then joins the worker
         * thread, so it blocks until run() has returned and the client field is final. The client
         * listener is cleared before disconnecting, so that the disconnect this stop causes does
         * not reach the binder and restart discovery, which would stop the binder's next task.
         */
        void stop() {
            if (!started.get()) {
                return;
            }
            stopped.set(true);
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
            if (client != null) {
                client.setClientListener(null);
                client.disconnect();
                client.setListener(null);
                client = null;
            }
            if (registered.get()) {
                owner.detach();
            }
            owner = null;
        }

        @Override
        public void run() {
            // Runs on the worker thread. The client's message listener and connection listener are
            // both the binder, so connect results and hub messages reach ControlBinder directly.
            client = new TcpClient(serverAddress, serverPort);
            // This client does not send its own heartbeats. Incoming MsgHDHeartbeat messages are
            // still handled by the binder.
            client.disableHeartbeatSend();
            client.setListener(owner);
            client.setClientListener(owner);
            // 连接服务器
            if (!stopped.get()) {
                // Skipped if stop() was called before the thread got here, so a stopped task never
                // opens a connection.
                client.connect();
            }
            // 等待连接成功
            while (!stopped.get()) {
                // Polls every 5 ms until the client reports connected or stop() sets the flag. A
                // connect that never succeeds keeps this loop running until stop() is called.
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (client.isConnected()) {
                    break;
                }
            }
            // 向服务器注册
            if (!stopped.get()) {
                // Attaches the binder to the client before the register message is sent, because
                // send() goes through the attached client.
                owner.attach(client);
                registered.set(true);
                MsgHDRegisterInfo registerInfo = new MsgHDRegisterInfo();
                registerInfo.userType = MsgHDRegisterInfo.USER_TYPE_TEACHER;
                // The hub identifies this teacher by the binder's host value converted to text.
                registerInfo.uniqueId = String.valueOf(owner.getHost());
                owner.send(null, registerInfo);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private class ControlBinder extends MessengerBinder implements TcpClientListener, TeacherSession, SessionListener {
        /**
         * Notified when monitoring starts and stops. It may be null, and every call site checks
         * for that.
         */
        private ConnectionCallback listener;
        private ConnectTask connectTask;
        /**
         * Once true, connectToHub ignores every call. It is set at shutdown and on a device
         * shutdown or reboot broadcast, and nothing resets it.
         */
        private boolean closed;
        /**
         * True from the first session info until detach or shutdown. startClass and endClass both
         * check it so they run only once per class.
         */
        private boolean classStarted;
        /**
         * Sent to the hub as the class identity. It survives reconnects and is cleared only by a
         * disconnect whose code is not 1, so a new UUID is made only after that.
         */
        private String courseSession;
        /**
         * Gates both the heartbeat handling and appMonitorTask. It is turned on by a non-null
         * roster and turned off by endClass.
         */
        private boolean monitoring;
        private MsgHDSessionInfo sessionInfo;
        /**
         * Filled from roster and update messages and read by listeners. Lookups go by student key
         * in findStudent.
         */
        private final List<Student> students = new ArrayList<>();
        private final List<StudentSelectionListener> listeners;
        private final List<Feature> features;
        private final BookFeature bookFeature;
        private final ButtonController buttonController;
        private final FloatingToolbar classMonitor;

        /**
         * Reads the remote controller's current server host and connects the hub client to it. It
         * runs directly when a remote session starts and is posted with a delay by
         * restartDiscovery.
         */
        private final Runnable serverDiscoveryTask = new Runnable() {
            @Override
            public void run() {
                RemoteController s = AppState.getRemoteService();
                String host = s != null ? s.getServerHost() : null;
                // No new connection is made while a class is running or when the controller has no
                // host.
                if (!classStarted && !TextUtils.isEmpty(host)) {
                    connectToHub(host);
                }
            }
        };

        /**
         * Runs once per heartbeat while monitoring, deciding whether the teacher has left the
         * class tools. The floating toolbar is shown when out of class and hidden otherwise.
         */
        private final Runnable appMonitorTask = new Runnable() {
            // Built lazily on the first run and then kept for the binder's life.
            private List<String> packageNames;
            private List<String> activityNames;

            @Override
            public void run() {
                // A heartbeat queued before monitoring stopped changes nothing.
                if (!monitoring) {
                    return;
                }
                boolean outofClass = false;
                // With this app in front, the teacher counts as in class only if the top activity
                // is one of the listed helper screens.
                if (AppUtils.isAppInForeground(getContext())) {
                    android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    if (am != null) {
                        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
                        if (list != null && list.size() == 1) {
                            ActivityManager.RunningTaskInfo task = list.get(0);
                            if (activityNames == null) {
                                activityNames = new ArrayList<>(12);
                                activityNames.add(FileViewer.class.getName());
                                activityNames.add(SettingsActivity.class.getName());
                                activityNames.add(FindServerActivity.class.getName());
                                activityNames.add(CameraLiveActivity.class.getName());
                                activityNames.add(CaptureActivityAnyOrientation.class.getName());
                                activityNames.add(ReviewActivity.class.getName());
                                activityNames.add(ImagePicker.class.getName());
                                activityNames.add(ImageProcActivity.class.getName());
                                activityNames.add(CropImageActivity.class.getName());
                                activityNames.add(FileSendDialog.class.getName());
                            }
                            // For example, if the top activity is ImagePicker the toolbar is
                            // hidden, while MainActivity is not listed and so shows it.
                            outofClass = !activityNames.contains(task.topActivity.getClassName());
                        } else {
                            // Any failure to read the top task, whether no ActivityManager or an
                            // empty list, counts as out of class.
                            outofClass = true;
                        }
                    } else {
                        outofClass = true;
                    }
                } else {
                    // With another app in front, only the two listed camera packages count as in
                    // class.
                    android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    if (am != null) {
                        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
                        if (list != null && list.size() == 1) {
                            ActivityManager.RunningTaskInfo task = list.get(0);
                            if (packageNames == null) {
                                packageNames = new ArrayList<>(4);
                                packageNames.add("com.android.camera");
                                packageNames.add("com.android.camera2");
                            }
                            outofClass = !packageNames.contains(task.topActivity.getPackageName());
                        } else {
                            outofClass = true;
                        }
                    } else {
                        outofClass = true;
                    }
                }
                if (outofClass) {
                    classMonitor.show();
                } else {
                    classMonitor.hide();
                }
            }
        };

        private void toggleButton(ButtonType type) {
            // Flips the button through the controller, passing this binder so the controller can
            // act on the session.
            if (buttonController.isActive(type)) {
                buttonController.deactivate(this, type);
            } else {
                buttonController.activate(this, type);
            }
        }

        @Override
        public void toggleTest() {
            toggleButton(ButtonType.ButtonTest);
        }

        @Override
        public void toggleRace() {
            toggleButton(ButtonType.ButtonRace);
        }

        @Override
        public void toggleRandom() {
            toggleButton(ButtonType.ButtonRandom);
        }

        @Override
        public void toggleDesktopLive() {
            toggleButton(ButtonType.ButtonDesktopLive);
        }

        @Override
        public void toggleLock() {
            toggleButton(ButtonType.ButtonLock);
        }

        @Override
        public boolean isTestActive() {
            return buttonController.isActive(ButtonType.ButtonTest);
        }

        @Override
        public boolean isRaceActive() {
            return buttonController.isActive(ButtonType.ButtonRace);
        }

        @Override
        public boolean isRandomActive() {
            return buttonController.isActive(ButtonType.ButtonRandom);
        }

        @Override
        public boolean isLockActive() {
            return buttonController.isActive(ButtonType.ButtonLock);
        }

        @Override
        public boolean isDesktopLiveActive() {
            return buttonController.isActive(ButtonType.ButtonDesktopLive);
        }

        @Override
        public void openGallery() {
            bookFeature.open(this, QAActivity.Source.Gallery);
        }

        @Override
        public synchronized void stopConnectTask() {
            if (connectTask != null) {
                connectTask.stop();
                connectTask = null;
            }
        }

        /**
         * Runs on a fresh thread because stopConnectTask blocks on a join, and it is called from
         * client callbacks. When delayed is set, any pending discovery run is replaced by one 3000
         * ms later.
         */
        private void restartDiscovery(final boolean delayed) {
            new Thread() {
                public void run() {
                    stopConnectTask();
                    if (delayed) {
                        AppState.getHandler().removeCallbacks(serverDiscoveryTask);
                        AppState.getHandler().postDelayed(serverDiscoveryTask, 3000);
                    }
                }
            }.start();
        }

        /**
         * closed is set first so that no reconnect starts while the binder is being torn down. The
         * receiver registered in the constructor is unregistered here. A running class ends here,
         * while its features are still listed.
         */
        @Override
        public void shutdown(Context context) {
            closed = true;
            endClass();
            students.clear();
            listeners.clear();
            features.clear();
            stopConnectTask();
            unregisterReceiver(receiver);
            super.shutdown(context);
        }

        /**
         * Does a linear scan by key and returns null when the id is not in the list.
         */
        private Student findStudent(String studentId) {
            for (Student student : students) {
                if (student.getKey().equals(studentId)) {
                    return student;
                }
            }
            return null;
        }

        /**
         * Sent each time session info arrives, so a reconnect resends the same course session
         * together with the current school, class and teacher details.
         */
        private void sendTeacherInfo() {
            MsgHDTeacherInfo msg = new MsgHDTeacherInfo();
            ApiClient client = ApiClient.getInstance();
            if (courseSession == null) {
                courseSession = UUID.randomUUID().toString();
                Log.i(getClass().getSimpleName(), "开始上课...");
            }
            msg.courseSession = courseSession;
            msg.schoolId = client.getSchoolId();
            msg.schoolName = client.getSchoolName();
            msg.classId = client.getClassId();
            msg.className = client.getClassName();
            msg.teacherId = client.getUserId();
            msg.name = client.getAlias();
            msg.avatar = client.getPhoto();
            // A local file avatar is sent as the message's data bytes, with the path cleared,
            // since the hub cannot read a path on this device.
            if (msg.avatar != null && msg.avatar.startsWith("file://")) {
                File file = new File(Uri.parse(msg.avatar).getPath());
                msg.setData(FileUtils.readBytes(file));
                msg.avatar = null;
            }
            send(null, msg);
        }

        /**
         * Features are registered with the application context here, and endClass unregisters them
         * with the same context.
         */
        private void startClass() {
            if (classStarted) return;
            classStarted = true;
            Context context = getApplicationContext();
            for (Feature feature : features) {
                feature.register(context);
            }
            showForegroundNotification();
        }

        /**
         * This is called on detach and at shutdown. It clears the session and the roster,
         * unregisters features, stops monitoring and drops the foreground notification. It does
         * nothing if no class is running.
         */
        private void endClass() {
            if (!classStarted) return;
            classStarted = false;
            sessionInfo = null;
            AppState.sessionId = 0;
            students.clear();
            Context context = getApplicationContext();
            for (Feature feature : features) {
                feature.unregister(context);
            }
            stopMonitor();
            hideForegroundNotification();
        }

        /**
         * Starts at most once per class and tells the callback. The actual checks run per
         * heartbeat in appMonitorTask.
         */
        private void startMonitor() {
            if (monitoring) {
                return;
            }
            monitoring = true;
            if (listener != null) {
                listener.onStarted();
            }
        }

        private void stopMonitor() {
            if (!monitoring) {
                return;
            }
            // The toolbar is hidden before the flag drops, so a heartbeat already queued finds
            // monitoring false and cannot show it again.
            classMonitor.hide();
            monitoring = false;
            if (listener != null) {
                listener.onStopped();
            }
        }

        @Override
        protected void onUnhandledMessage(ServiceHost sh, String from, Message2 msg) {
            Runnable r;
            if (msg instanceof MsgHDHeartbeat) {
                // Heartbeats are dropped here when not monitoring, and appMonitorTask checks the
                // flag again when it runs.
                if (!monitoring) {
                    return;
                }
                r = appMonitorTask;
            } else if (msg instanceof MsgHDSessionInfo) { // 教师登录
                Log.d("StudentControlBinder", "验证用户通过");
                final MsgHDSessionInfo sessionMsg = (MsgHDSessionInfo) msg;
                r = new Runnable() {
                    @Override
                    public void run() {
                        sessionInfo = sessionMsg;
                        // The session id is narrowed to int for AppState. endClass resets it to 0.
                        AppState.sessionId = (int) sessionMsg.sessionId;
                        AppState.clientName = sessionMsg.teacherName;
                        sendTeacherInfo();
                        startClass(); // 开始上课
                    }
                };
            } else if (msg instanceof MsgStudentRoster) { // 学生名单列表
                final MsgStudentRoster roster = (MsgStudentRoster) msg;
                r = new Runnable() {
                    @Override
                    public void run() {
                        MsgStudentRoster.Student[] students = roster.students;
                        // A roster without a student array changes nothing and starts neither
                        // mirroring nor monitoring. Otherwise the entries are appended to the
                        // current list, and clearing the list is left to MsgClearStudentRoster or
                        // endClass.
                        if (students != null) {
                            for (MsgStudentRoster.Student s : students) {
                                Student stu = new Student(s.id, s.name);
                                stu.online = s.online;
                                if (s.photo != null) {
                                    stu.setPhoto(s.photo);
                                }
                                ControlBinder.this.students.add(stu);
                            }
                            Log.i(StudentService.class.getSimpleName(), "加载学生数据");
                            for (StudentSelectionListener l : listeners) {
                                l.onStudentsChanged(ControlBinder.this, ControlBinder.this.students);
                            }
                            // Once a roster has loaded, screen mirroring starts on the remote
                            // controller if one is connected, and then monitoring begins.
                            RemoteController c = AppState.getRemoteService();
                            if (c != null) {
                                c.startMirroring();
                            }
                            startMonitor();
                        }
                    }
                };
            } else if (msg instanceof MsgClearStudentRoster) { // 清空名单
                r = new Runnable() {
                    @Override
                    public void run() {
                        students.clear();
                        Log.i(StudentService.class.getSimpleName(), "清空学生数据");
                        for (StudentSelectionListener l : listeners) {
                            l.onStudentsChanged(ControlBinder.this, students);
                        }
                    }
                };
            } else if (msg instanceof MsgUpdateStudentInfo) { // 学生上线、下线、信息更新
                final MsgUpdateStudentInfo update = (MsgUpdateStudentInfo) msg;
                r = new Runnable() {
                    @Override
                    public void run() {
                        Student student = findStudent(update.id);
                        if (student != null) {
                            // Null name and photo fields mean no change. Only a change in online
                            // state fires online or offline; anything else fires onStudentUpdated.
                            if (update.name != null) {
                                student.setName(update.name);
                            }
                            if (update.photo != null) {
                                student.setPhoto(update.photo);
                            }
                            if (student.online != update.online) { // 上线、下线
                                student.online = update.online;
                                if (student.online) {
                                    Log.i(StudentService.class.getSimpleName(), update.name + "上线");
                                    for (StudentSelectionListener l : listeners) {
                                        l.onStudentOnline(ControlBinder.this, student);
                                    }
                                } else {
                                    Log.i(StudentService.class.getSimpleName(), update.name + "下线");
                                    for (StudentSelectionListener l : listeners) {
                                        l.onStudentOffline(ControlBinder.this, student);
                                    }
                                }
                            } else { // 信息更新
                                Log.i(StudentService.class.getSimpleName(), update.id + "更新信息");
                                for (StudentSelectionListener l : listeners) {
                                    l.onStudentUpdated(ControlBinder.this, student);
                                }
                            }
                        } else {
                            // An id not yet in the list is added and always reported through
                            // onStudentOnline.
                            student = new Student(update.id, update.name);
                            student.online = update.online;
                            if (update.photo != null) {
                                student.setPhoto(update.photo);
                            }
                            students.add(student);
                            Log.i(StudentService.class.getSimpleName(), update.name + "上线");
                            for (StudentSelectionListener l : listeners) {
                                l.onStudentOnline(ControlBinder.this, student);
                            }
                        }
                    }
                };
            } else if (msg instanceof MsgRemoveStudent) { // 删除学生
                final MsgRemoveStudent removal = (MsgRemoveStudent) msg;
                r = new Runnable() {
                    @Override
                    public void run() {
                        Student student = findStudent(removal.id);
                        // Unknown ids are ignored, and listeners hear of a removal only as a full
                        // list change.
                        if (student != null) {
                            students.remove(student);
                            Log.i(StudentService.class.getSimpleName(), "删除学生" + student.getName());
                            for (StudentSelectionListener l : listeners) {
                                l.onStudentsChanged(ControlBinder.this, students);
                            }
                        }
                    }
                };
            } else {
                super.onUnhandledMessage(sh, from, msg);
                return;
            }
            // Every recognized branch either returns early or sets r before reaching this post.
            sh.post(r);
        }

        private final BroadcastReceiver receiver;

        /**
         * The book feature is added before the button controller, and that order is kept when
         * features are registered, unregistered and added as interceptors.
         */
        ControlBinder(Context context) {
            super(context);
            classMonitor = new FloatingToolbar(context);
            listeners = new ArrayList<>(4);
            features = new ArrayList<>(8);
            bookFeature = new BookFeature();
            features.add(bookFeature);
            buttonController = new ButtonController(new ButtonController.ButtonCallback() {
                @Override
                public void refreshButtons() {
                    classMonitor.refreshButtons();
                }
            });
            features.add(buttonController); // 控制按钮活动
            // Each feature is added as an interceptor on this binder.
            for (Feature feature : features) {
                addInterceptor(feature);
            }
            // 注册广播接收器
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SHUTDOWN);
            filter.addAction("android.intent.action.REBOOT");
            filter.addAction("com.rentevio.ik.Share.files");
            // A file share opens the send dialog only during a class and is dropped otherwise.
            // Device shutdown or reboot makes the binder refuse further connects.
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.rentevio.ik.Share.files".equals(intent.getAction())) {
                        if (classStarted) {
                            Intent i = new Intent(context, FileSendDialog.class);
                            i.putExtra("urls", intent.getStringArrayExtra("urls"));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(i);
                        }
                    } else {
                        closed = true; // 设置为关闭状态，不再连接服务器
                        stopConnectTask();
                    }
                }
            };
            registerReceiver(receiver, filter);
            // The hub runs on the server the remote controller connects to: each time a server is
            // ready, the discovery task connects to it.
            AppState.setPrimaryListener(new AppState.ConnectionListener() {
                @Override
                public void onConnected(RemoteController controller) {
                    controller.addSessionListener(ControlBinder.this);
                }
            });
        }

        @Override
        public void onSessionStarted(RemoteController remote) {
            // Runs discovery at once on the calling thread. No connection is made if a class is
            // already running or the binder is closed.
            serverDiscoveryTask.run();
        }

        @Override
        public void onSessionStopped(RemoteController remote) {
        }

        @Override
        public void setConnectionCallback(ConnectionCallback listener) {
            this.listener = listener;
        }

        @Override
        public void addListener(StudentSelectionListener listener) {
            // A listener that is already added is ignored. A new one first receives the current
            // list and is then added.
            if (listeners.contains(listener)) {
                return;
            }
            listener.onStudentsChanged(this, students);
            listeners.add(listener);
        }

        @Override
        public void removeListener(StudentSelectionListener listener) {
            listeners.remove(listener);
        }

        @Override
        public synchronized void connectToHub(String serverAddress) {
            if (closed) {
                return;
            }
            if (connectTask == null || !connectTask.serverAddress.equals(serverAddress)) {
                if (connectTask != null) {
                    connectTask.stop();
                    connectTask = null;
                }
                // The hub is always reached on this fixed port at the server's address.
                connectTask = new ConnectTask(this, serverAddress, 39128);
                connectTask.start();
            }
        }

        @Override
        public void onConnected(String server) {
            Log.d(getClass().getSimpleName(), "onClientConnected()");
        }

        @Override
        public void onDisconnected(String server, int code) {
            Log.d(getClass().getSimpleName(), "onClientDisconnected()");
            if (code != 1) {
                courseSession = null;
                Log.i(getClass().getSimpleName(), "结束上课.");
            }
            restartDiscovery(code != 0);
        }

        @Override
        protected void onAttached() {
            super.onAttached();
        }

        @Override
        protected void onDetached() {
            super.onDetached();
            // Losing the attached client ends the class, which clears the roster, the session id,
            // the features and monitoring.
            endClass();
        }

        @Override
        public void onInitFailed() {
            // Retries after 3 seconds by the same path as a failed connect.
            restartDiscovery(true); // 稍后重试
        }

        @Override
        public void onConnectFailed(String server) {
            restartDiscovery(true); // 稍后重试
        }
    }
}
