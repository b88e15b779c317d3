package com.rentevio.ik.frame;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.rentevio.common.util.IpUtils;
import com.rentevio.remote.AppState;
import com.rentevio.ik.msg.MsgServerInfo;
import com.evtavia.ServiceHost;
import com.evtavia.core.message.Message2;
import com.galtator.Pinger;
import com.galtator.model.PingResult;
import com.galtator.model.PingStats;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Probes every host of the local /24 (or narrower) subnet over TCP on one thread. Subclasses
 * replace how hosts are chosen or probed.
 */
public class ServerScanner extends Thread {

    private AtomicBoolean running = new AtomicBoolean(false);
    private ScanListener listener;
    private int port;

    public ServerScanner(int port) {
        this.port = port;
    }

    /**
     * 探测服务是否在线
     */
    public static ServerInfo probeServer(String address, int port) {
        ServerInfo serverInfo = null;
        try {
            ProbeTask task = new ProbeTask(address, port, null);
            serverInfo = task.probe();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return serverInfo;
    }

    /**
     * Ping服务地址
     */
    public static void pingServer(String address) {
        // The results are only logged; stats and errors are dropped.
        Pinger.create(address).setTimeout(3000).setCount(3).startPing(new Pinger.PingListener() {
            public void onPingResult(PingResult pingResult) {
                Log.v("ping", pingResult != null ? pingResult.toString() : "null");
            }

            public void onStats(PingStats stats) {

            }

            public void onError(Exception e) {

            }
        });
    }

    /**
     * 获取子网掩码位数
     */
    private int getPrefixLength(String localIp) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                List<InterfaceAddress> ias = networkInterface.getInterfaceAddresses();
                for (InterfaceAddress ia : ias) {
                    InetAddress inetAddress = ia.getAddress();
                    if (inetAddress != null) {
                        String hostAddr = inetAddress.getHostAddress();
                        if (!hostAddr.contains(":")) {   //只处理ip4地址
                            if (localIp != null && localIp.equals(hostAddr)) {
                                return ia.getNetworkPrefixLength();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 枚举局域网内所有主机的IP地址
     */
    private ArrayList<String> enumerateHosts(String localIp, int prefixLength) {
        ArrayList<String> addresses = new ArrayList<>();
        int localIpValue = IpUtils.ipToInt(localIp);
        int localIpSubnet = localIpValue & ~(0xffffffff << prefixLength);
        int subnetCount = (int) Math.pow(2, 32 - prefixLength);

        for (int i = 0; i < subnetCount; ) {
            for (; i < subnetCount; i++) {
                int iw = i & 0xff;
                if (iw != 0 && iw != 255) {
                    int address = (i << prefixLength) | localIpSubnet;
                    if (address != localIpValue) {
                        addresses.add(IpUtils.intToIp(address));
                    }
                }
            }
        }
        return addresses;
    }

    int getPort() {
        return port;
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    /**
     * Probes run in batches of 256 and invokeAll blocks until a batch ends. running is checked
     * only between batches, so a stop waits for the batch in flight.
     */
    protected void scanHosts(List<String> hosts, String localIp, int port, ScanListener listener) {
        ExecutorService service = null;
        try {
            long begin = SystemClock.uptimeMillis();

            service = Executors.newCachedThreadPool();

            ArrayList<ProbeTask> tasks = new ArrayList<>(256);
            for (int i = 0, count = hosts.size(); i < count; ) {
                ProbeTask task = new ProbeTask(hosts.get(i), port, listener);
                tasks.add(task);

                ++i;
                if (i == count || (i & 0xff) == 0) {
                    if (!running.get()) {
                        break;
                    }
                    service.invokeAll(new ArrayList<>(tasks));
                    tasks.clear();
                    System.gc();
                }
            }
            hosts.clear();
            tasks.clear();

            long end = SystemClock.uptimeMillis();
            Log.d(getClass().getSimpleName(), String.format("扫描完成,耗时%d秒!", (int) ((end - begin) / 1000)));
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "扫描服务出错!");
            e.printStackTrace();
        } finally {
            if (service != null) {
                service.shutdown();
            }
        }
    }

    public void stop(boolean wait) {
        if (running.getAndSet(false)) {
            if (wait) {
                try {
                    join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    ScanListener getListener() {
        return listener;
    }

    boolean isRunning() {
        return running.get();
    }

    @Override
    public void run() {
        ServiceHost service = AppState.getLegacyConnection();
        if (service == null) return;

        String localIp = service.getHost();
        if (TextUtils.isEmpty(localIp)) {
            return;
        }

        int prefixLength = getPrefixLength(localIp);
        // 0 means the local address was not found on any interface.
        if (prefixLength <= 0) {    //异常
            return;
        }

        Log.d(getClass().getSimpleName(), "扫描局域网, network prefix length : " + prefixLength);

        // A wider network such as /16 is narrowed to /24, which limits the scan to at most 256
        // addresses.
        prefixLength = Math.max(24, prefixLength);

        ArrayList<String> hosts = enumerateHosts(localIp, prefixLength);

        if (running.get()) {
            if (hosts.size() > 0) {
                scanHosts(hosts, localIp, port, listener);
            }
        }
    }

    @Override
    public void start() {
        running.set(true);
        super.start();
    }

    private static final class ProbeTask implements Callable<ServerInfo> {

        private ScanListener listener;
        private ServerInfo server;

        public ProbeTask(String address, int port, ScanListener listener) {
            server = new ServerInfo(address, port);
            this.listener = listener;
        }

        /**
         * Stops when the buffer is full, at end of stream, or once the time limit has passed. A
         * blocked read itself is bounded only by the socket timeout.
         */
        private int readFully(InputStream is, byte[] b, long timeoutMilliseconds) throws IOException {
            long startMs = SystemClock.uptimeMillis();
            int numRead = 0;
            int read = 0;
            while (true) {
                read = is.read(b, numRead, b.length - numRead);
                if (read == -1) {
                    break;
                } else {
                    numRead += read;
                }

                if (numRead >= b.length || (SystemClock.uptimeMillis() - startMs) >= timeoutMilliseconds) {
                    break;
                }
            }
            return numRead;
        }

        /**
         * The server speaks first: a 4-byte length in native byte order, accepted from 1 to 1023,
         * then a MsgServerInfo. Any failure triggers a ping and returns null.
         */
        public ServerInfo probe() throws IOException {
            ServerInfo result = null;
            Socket socket = null;
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(server.address, server.port), 3000);
                socket.setSoTimeout(3000);

                ByteBuffer buffer = ByteBuffer.allocate(4);
                buffer.order(ByteOrder.nativeOrder());

                int numRead = readFully(socket.getInputStream(), buffer.array(), 3000);

                boolean read = numRead == buffer.capacity();
                if (read) {
                    int dataLength = buffer.getInt();

                    read = dataLength > 0 && dataLength < 1024;
                    if (read) {
                        byte[] msgBytes = new byte[dataLength];
                        numRead = readFully(socket.getInputStream(), msgBytes, 3000);

                        read = numRead == dataLength;
                        if (read) {
                            MsgServerInfo info = (MsgServerInfo) Message2.fromBytes(
                                    msgBytes,
                                    0,
                                    dataLength);
                            Log.d("ServerInfo", info.toString());
                            server.setName(info.name);
                            server.setPlatform(info.platform);

                            //notify listener
                            if (listener != null && info.useable) {
                                listener.onServerFound(server);
                            }

                            result = info.useable ? server : null;
                        }
                    }
                }
            } catch (Exception e) {
                //探测失败, 尝试ping
                pingServer(server.address);
            } finally {
                if (socket != null) {
                    socket.close();
                }
                // Clearing the listener means a task notifies at most once.
                listener = null;
            }
            return result;
        }

        @Override
        public ServerInfo call() throws IOException {
            return probe();
        }
    }

    public interface ScanListener {
        void onServerFound(ServerInfo server);
    }

    /**
     * Equal when address and port match. compareTo orders by timestamp with the newest first.
     */
    public static final class ServerInfo implements Parcelable, Comparable {
        public String name;
        public String platform;
        public String address;
        public int port;
        public long timestamp;

        public ServerInfo(String address, int port) {
            this("unknown", "pc", address, port);
        }

        public ServerInfo(String name, String platform, String address, int port) {
            this.name = name;
            this.platform = platform;
            this.address = address;
            this.port = port;
        }

        public int compareByTimestamp(ServerInfo o) {
            if (this.timestamp > o.timestamp) {
                return -1;
            } else if (this.timestamp < o.timestamp) {
                return 1;
            } else {
                return 0;
            }
        }

        public String getName() {
            return name != null ? name : "unknown";
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }

        @Override
        public int compareTo(Object object) {
            return compareByTimestamp((ServerInfo) object);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ServerInfo) {
                ServerInfo server = (ServerInfo) o;
                if (this.address.equals(server.address) && this.port == server.port) {
                    return true;
                }
            }
            return super.equals(o);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(platform);
            dest.writeString(address);
            dest.writeInt(port);
            dest.writeLong(timestamp);
        }

        /**
         * Fields must be read in the same order that writeToParcel writes them.
         */
        public ServerInfo(Parcel src) {
            name = src.readString();
            platform = src.readString();
            address = src.readString();
            port = src.readInt();
            timestamp = src.readLong();
        }

        public static final Parcelable.Creator<ServerInfo> CREATOR = new Parcelable.Creator<ServerInfo>() {
            @Override
            public ServerInfo createFromParcel(Parcel source) {
                return new ServerInfo(source);
            }

            @Override
            public ServerInfo[] newArray(int size) {
                return new ServerInfo[size];
            }
        };
    }

}
