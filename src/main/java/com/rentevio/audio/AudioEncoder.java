/*
 * Encodes raw PCM byte arrays into compressed audio with a MediaCodec on a background thread of
 * its own. Callers put arrays in with enqueue(), and the thread copies them one by one into codec
 * input buffers, stamping each with a time derived from the frames queued so far. The same thread
 * drains finished output and passes the output format, each encoded buffer and each used-up input
 * array to the Listener. The calls go in a fixed order: construct, start(), enqueue() any number
 * of times, then stop(). stop() queues end of stream and drains the codec before releasing it.
 */
package com.rentevio.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioEncoder implements Runnable {

    private MediaCodec codec;
    /**
     * Synchronized because enqueue() adds from the caller's thread while run() removes from the
     * encoder thread. Arrays are held by reference, not copied.
     */
    private List<byte[]> pendingInput = Collections.synchronizedList(new LinkedList<byte[]>());
    /**
     * Starts true, and run() sets it false once the thread is live, which is what start() waits
     * for; stop() sets it true again to make run() queue end of stream and finish. Volatile so
     * each thread sees the other's write.
     */
    private volatile boolean eosRequested = true;
    private Listener listener;
    /**
     * Filled in start() and read only below Lollipop, where buffers are fetched by index from
     * these arrays.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private Thread thread;

    /**
     * The configured format; run() reads the sample rate and channel count from it and copies its
     * mime type and bit rate into any format it builds for the listener.
     */
    private MediaFormat format;

    /**
     * Create and prepare encoder
     *
     * @param mimeType       e.g. "audio/mp4a-latm"
     * @param sampleRate     the sampleRate of input PCM stream
     * @param channelCount   1 or 2
     * @param bitrate        e.g. 128000
     * @throws IOException
     */
    public AudioEncoder(String mimeType, int sampleRate, int channelCount, int bitrate,
                        Listener listener) throws IOException {
        this.listener = listener;

        // With no matching encoder the constructor returns early, leaving codec and format null.
        MediaCodecInfo codecInfo = CodecHelper.findEncoder(mimeType);
        if (codecInfo == null)
            return;
        Log.i(getClass().getSimpleName(), "Using codec : " + codecInfo.getName() + " supporting " + mimeType);
        CodecHelper.logProfileLevels(codecInfo, mimeType);

        format = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // 1024 * 16 gives a 16384-byte limit. An array larger than the input buffer the codec
        // hands out makes ByteBuffer.put throw in run(), and the catch there ends the thread.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, getFrameSize() * 16);
        Log.i(getClass().getSimpleName(), "frame size = " + getFrameSize());

        codec = MediaCodec.createByCodecName(codecInfo.getName());

        if (null == codec)
            throw new RuntimeException("init encoder error!");
        Log.d(getClass().getSimpleName(), "Configuring encoder with output format : " + format);
        // The codec is configured for encoding with no surface or crypto; start() must run before
        // any buffer can be fetched.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    /**
     * Fixed at 1024; it only sizes KEY_MAX_INPUT_SIZE and is logged. It does not take part in the
     * timestamp arithmetic.
     */
    public int getFrameSize() {
        return 1024;
    }

    /**
     * The array is not copied, so the caller should leave it untouched until onInputConsumed hands
     * it back.
     */
    public void enqueue(byte[] data) {
        pendingInput.add(data);
    }

    /**
     * All three callbacks are called on the encoder thread from run().
     */
    public interface Listener {

        void onFormatChanged(MediaFormat format);

        /**
         * The buffer's position and limit bound the valid bytes, and it goes back to the codec as
         * soon as this returns, so any data must be copied out inside the call.
         */
        void onBufferEncoded(ByteBuffer buffer, MediaCodec.BufferInfo info);

        /**
         * Receives the same array reference given to enqueue() once its bytes are in a codec input
         * buffer, so the caller can reuse it.
         */
        void onInputConsumed(byte[] data);
    }

    /**
     * Acts only when no thread is running. It drops anything enqueued beforehand and starts the
     * codec before reading the legacy buffer arrays. It then polls every 2 ms until run() has
     * cleared eosRequested, so it returns only once the encoder thread is actually looping.
     */
    public void start() {
        if (null == thread) {
            pendingInput.clear();
            codec.start();
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
            thread = new Thread(this);
            thread.start();

            // 等待编码线程启动
            while (eosRequested) {
                try {
                    Thread.sleep(2);
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Raises the end-of-stream flag and joins the thread, so the codec is drained before stop()
     * and release(). Afterwards codec and thread are both null.
     */
    public void stop() {
        if (null != thread) {
            eosRequested = true;
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
            thread = null;
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                codec.release();
                codec = null;
            }
        }
    }

    /**
     * Runs on the encoder thread. Each outer pass queues at most one input (a PCM array, or the
     * empty end-of-stream buffer) and then drains output. The loop ends after the pass that queues
     * end of stream, or on any exception.
     */
    @Override
    public void run() {

        // Clearing the flag here is what lets start() return.
        eosRequested = false;

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        boolean eosReceived = false;
        boolean formatSent = false;

        byte[] buffer = null;
        long framesQueued = 0;
        MediaFormat fmt = null;

        while (!eosReceived) {
            try {
                // Once the request is seen, this pass still runs in full, and the loop exits after
                // the pass that queues the end of stream.
                if (eosRequested) {
                    Log.i(getClass().getSimpleName(), "saw input EOS.");
                    eosReceived = true;
                }

                Listener callback = this.listener;
                // Takes one array at a time. A held array stays in buffer across passes until an
                // input buffer is free.
                if (null == buffer && pendingInput.size() > 0) {
                    buffer = pendingInput.remove(0);
                }
                if (null != buffer || eosReceived) {
                    // Waits up to 5 ms (5000 us) for a free input buffer.
                    int index = codec.dequeueInputBuffer(5000);
                    if (index >= 0) {
                        ByteBuffer buf;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            buf = inputBuffers[index];
                        } else {
                            buf = codec.getInputBuffer(index);
                        }

                        int size;
                        long presentationTimeUs;
                        // On the end-of-stream pass an empty buffer is queued with the flag. An
                        // array held at that moment is not copied in but is still handed to
                        // onInputConsumed, and arrays left in pendingInput are never encoded.
                        if (eosReceived) {
                            buf.clear();
                            size = 0;
                            presentationTimeUs = 0;
                        } else {
                            buf.clear();
                            buf.put(buffer);
                            buf.flip();
                            size = buffer.length;
                            // Timestamps come from the count of frames queued so far, assuming
                            // 16-bit samples. At 44100 Hz stereo, a 4096-byte array is 1024
                            // frames, so the next array gets 1000000 * 1024 / 44100 = 23219 us.
                            // framesQueued is advanced after use, so the first array gets 0.
                            presentationTimeUs = 1000000L * framesQueued / sampleRate;
                            framesQueued += size / channelCount / 2;
                        }

                        // buf.position() is 0 in both branches, after flip() or clear(), so data
                        // always starts at the buffer's beginning.
                        codec.queueInputBuffer(index, buf.position(), size, presentationTimeUs,
                                eosReceived ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        if (null != callback && null != buffer)
                            callback.onInputConsumed(buffer);
                        buffer = null;
                    } else {
                        // With no free input buffer the end of stream is queued on the next pass.
                        eosReceived = false;
                    }
                }

                // Drains every output that is ready, without blocking, until TRY_AGAIN_LATER or an
                // end-of-stream buffer. On the end-of-stream pass it waits for that buffer, so the
                // audio still inside the codec comes out.
                boolean outputEOF = false;
                while (!outputEOF) {
                    // Blocking up to 10 ms only on the end-of-stream pass lets the remaining
                    // output arrive; other passes just poll.
                    int oindex = codec.dequeueOutputBuffer(bufferInfo, eosReceived ? 10000 : 0);
                    switch (oindex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            // Below Lollipop the cached array must be refreshed, or later indices
                            // would point at stale buffers.
                            outputBuffers = codec.getOutputBuffers();
                            Log.d(getClass().getSimpleName(), "encoder output buffers have changed.");
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            // Kept so it can be reported to the listener when the first config or
                            // data buffer arrives.
                            fmt = codec.getOutputFormat();
                            Log.d(getClass().getSimpleName(), "encoder output format has changed to " + fmt);
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            // Ends draining on a normal pass; on the end-of-stream pass it keeps
                            // waiting for the flagged buffer.
                            outputEOF = !eosReceived;
                            break;
                        default:
                            if (oindex >= 0) {
                                ByteBuffer obuf;
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    obuf = outputBuffers[oindex];
                                } else {
                                    obuf = codec.getOutputBuffer(oindex);
                                }
                                // Limits the buffer to offset..offset+size so both get() and the
                                // listener see only valid bytes.
                                obuf.position(bufferInfo.offset);
                                obuf.limit(bufferInfo.offset + bufferInfo.size);

                                // A codec-config buffer becomes a format report, not encoded data.
                                // If no output format was seen, one is built with these config
                                // bytes as csd-0.
                                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                    Log.i(getClass().getSimpleName(), "BUFFER_FLAG_CODEC_CONFIG");
                                    if (null != callback) {
                                        if (null == fmt) {
                                            MediaFormat newFormat = MediaFormat.createAudioFormat(format.getString(MediaFormat.KEY_MIME),
                                                    sampleRate, channelCount);
                                            newFormat.setInteger(MediaFormat.KEY_BIT_RATE, format.getInteger(MediaFormat.KEY_BIT_RATE));
                                            byte[] output = new byte[bufferInfo.size];
                                            obuf.get(output);
                                            newFormat.setByteBuffer("csd-0", ByteBuffer.wrap(output));
                                            callback.onFormatChanged(newFormat);
                                        } else {
                                            callback.onFormatChanged(fmt);
                                        }
                                    }
                                    formatSent = true;
                                } else {
                                    // If data comes before any config buffer, a format without
                                    // csd-0 is reported once, so the listener always gets a format
                                    // before the first onBufferEncoded.
                                    if (!formatSent) {
                                        if (null != callback) {
                                            if (null == fmt) {
                                                MediaFormat newFormat = MediaFormat.createAudioFormat(format.getString(MediaFormat.KEY_MIME),
                                                        sampleRate, channelCount);
                                                newFormat.setInteger(MediaFormat.KEY_BIT_RATE, format.getInteger(MediaFormat.KEY_BIT_RATE));
                                                callback.onFormatChanged(newFormat);
                                            } else {
                                                callback.onFormatChanged(fmt);
                                            }
                                        }
                                        formatSent = true;
                                    }
                                    if (null != callback)
                                        callback.onBufferEncoded(obuf, bufferInfo);
                                }

                                // Released only after the callbacks, since obuf belongs to the
                                // codec until then.
                                codec.releaseOutputBuffer(oindex, false);
                                // Ends the inner loop; since eosReceived is then true, the outer
                                // loop ends too.
                                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    Log.w(getClass().getSimpleName(), "reached end of stream unexpectedly");
                                    outputEOF = true;
                                }
                            } else {
                                Log.w(getClass().getSimpleName(), "unexpected result from encoder.dequeueOutputBuffer: " + oindex);
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                // Any exception, e.g. from a codec in the wrong state, is printed and ends the
                // thread; stop() still joins and releases.
                e.printStackTrace();
                break;
            }
        }
    }
}
