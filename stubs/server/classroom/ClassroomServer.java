package classroom;

import com.evtavia.core.message.Message2;
import com.rentevio.common.util.FileHelper;
import com.rentevio.ik.msg.MsgFile;
import com.rentevio.ik.msg.MsgLive;
import com.rentevio.ik.msg.MsgLiveClose;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.ik.msg.MsgMultiImage;
import com.rentevio.ik.msg.MsgOpenURL;
import com.rentevio.ik.msg.MsgServerInfo;
import com.rentevio.smartclass.msg.MsgHDHeartbeat;
import com.rentevio.smartclass.msg.MsgHDQAAnswer;
import com.rentevio.smartclass.msg.MsgHDQAStart;
import com.rentevio.smartclass.msg.MsgHDQAStop;
import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import com.rentevio.smartclass.msg.MsgHDSessionInfo;
import com.rentevio.smartclass.msg.MsgRemoveStudent;
import com.rentevio.smartclass.msg.MsgStudentRoster;
import com.rentevio.smartclass.msg.MsgSwitchButton;
import com.rentevio.smartclass.msg.MsgSwitchButtonState;
import com.rentevio.smartclass.msg.MsgUpdateStudentInfo;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the classroom server, the box behind the big screen, which is not rebuilt here. On
 * its host it answers the discovery broadcast (UDP 37372), greets each control link with its
 * MsgServerInfo (TCP 37373), runs the classroom hub (TCP 39128: session info after the teacher
 * registers, then the roster; the class tools' switches), opens and closes the screen's stream
 * when asked (without a picture), fetches over HTTP the loopback URLs it is asked to open
 * (MsgOpenURL, MsgMultiImage), takes files sent as MsgFile into its folder, sends zero-length
 * heartbeats (and the hub's MsgHDHeartbeat to the teacher), prints every message it receives and
 * serves FTP (2121) over a folder. It fetches a class test's picture and plays students' answers
 * to the running test.
 * <p>
 * Run: {@code ClassroomServer <ftp folder> [host]}, students as "id,name[,offline]" lines on its
 * input (a line for a listed id updates that student, "-id" removes it); "answer A,C" answers the
 * running class test with those keys. The host defaults to
 * 127.0.0.2, as the app's own address in tests and runs is 127.0.0.1 and discovery skips it.
 */
public class ClassroomServer {
    public static final int DISCOVERY_PORT = 37372, CONTROL_PORT = 37373, HUB_PORT = 39128, FTP_PORT = 2121;

    /** Every message received, in order. */
    public final BlockingQueue<Message2> received = new LinkedBlockingQueue<>();
    /** What each URL it was asked to open gave, by URL. */
    public final Map<String, byte[]> fetched = new ConcurrentHashMap<>();
    private final String host;
    private final File folder;
    private final List<MsgStudentRoster.Student> students = new CopyOnWriteArrayList<>();
    private final MsgSwitchButtonState switches = new MsgSwitchButtonState();
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private final List<Closeable> sockets = new CopyOnWriteArrayList<>();
    private final List<Thread> threads = new CopyOnWriteArrayList<>();
    private FtpServer ftpServer;
    private volatile boolean running;
    /** The running class test, 0 when none runs. */
    private volatile long testId;

    public ClassroomServer(String host, File folder) {
        this.host = host;
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        final ClassroomServer server = new ClassroomServer(args.length > 1 ? args[1] : "127.0.0.2", new File(args.length > 0 ? args[0] : "."));
        server.start();
        System.out.println("Classroom server stand-in on " + server.host + ", FTP folder " + server.folder.getAbsolutePath());
        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            if (line.startsWith("answer ")) server.answer(line.substring(7).trim());
            else if (line.startsWith("-")) server.removeStudent(line.substring(1).trim());
            else if (!line.trim().isEmpty()) server.addStudent(line);
        }
        Thread.currentThread().join(); // serves until it is stopped
    }

    public void start() throws Exception {
        running = true;
        final InetAddress address = InetAddress.getByName(host);
        final DatagramSocket discovery = new DatagramSocket(DISCOVERY_PORT, address);
        final ServerSocket control = new ServerSocket(CONTROL_PORT, 50, address);
        final ServerSocket hub = new ServerSocket(HUB_PORT, 50, address);
        Collections.addAll(sockets, discovery, control, hub);
        background(() -> answerDiscovery(discovery));
        background(() -> accept(control, false));
        background(() -> accept(hub, true));
        background(this::sendHeartbeats);
        startFtp();
    }

    public void stop() {
        running = false;
        for (Closeable socket : sockets) close(socket);
        for (Link link : links) close(link.socket);
        if (ftpServer != null) ftpServer.stop();
        // A socket closed while a thread waits on it is released when that thread wakes: waiting
        // for the threads frees the ports for a server started next.
        for (Thread thread : threads) {
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * A line "id,name[,offline]" joins the roster, or updates the student listed under that id;
     * connected teachers get it at once.
     */
    public void addStudent(String line) {
        final String[] parts = line.split(",");
        final MsgStudentRoster.Student student = new MsgStudentRoster.Student();
        student.id = parts[0].trim();
        student.name = parts.length > 1 ? parts[1].trim() : student.id;
        student.online = parts.length < 3 || !parts[2].trim().equals("offline");
        for (MsgStudentRoster.Student listed : students) {
            if (!listed.id.equals(student.id)) continue;
            listed.name = student.name;
            listed.online = student.online;
            final MsgUpdateStudentInfo update = new MsgUpdateStudentInfo();
            update.id = listed.id;
            update.name = listed.name;
            update.photo = listed.photo;
            update.online = listed.online;
            sendToTeachers(update);
            return;
        }
        students.add(student);
        final MsgStudentRoster roster = new MsgStudentRoster();
        roster.students = new MsgStudentRoster.Student[]{student};
        sendToTeachers(roster);
    }

    /**
     * Drops the student from the roster; connected teachers are told at once.
     */
    public void removeStudent(String id) {
        for (MsgStudentRoster.Student listed : students) {
            if (!listed.id.equals(id)) continue;
            students.remove(listed);
            final MsgRemoveStudent remove = new MsgRemoveStudent();
            remove.id = id;
            sendToTeachers(remove);
        }
    }

    /**
     * A student's answer to the running class test, keys separated by commas.
     */
    public void answer(String keys) {
        if (testId == 0) {
            System.out.println("no class test runs");
            return;
        }
        final MsgHDQAAnswer answer = new MsgHDQAAnswer();
        answer.id = testId;
        answer.keyCodes = keys.split(",");
        sendToTeachers(answer);
    }

    /**
     * Switches a class tool on or off as the teacher asks, then tells the teachers the state of
     * them all.
     */
    private synchronized void onSwitch(MsgSwitchButton request) {
        final boolean on = request.action == MsgSwitchButton.ACTION_REQ_OPEN;
        switch (request.taskId) {
            case MsgSwitchButton.TASK_TEST: switches.taskTestActivated = on; break;
            case MsgSwitchButton.TASK_RACE: switches.taskRaceActivated = on; break;
            case MsgSwitchButton.TASK_RANDOM: switches.taskRandomActivated = on; break;
            case MsgSwitchButton.TASK_DESKTOP_LIVE: switches.taskDesktopLiveActivated = on; break;
            case MsgSwitchButton.TASK_LOCK_ALL: switches.taskLockAllActivated = on; break;
        }
        sendToTeachers(switches);
    }

    private void sendToTeachers(Message2 message) {
        for (Link link : links) {
            if (link.hub && link.registered) link.send(message);
        }
    }

    public String getFtpUrl() {
        return "ftp://anonymous:anonymous@" + host + ":" + FTP_PORT;
    }

    /** Sends a message to every open link. */
    public void sendToAll(Message2 message) {
        for (Link link : links) link.send(message);
    }

    MsgServerInfo serverInfo() {
        final MsgServerInfo info = new MsgServerInfo();
        info.name = "Classroom";
        info.useable = true;
        info.serverId = 1;
        info.maxClients = 8;
        info.versionName = "1.0";
        info.versionCode = 1;
        info.platform = MsgServerInfo.PLATFORM_PC;
        info.screenWidth = 1920;
        info.screenHeight = 1080;
        info.ftpUrl = getFtpUrl();
        return info;
    }

    private void answerDiscovery(DatagramSocket socket) {
        final byte[] buffer = new byte[64];
        while (running) {
            final DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(request);
                if (!new String(buffer, 0, request.getLength()).equals("hello")) continue;
                final byte[] frame = frame(serverInfo().toBytes());
                socket.send(new DatagramPacket(frame, frame.length, request.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void accept(ServerSocket server, boolean hub) {
        while (running) {
            try {
                final Link link = new Link(server.accept(), hub);
                links.add(link);
                background(link::read);
            } catch (IOException e) {
                return;
            }
        }
    }

    private void sendHeartbeats() {
        while (running) {
            for (Link link : links) link.write(new byte[4]);
            // The hub's own heartbeat keeps the teacher's class tools in view.
            sendToTeachers(new MsgHDHeartbeat());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void startFtp() throws Exception {
        folder.mkdirs();
        final FtpServerFactory factory = new FtpServerFactory();
        final ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(host);
        listener.setPort(FTP_PORT);
        factory.addListener("default", listener.createListener());
        final BaseUser user = new BaseUser();
        user.setName("anonymous");
        user.setHomeDirectory(folder.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        ftpServer = factory.createServer();
        ftpServer.start();
    }

    static byte[] frame(byte[] body) {
        return ByteBuffer.allocate(4 + body.length).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length).put(body).array();
    }

    private void background(Runnable runnable) {
        final Thread thread = new Thread(runnable);
        threads.add(thread);
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * One TCP connection, framed as the app's TcpClient frames: a 4-byte little-endian length,
     * zero for a heartbeat, then a Message2 body.
     */
    final class Link {
        final Socket socket;
        final boolean hub;
        final Map<Long, OutputStream> files = new ConcurrentHashMap<>();
        volatile boolean registered;

        Link(Socket socket, boolean hub) {
            this.socket = socket;
            this.hub = hub;
            if (!hub) send(serverInfo());
        }

        void read() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (running) {
                    final int length = Integer.reverseBytes(in.readInt());
                    if (length == 0) continue;
                    final byte[] body = new byte[length];
                    in.readFully(body);
                    final Message2 message = Message2.fromBytes(body, 0, length);
                    System.out.println((hub ? "hub " : "control ") + socket.getRemoteSocketAddress() + ": " + message);
                    if (message == null) continue;
                    received.add(message);
                    if (hub && message instanceof MsgHDRegisterInfo) onRegister();
                    if (hub && message instanceof MsgSwitchButton) onSwitch((MsgSwitchButton) message);
                    if (message instanceof MsgLive) onLive((MsgLive) message);
                    if (message instanceof MsgOpenURL) fetch(((MsgOpenURL) message).url);
                    if (message instanceof MsgMultiImage) for (String url : ((MsgMultiImage) message).urls) fetch(url);
                    if (message instanceof MsgFile) onFile((MsgFile) message);
                    if (message instanceof MsgHDQAStart) {
                        testId = ((MsgHDQAStart) message).id;
                        fetch(((MsgHDQAStart) message).imageUrl);
                    }
                    if (message instanceof MsgHDQAStop) testId = 0;
                }
            } catch (IOException ignored) {
            } finally {
                links.remove(this);
                close(socket);
            }
        }

        private void onRegister() {
            final MsgHDSessionInfo session = new MsgHDSessionInfo();
            session.sessionId = System.currentTimeMillis();
            session.teacherId = "teacher";
            session.teacherName = "Teacher";
            session.classId = "class-1";
            session.className = "Class 1";
            session.ftpUrl = getFtpUrl();
            send(session);
            final MsgStudentRoster roster = new MsgStudentRoster();
            roster.students = students.toArray(new MsgStudentRoster.Student[0]);
            send(roster);
            registered = true;
        }

        /**
         * Opens or closes the screen's stream; this stand-in has no picture to send in it.
         */
        private void onLive(MsgLive live) {
            if (live.action == 1) {
                final MsgLiveOpen open = new MsgLiveOpen();
                open.width = serverInfo().screenWidth;
                open.height = serverInfo().screenHeight;
                open.frameRate = 25;
                open.bitrate = 4000000;
                send(open);
            } else {
                send(new MsgLiveClose());
            }
        }

        /**
         * Fetches an http URL on a loopback host, as the screen would show it.
         */
        private void fetch(String url) {
            background(() -> {
                try {
                    final URL target = new URL(url);
                    if (!target.getProtocol().equals("http") || !InetAddress.getByName(target.getHost()).isLoopbackAddress()) return;
                    try (InputStream in = target.openStream()) {
                        fetched.put(url, in.readAllBytes());
                    }
                } catch (IOException e) {
                    System.out.println("fetch " + url + ": " + e);
                }
            });
        }

        /**
         * A file it lacks (by name and MD5) is asked for with -1; create, data and verify write it
         * into the folder.
         */
        private void onFile(MsgFile file) throws IOException {
            switch (file.action) {
                case MsgFile.ACTION_FILE_CHECK_AND_OPEN:
                    if (!file.md5.equals(FileHelper.digest(new File(folder, file.fileName)))) {
                        final MsgFile reply = new MsgFile(file.fileId, MsgFile.ACTION_FILE_NOT_FOUND);
                        reply.filePath = file.filePath;
                        send(reply);
                    }
                    break;
                case MsgFile.ACTION_FILE_CREATE:
                    files.put(file.fileId, new FileOutputStream(new File(folder, file.fileName)));
                    break;
                case MsgFile.ACTION_FILE_DATA:
                    files.get(file.fileId).write(file.data, file.dataOffset, file.dataLength);
                    break;
                case MsgFile.ACTION_FILE_VERIFY:
                    files.remove(file.fileId).close();
                    break;
            }
        }

        void send(Message2 message) {
            write(frame(message.toBytes()));
        }

        synchronized void write(byte[] frame) {
            try {
                final OutputStream out = socket.getOutputStream();
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                close(socket);
            }
        }
    }
}
