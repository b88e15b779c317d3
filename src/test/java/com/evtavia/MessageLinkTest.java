package com.evtavia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evtavia.core.message.Message2;
import com.rentevio.Loopback;
import com.rentevio.ik.msg.MsgKeyEvent;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgServerInfo;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import classroom.ClassroomServer;

@RunWith(RobolectricTestRunner.class)
public class MessageLinkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ClassroomServer server;
    private TcpClient client;

    @After
    public void tearDown() {
        if (client != null) client.disconnect();
        if (server != null) server.stop();
    }

    @Test
    public void messageKeepsItsClassFieldsAndBinaryPartThroughBytes() {
        byte[] frame = {0, 0, 0, 1, 0x65, 7};
        MsgLiveData sent = new MsgLiveData(frame, true);
        byte[] bytes = sent.toBytes();
        byte[] padded = new byte[bytes.length + 3];
        System.arraycopy(bytes, 0, padded, 2, bytes.length);

        MsgLiveData read = (MsgLiveData) Message2.fromBytes(padded, 2, bytes.length);
        assertTrue(read.keyFrame);
        assertEquals(1, read.flag);
        assertArrayEquals(frame, Arrays.copyOfRange(read.data, read.dataOffset, read.dataOffset + read.dataLength));
        padded[padded.length - 2] = 9;
        assertEquals("the binary part is a copy", 7, read.data[read.dataLength - 1]);
    }

    @Test
    public void undecodableBytesGiveNull() {
        byte[] bytes = new MsgKeyEvent(4).toBytes();
        assertNull(Message2.fromBytes(bytes, 0, 3));
        assertNull(Message2.fromBytes(bytes, 0, bytes.length - 1));
        byte[] notAMessage = new String(bytes, 4, bytes.length - 4).replace(MsgKeyEvent.class.getName(), "java.lang.String").getBytes();
        byte[] body = ByteBuffer.allocate(4 + notAMessage.length).order(ByteOrder.LITTLE_ENDIAN).putInt(notAMessage.length).put(notAMessage).array();
        assertNull(Message2.fromBytes(body, 0, body.length));
    }

    @Test
    public void tcpClientAndMessageServiceExchangeMessagesWithTheServer() throws Exception {
        server = new ClassroomServer("127.0.0.2", folder.getRoot());
        server.start();
        MessageService.MessengerBinder binder = (MessageService.MessengerBinder) Robolectric.buildService(MessageService.class).create().get().onBind(null);
        final BlockingQueue<Message2> intercepted = new LinkedBlockingQueue<>();
        binder.addInterceptor((host, remoteAddress, message) -> intercepted.add(message));
        client = new TcpClient("127.0.0.2", ClassroomServer.CONTROL_PORT);
        binder.attach(client);
        client.connect();

        MsgServerInfo greeting = (MsgServerInfo) intercepted.poll(5, TimeUnit.SECONDS);
        assertEquals("Classroom", greeting.name);
        binder.send(null, new MsgKeyEvent(MsgKeyEvent.KEYCODE_BACK));
        assertEquals(MsgKeyEvent.KEYCODE_BACK, ((MsgKeyEvent) server.received.poll(5, TimeUnit.SECONDS)).keyCode);

        client.disconnect();
        client.connect();
        assertTrue("connecting again links again", intercepted.poll(5, TimeUnit.SECONDS) instanceof MsgServerInfo);
    }

    @Test
    public void framesWrittenFromTwoThreadsArriveWhole() throws Exception {
        server = new ClassroomServer("127.0.0.2", folder.getRoot());
        server.start();
        client = new TcpClient("127.0.0.2", ClassroomServer.CONTROL_PORT);
        client.connect();
        assertTrue(Loopback.waitFor(client::isConnected, 5000));
        final byte[] frame = new MsgLiveData(new byte[64 * 1024], true).toBytes();
        final Runnable writes = () -> {
            for (int i = 0; i < 50; i++) client.write(frame, 0, frame.length, null);
        };
        new Thread(writes).start();
        new Thread(writes).start();
        for (int i = 0; i < 100; i++) {
            assertTrue(server.received.poll(5, TimeUnit.SECONDS) instanceof MsgLiveData);
        }
    }

    @Test
    public void anInterceptorAddedWhileAMessageIsHandedOutLosesNoMessage() {
        final MessageService.MessengerBinder binder = (MessageService.MessengerBinder) Robolectric.buildService(MessageService.class).create().get().onBind(null);
        final BlockingQueue<Message2> intercepted = new LinkedBlockingQueue<>();
        binder.addInterceptor((host, remoteAddress, message) -> {
            binder.addInterceptor((h, a, m) -> false);
            return false;
        });
        binder.addInterceptor((host, remoteAddress, message) -> intercepted.add(message));
        final byte[] bytes = new MsgKeyEvent(4).toBytes();
        binder.onData("127.0.0.2", bytes, 0, bytes.length);
        assertEquals(1, intercepted.size());
    }
}
