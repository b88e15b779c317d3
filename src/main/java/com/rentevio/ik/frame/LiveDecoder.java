package com.rentevio.ik.frame;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.widget.Toast;

import com.rentevio.audio.VideoDecoder;
import com.rentevio.remote.R;
import com.rentevio.remote.AppState;
import com.rentevio.ik.msg.MsgLive;
import com.rentevio.ik.msg.MsgLiveClose;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.evtavia.MessageService;
import com.evtavia.ServiceHost;
import com.evtavia.core.message.Message2;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Feeds received H.264 frames into a VideoDecoder on its own thread. intercept() fills the queue
 * from the message side, and run() drains it into the decoder.
 */
public class LiveDecoder implements Runnable, MessageService.MessageInterceptor {

    private volatile long sessionId;
    private VideoDecoder decoder;
    private Surface surface;
    private int frameRate;
    private ServiceHost connection;
    private Thread thread;

    private final AtomicBoolean decoderStarted = new AtomicBoolean(false),
            keyFrameReceived = new AtomicBoolean(false),
            stopped = new AtomicBoolean(false);

    private final List<Frame> frameQueue = Collections.synchronizedList(new LinkedList<Frame>());

    public LiveDecoder(Surface surface) {
        this.surface = surface;
        connection = AppState.getLegacyConnection();
    }

    /**
     * Setting stopped also ends the run() loop. The toast is posted to the main looper because
     * intercept() and run() are not on the UI thread.
     */
    private void showDecoderError() {
        if (!stopped.get()) {
            stopped.set(true);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(
                            AppState.getApplication(),
                            R.string.rentevio__decoder_error,
                            Toast.LENGTH_SHORT)
                            .show();
                }
            });
        }
    }

    /**
     * Ignored when already running or when there is no legacy connection.
     */
    public synchronized void startLive() {
        if (thread == null && connection != null) {
            sessionId = SystemClock.uptimeMillis();

            // The interceptor is registered before the request goes out, so the MsgLiveOpen reply
            // cannot arrive unseen.
            connection.addInterceptor(this);

            MsgLive msgLive = new MsgLive();
            msgLive.sessionId = sessionId;
            msgLive.action = 1;
            connection.send(null, msgLive);

            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Returns true for the three live message types, which consumes them, and false for anything
     * else. Only the first MsgLiveOpen before a stop creates a decoder.
     */
    @Override
    public boolean intercept(ServiceHost server, String channel, Message2 msg) {
        boolean result = false;
        if (msg instanceof MsgLiveOpen) {
            result = true;
            MsgLiveOpen open = (MsgLiveOpen) msg;
            if (!stopped.get() && !decoderStarted.get()) {
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, open.width, open.height);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, open.frameRate);
                format.setInteger(MediaFormat.KEY_BIT_RATE, open.bitrate);
                // Above 10 fps the input size grows with the picture. For 1920x1080 that is
                // max(1048576, 2073600) = 2073600 bytes; at 10 fps or less it stays at 1 MiB.
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, open.frameRate > 10 ? Math.max(1024 * 1024, open.width * open.height) : 1024 * 1024);
                frameRate = open.frameRate;

                try {
                    decoder = new VideoDecoder(format, surface);
                    decoder.start();
                    decoderStarted.set(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    showDecoderError();
                }
            }
        } else if (msg instanceof MsgLiveData) {
            result = true;
            MsgLiveData data = (MsgLiveData) msg;
            if (!stopped.get() && decoderStarted.get() && data.dataLength > 0) {
                // The frame holds the message's own array from offset 0. Its presentation time is
                // a placeholder that run() overwrites.
                Frame frame = new Frame();
                frame.data = data.data;
                frame.offset = 0;
                frame.size = data.dataLength;
                frame.presentationTimeUs = -1;
                if (keyFrameReceived.get()) {
                    frameQueue.add(frame);
                } else if (data.keyFrame) {   //收到关键帧才能开始解码
                    frameQueue.add(frame);
                    keyFrameReceived.set(true);
                }
            }
        } else if (msg instanceof MsgLiveClose) {
            result = true;
        }
        return result;
    }

    /**
     * stopped is set first so run() leaves its loop. join() then waits until the decoder has been
     * released on that thread.
     */
    public synchronized void stopLive() {
        if (thread != null) {
            stopped.set(true);

            if (connection != null) {
                connection.removeInterceptor(this);

                MsgLive msgLive = new MsgLive();
                msgLive.sessionId = sessionId;
                msgLive.action = 0;
                connection.send(null, msgLive);
            }
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
    }

    @Override
    public void run() {
        long presentationTime = 0;
        while (!stopped.get()) {
            if (decoderStarted.get()) {
                if (frameQueue.size() > 0) {
                    Frame frame = frameQueue.remove(0);
                    // Timestamps come from the arrival count, not from the sender. At 25 fps,
                    // frame 3 gets 1000000 * 3 / 25 = 120000 µs.
                    frame.presentationTimeUs = 1000000L * presentationTime / Math.round(frameRate);
                    presentationTime++;

                    try {
                        // The same frame is offered again until the decoder accepts it. Output is
                        // drained on every pass, including retries.
                        while (!frame.done) {
                            // a result of 0 means the frame has to be queued again
                            switch (decoder.queueInput(
                                    frame.data,
                                    frame.offset,
                                    frame.size,
                                    frame.presentationTimeUs)) {
                                case 0:
                                    break;
                                default:
                                    frame.done = true;
                                    break;
                            }

                            //尝试输出
                            int outputIndex = decoder.dequeueOutput();
                            if (outputIndex >= 0) {
                                decoder.releaseOutput(outputIndex);
                            }
                        }

                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        showDecoderError();
                    }
                } else {
                    try {
                        int outputIndex = decoder.dequeueOutput();
                        if (outputIndex >= 0) {
                            decoder.releaseOutput(outputIndex);
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        showDecoderError();
                    }
                }
            } else {
                // The thread polls every 100 ms until a MsgLiveOpen has started the decoder.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // The decoder is released on the decoding thread, after the loop can no longer touch it.
        if (decoder != null) {
            try {
                decoder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            decoder = null;
        }
    }

    private static class Frame {
        byte[] data;
        int offset, size;
        long presentationTimeUs;
        /**
         * Set once queueInput returns anything other than 0.
         */
        boolean done;
    }
}
