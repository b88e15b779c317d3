package com.rentevio.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.IBinder;

import com.evtavia.core.message.Message2;
import com.rentevio.Loopback;
import com.rentevio.audio.AacEncoder;
import com.rentevio.audio.AudioEncoder;
import com.rentevio.audio.ScreenRecorder;
import com.rentevio.ik.msg.MsgAudioPlayData;
import com.rentevio.ik.msg.MsgAudioPlayStart;
import com.rentevio.ik.msg.MsgAudioPlayStop;
import com.rentevio.ik.msg.MsgLiveAudioData;
import com.rentevio.ik.msg.MsgLiveAudioOpen;
import com.rentevio.smartclass.msg.MsgMiracastConfig;
import com.rentevio.smartclass.msg.MsgMiracastData;
import com.rentevio.smartclass.teacher.SystemAudioReceiver;
import com.rentevio.system.SystemAudioListener;
import com.rentevio.system.SystemControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import classroom.ClassroomServer;

@RunWith(RobolectricTestRunner.class)
public class MirroringTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ClassroomServer server;
    private RemoteController controller;

    @Before
    public void setUp() throws Exception {
        server = Loopback.startServer(folder.getRoot());
        controller = (RemoteController) Loopback.bindableRemoteService();
        AppState.requestConnection(c -> { });
        controller.setServerName(Loopback.SERVER);
        assertTrue(Loopback.waitFor(() -> controller.isReady(), 5000));
    }

    @After
    public void tearDown() {
        controller.release();
        server.stop();
    }

    @Test
    public void screenFramesFromTheEncoderReachTheServerUntilTheCaptureEnds() throws Exception {
        // The device's H.264 encoder, under a name CodecHelper takes: it hands on what it is given.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.test.avc").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)).build()).build());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));

        controller.startMirroring();
        assertTrue("the launcher asks for the screen", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getBooleanExtra(RemoteControlService.EXTRA_REQUEST_PROJECTION, false));
        assertFalse(controller.isMirroring());

        controller.setProjection(Loopback.projection());
        controller.startMirroring();
        assertTrue(controller.isMirroring());

        // The screen's pictures reach the encoder through its input surface: here the test gives them.
        final MediaCodec encoder = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(ScreenRecorder.getInstance(), "stream"), "encoder"), "codec");
        picture(encoder, new byte[]{0, 0, 0, 1, 0x65, 7}, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        picture(encoder, new byte[]{0, 0, 0, 1, 0x41, 8}, 0);

        final MsgMiracastConfig config = next(MsgMiracastConfig.class);
        assertEquals(ScreenRecorder.getInstance().getWidth() & ~0xf, config.width);
        assertEquals(ScreenRecorder.getInstance().getHeight() & ~0xf, config.height);
        final MsgMiracastData key = next(MsgMiracastData.class);
        assertTrue(key.keyFrame);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, 7}, key.data);
        final MsgMiracastData delta = next(MsgMiracastData.class);
        assertFalse(delta.keyFrame);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x41, 8}, delta.data);

        Loopback.endCapture();
        assertTrue(Loopback.waitFor(() -> !controller.isMirroring(), 2000));
    }

    @Test
    public void aScreenFittedTo720pKeepsAnEvenSize() throws Exception {
        RuntimeEnvironment.setQualifiers("w1080dp-h1920dp-mdpi");
        ScreenRecorder.getInstance().setResolution(ScreenRecorder.Resolution.Standard_720P);
        controller.setProjection(Loopback.projection());
        controller.startMirroring();
        assertEquals(404, ScreenRecorder.getInstance().getWidth());
        assertEquals(720, ScreenRecorder.getInstance().getHeight());
        controller.stopMirroring();
    }

    /**
     * The encoder's output as AacEncoder's pipeline reports it: Robolectric's AudioRecord can't
     * record stereo 16-bit PCM (its minimum buffer holds half a frame), so the pipeline's
     * callbacks stand for it.
     */
    @Test
    public void microphoneAacComesOutAsAdtsFrames() throws Exception {
        controller.setProjection(Loopback.projection());
        controller.startMirroring();
        assertNull("with no AAC encoder here the pipeline failed to start, and is not kept as running", ReflectionHelpers.getField(AacEncoder.getInstance(), "pipeline"));

        AacEncoder.getInstance().onFormatChanged(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2));
        AacEncoder.getInstance().onEncoded(new byte[300], 50, 100, 0, 0);
        final MsgLiveAudioOpen open = next(MsgLiveAudioOpen.class);
        assertEquals(44100, open.sampleRate);
        assertEquals(2, open.channels);
        final MsgLiveAudioData frame = next(MsgLiveAudioData.class);
        assertEquals(107, frame.dataLength);
        assertEquals((byte) 0xFF, frame.data[0]);
        assertEquals(0xF0, frame.data[1] & 0xF6);
        assertEquals(107, ((frame.data[3] & 3) << 11) | ((frame.data[4] & 0xFF) << 3) | ((frame.data[5] & 0xFF) >> 5));
        controller.stopMirroring();
    }

    @Test
    public void theMicrophoneEncoderGivesOutWhatItStillHoldsWhenStopped() throws Exception {
        // An AAC encoder that, like a real one, gives each frame out one input later.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.test.aac").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)).build()).build());
        final ByteBuffer held = ByteBuffer.allocate(16);
        ShadowMediaCodec.addEncoder("OMX.test.aac", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
            held.flip();
            out.put(held);
            held.clear();
            held.put(in);
        }));
        final ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        final AtomicInteger consumed = new AtomicInteger();
        final AudioEncoder encoder = new AudioEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2, 128000, new AudioEncoder.Listener() {
            public void onFormatChanged(MediaFormat format) {
            }

            public void onBufferEncoded(ByteBuffer buffer, MediaCodec.BufferInfo info) {
                while (buffer.hasRemaining()) encoded.write(buffer.get());
            }

            public void onInputConsumed(byte[] data) {
                consumed.incrementAndGet();
            }
        });
        encoder.start();
        encoder.enqueue(new byte[]{1, 2, 3, 4});
        encoder.enqueue(new byte[]{5, 6, 7, 8});
        assertTrue(Loopback.waitFor(() -> consumed.get() == 2, 2000));
        encoder.stop();
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, encoded.toByteArray());
    }

    @Test
    public void systemAudioIsRelayedWithTheLengthTheListenerGives() throws Exception {
        final SystemAudioListener[] listener = new SystemAudioListener[1];
        final IBinder system = new SystemControl.Stub() {
            public IBinder asBinder() {
                return this;
            }

            public void startApp(String packageName) {
            }

            public void stopApp(String packageName) {
            }

            public void installApp(String apkPath) {
            }

            public void uninstallApp(String packageName) {
            }

            public void setEnabled(boolean enabled) {
            }

            public void pause() {
            }

            public void resume() {
            }

            public void reset() {
            }

            public void registerAudioListener(SystemAudioListener audioListener) {
                listener[0] = audioListener;
            }
        };
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            final BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            if (receiver instanceof SystemAudioReceiver) {
                ((SystemAudioReceiver) receiver).onServiceConnected(new ComponentName("com.rentevio.core.system", "com.rentevio.core.system.SystemControlService"), system);
            }
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent("com.rentevio.ik.SystemAudio.open"));
        assertTrue(Loopback.waitFor(() -> listener[0] != null, 2000));

        listener[0].onConfigChanged(48000, 2);
        listener[0].onAudioData(new byte[4096], 1000, 123456);
        listener[0].onStopped();
        assertEquals(48000, next(MsgAudioPlayStart.class).sampleRate);
        assertEquals(1000, next(MsgAudioPlayData.class).dataLength);
        next(MsgAudioPlayStop.class);
    }

    private static void picture(MediaCodec encoder, byte[] picture, int flags) {
        final int index = encoder.dequeueInputBuffer(1000000);
        encoder.getInputBuffer(index).put(picture);
        encoder.queueInputBuffer(index, 0, picture.length, 0, flags);
    }

    private <T extends Message2> T next(Class<T> type) throws Exception {
        return Loopback.next(server, type);
    }
}
