/*
 * Connects an AudioRecorder to an AudioEncoder and reports results to one EncoderCallback. start
 * creates and starts the encoder before the recorder. Each recorded frame is copied into a pooled
 * array and queued for encoding, and the encoder returns the array through onInputConsumed for
 * reuse. Encoded buffers are copied into a shared byte array and passed on with their timestamp
 * and flags. stop tears down the recorder and then the encoder, and it reports onStopped only if a
 * format had been reported.
 */
package com.rentevio.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

final class EncoderPipeline implements AudioRecorder.DataCallback, AudioEncoder.Listener {
    private AudioRecorder recorder;
    private AudioEncoder encoder;
    private EncoderCallback callback;
    private final AtomicBoolean started = new AtomicBoolean(false);
    private int bitrate;
    private byte[] outBuffer;
    /**
     * create supplies no array, so onData allocates whenever the pool gives null or an array that
     * is too short.
     */
    private ObjectPool<byte[]> bufferPool = new ObjectPool<byte[]>() {
        @Override
        public byte[] create() {
            return null;
        }
    };

    EncoderPipeline(int sampleRate, int channelCount, int bitrate) {
        this.bitrate = bitrate;
        recorder = new AudioRecorder(sampleRate, channelCount);
        recorder.setListener(this);
        // Every pipeline records with AutoGain ramping and the adaptive silence threshold switched
        // on.
        recorder.setGainEnabled(true);
        recorder.setSilenceGate(true);
    }

    /**
     * Returns false when the encoder or the recorder could not start; whatever had started is
     * stopped again.
     */
    public boolean start() {
        try {
            encoder = new AudioEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, recorder.getSampleRate(), recorder.getChannelCount(), bitrate, this);
            encoder.start();
            recorder.start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            stop();
            return false;
        }
    }

    @Override
    public void onFormatChanged(MediaFormat format) {
        // Records that a format went out, so stop knows to send onStopped.
        started.set(true);
        if (callback != null) {
            callback.onFormatChanged(format);
        }
    }

    public void setCallback(EncoderCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onBufferEncoded(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        if (callback != null) {
            final int length = buffer.remaining();
            // The array only grows and is reused, so the callback must use the data before it
            // returns.
            if (outBuffer == null || outBuffer.length < length) {
                outBuffer = new byte[length];
            }
            buffer.get(outBuffer, 0, length);
            callback.onEncoded(outBuffer, 0, length, bufferInfo.presentationTimeUs, bufferInfo.flags);
        }
    }

    @Override
    public void onData(byte[] src) {
        byte[] dest = bufferPool.obtain();
        if (dest == null || dest.length < src.length) {
            dest = new byte[src.length];
        }
        // The copy is needed because the recorder reuses its frame array for the next read.
        System.arraycopy(src, 0, dest, 0, src.length);
        encoder.enqueue(dest);
    }

    public void stop() {
        // The recorder stops first, so no more frames reach the encoder while it shuts down.
        recorder.stop();
        if (encoder != null) {
            encoder.stop();
            encoder = null;
        }
        if (started.get()) {
            started.set(false);
            if (callback != null) {
                callback.onStopped();
            }
        }
        bufferPool.clear();
    }

    @Override
    public void onInputConsumed(byte[] buffer) {
        bufferPool.recycle(buffer);
    }

    interface EncoderCallback {
        void onFormatChanged(MediaFormat format);

        void onEncoded(byte[] data, int offset, int length, long presentationTimeUs, int flags);

        void onStopped();
    }

}
