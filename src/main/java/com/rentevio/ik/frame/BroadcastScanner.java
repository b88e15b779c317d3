package com.rentevio.ik.frame;

import android.util.Log;

import com.evtavia.IoUtils;
import com.rentevio.remote.AppState;
import com.rentevio.ik.msg.MsgServerInfo;
import com.evtavia.core.message.Message2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.List;

/**
 * 使用广播探测服务
 */
public class BroadcastScanner extends ServerScanner {

    public BroadcastScanner(int port) {
        super(port);
    }

    /**
     * 获取广播地址
     */
    private String getBroadcastAddress(String localIp) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                List<InterfaceAddress> ias = networkInterface.getInterfaceAddresses();
                for (InterfaceAddress ia : ias) {
                    InetAddress inetAddress = ia.getAddress();
                    if (inetAddress != null && !inetAddress.isLoopbackAddress()) {
                        String hostAddr = inetAddress.getHostAddress();
                        if (!hostAddr.contains(":")) {   //只处理ip4地址
                            if (localIp != null && localIp.equals(hostAddr)) {
                                return ia.getBroadcast().getHostAddress();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void scanHosts(List<String> hosts, String localIP, int port, ScanListener listener) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSendBufferSize(64 * 1024);
            socket.setReceiveBufferSize(64 * 1024);

            // The listener thread shares this socket. Closing the socket in finally is what ends
            // its receive loop.
            new ResponseListener(socket, port, listener).start();

            byte[] requests = "hello".getBytes();

            //广播
            String broadcastAddress = getBroadcastAddress(localIP);
            if (broadcastAddress != null) {
                Log.d("广播地址", broadcastAddress);
                socket.send(new DatagramPacket(
                        requests,
                        requests.length,
                        InetAddress.getByName(broadcastAddress),
                        AppState.DISCOVERY_PORT));
            } else {    //广播不行就挨个发
                for (String host : hosts) {
                    DatagramPacket packet = new DatagramPacket(
                            requests,
                            requests.length,
                            InetAddress.getByName(host),
                            AppState.DISCOVERY_PORT);
                    socket.send(packet);
                }
            }

            long timeoutMs = 8000;
            long endAt = System.currentTimeMillis() + timeoutMs;
            // Replies are collected for up to 8000 ms, or until stop() clears running.
            while (endAt - System.currentTimeMillis() > 0 && isRunning()) {
                Thread.sleep(50);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(socket);
        }
    }

    private static class ResponseListener extends Thread {

        private ScanListener listener;
        private DatagramSocket socket;
        private int port;

        ResponseListener(DatagramSocket socket, int port, ScanListener listener) {
            this.socket = socket;
            this.listener = listener;
            this.port = port;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[4 + 16384];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            ByteBuffer dataLengthBuffer = ByteBuffer.allocate(4);
            dataLengthBuffer.order(ByteOrder.nativeOrder());
            while (true) {
                // receive() shrinks the packet length to the last datagram, so the full buffer is
                // restored before each receive.
                packet.setData(buffer, 0, buffer.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    break;
                }

                // The first 4 bytes are a native-order length, accepted from 1 to 16384. The
                // message itself is parsed from the remaining received bytes.
                if (packet.getLength() > 4) {
                    dataLengthBuffer.clear();
                    dataLengthBuffer.put(packet.getData(), 0, 4);
                    dataLengthBuffer.rewind();

                    int dataLength = dataLengthBuffer.getInt();
                    if (dataLength > 0 && dataLength <= 16384) {
                        MsgServerInfo info = (MsgServerInfo) Message2.fromBytes(
                                packet.getData(),
                                4,
                                packet.getLength() - 4);
                        if (listener != null && info != null && info.useable) {
                            ServerInfo serverInfo = new ServerInfo(packet.getAddress().getHostAddress(), port);
                            serverInfo.setName(info.name);
                            serverInfo.setPlatform(info.platform);
                            listener.onServerFound(serverInfo);
                        }
                    } else {
                        Log.e(getClass().getSimpleName(), "消息长度异常，" + dataLength);
                    }
                }
            }
        }
    }
}
