/*
 * Shares one AAC encoding pipeline among any number of listeners. Adding a listener starts an
 * EncoderPipeline if none is running. The pipeline reports the format, encoded buffers and the
 * stop through the EncoderCallback methods here, which pass each one on to every registered
 * listener under a single lock. A holder per listener carries a started flag, so each listener
 * gets onFormatChanged before its first onEncoded, even if it joined after the format was
 * reported. Removing the last listener stops and drops the pipeline, and wrapFrame separately
 * prefixes a raw encoded frame with a 7-byte ADTS header.
 */
package com.rentevio.audio;

import android.media.MediaFormat;

import java.util.ArrayList;
import java.util.List;

public final class AacEncoder implements EncoderPipeline.EncoderCallback {
    /**
     * Created lazily by getInstance, which takes the class lock so that concurrent first calls
     * build a single object.
     */
    private static AacEncoder instance;
    /**
     * 128 * 1000 = 128000, passed to each new pipeline as its bitrate.
     */
    private final int bitrate = (int) (128.0F * 1000);
    /**
     * Guards listeners, format and each holder's started flag, so callbacks from the pipeline
     * never interleave with add and remove calls.
     */
    private final Object lock = new Object();
    /**
     * Last format the pipeline reported; cleared on stop and replayed to listeners that have not
     * started yet.
     */
    private MediaFormat format;
    private final int sampleRate = 44100;
    private final int channelCount = 2;
    private EncoderPipeline pipeline;
    private final List<ListenerHolder> listeners = new ArrayList<>(4);

    private AacEncoder() {
    }

    public static AacEncoder getInstance() {
        if (instance == null) {
            synchronized (AacEncoder.class) {
                if (instance == null) {
                    instance = new AacEncoder();
                }
            }
        }
        return instance;
    }

    // 7-byte ADTS header: AAC LC, 44.1 kHz, 2 channels, frame length totalLength
    private void writeAdtsHeader(byte[] dest, int totalLength) {
        dest[0] = -1;
        dest[1] = -7;
        dest[2] = 80;
        // The frame length is split over bytes 3 to 5: bits 11 and up go into the low bits of byte
        // 3, bits 3 to 10 fill byte 4, and bits 0 to 2 sit in the top of byte 5. For totalLength
        // 207, byte 4 is 207 >> 3 = 25 and byte 5 is (7 << 5) + 31 = 255.
        dest[3] = (byte) (128 + (totalLength >> 11));
        dest[4] = (byte) ((totalLength & 2047) >> 3);
        dest[5] = (byte) (((totalLength & 7) << 5) + 31);
        dest[6] = -4;
    }

    private void startPipeline() {
        if (pipeline == null) {
            // Only one pipeline exists at a time; a later listener finds it non-null and reuses
            // it.
            pipeline = new EncoderPipeline(sampleRate, channelCount, bitrate);
            pipeline.setCallback(this);
            // A pipeline that could not start is dropped, so the next listener tries again.
            if (!pipeline.start()) {
                pipeline = null;
            }
        }
    }

    private void stopPipeline() {
        if (pipeline != null) {
            pipeline.stop();
            pipeline.setCallback(null);
            pipeline = null;
        }
    }

    /**
     * Writes the header and then the payload into adtsPacket, which must hold at least length + 7
     * bytes, and returns that total; a 200-byte payload yields 207.
     */
    public int wrapFrame(byte[] payload, int offset, int length, byte[] adtsPacket) {
        final int totalLength = length + 7;
        writeAdtsHeader(adtsPacket, totalLength);
        System.arraycopy(payload, offset, adtsPacket, 7, length);
        return totalLength;
    }

    @Override
    public void onFormatChanged(MediaFormat format) {
        synchronized (lock) {
            this.format = format;
            for (ListenerHolder holder : listeners) {
                holder.listener.onFormatChanged(this, format);
                holder.started = true;
            }
        }
    }

    public synchronized void addListener(Listener listener) {
        assert (listener != null);
        synchronized (lock) {
            for (ListenerHolder holder : listeners) {
                // Listeners are matched by identity, so adding the same object twice returns
                // early, with no second holder and no pipeline start.
                if (holder.listener == listener) {
                    return;
                }
            }
            listeners.add(new ListenerHolder(listener));
        }
        // Runs outside the lock and does nothing while a pipeline exists, so it only retries
        // creation after an earlier start failed or after the pipeline was stopped.
        startPipeline();
    }

    @Override
    public void onEncoded(byte[] data, int offset, int length, long presentationTimeUs, int flags) {
        synchronized (lock) {
            for (ListenerHolder holder : listeners) {
                if (holder.started) {
                    holder.listener.onEncoded(this, data, offset, length, presentationTimeUs, flags);
                } else {
                    holder.listener.onFormatChanged(this, format);
                    holder.listener.onEncoded(this, data, offset, length, presentationTimeUs, flags);
                    holder.started = true;
                }
            }
        }
    }

    @Override
    public void onStopped() {
        synchronized (lock) {
            format = null;
            for (ListenerHolder holder : listeners) {
                // Only listeners that were sent a format get onStopped; clearing started means a
                // later frame or format report reaches them as a fresh start.
                if (holder.started) {
                    holder.listener.onStopped(this);
                    holder.started = false;
                }
            }
        }
    }

    public synchronized void removeListener(Listener listener) {
        assert (listener != null);
        synchronized (lock) {
            for (ListenerHolder holder : listeners) {
                if (holder.listener == listener) {
                    listeners.remove(holder);
                    if (holder.started) {
                        holder.listener.onStopped(this);
                        holder.started = false;
                    }
                    // Breaking right after remove ends the loop before it iterates further over
                    // the changed list.
                    break;
                }
            }
        }
        // An empty list stops the pipeline; pipeline.stop runs before its callback is cleared, so
        // any onStopped it reports still reaches this class.
        if (listeners.size() == 0) {
            stopPipeline();
        }
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public boolean hasListener(Listener listener) {
        assert listener != null;
        boolean has = false;
        synchronized (lock) {
            for (ListenerHolder holder : listeners) {
                if (holder.listener == listener) {
                    has = true;
                    break;
                }
            }
        }
        return has;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public interface Listener {
        void onStopped(AacEncoder encoder);

        void onFormatChanged(AacEncoder encoder, MediaFormat format);

        void onEncoded(AacEncoder encoder, byte[] data, int offset, int length, long presentationTimeUs, int flags);
    }

    private static class ListenerHolder {
        /**
         * True once this listener has been sent onFormatChanged since the last stop.
         */
        private boolean started;
        private Listener listener;

        ListenerHolder(Listener listener) {
            this.listener = listener;
        }
    }

}
