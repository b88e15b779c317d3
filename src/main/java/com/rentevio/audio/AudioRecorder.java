/*
 * Captures PCM audio from an AudioRecord on its own thread and hands it to a DataCallback in
 * fixed-size frames of about 1024 samples. The constructor sizes the frame and the AudioRecord
 * buffer. start opens the recorder and launches run, which fills one byte array per frame,
 * optionally passes it through AutoGain, and calls onData with that same array. stop halts the
 * device, joins the thread and releases the recorder. The frame array is reused for every frame,
 * so a callback that keeps the data must copy it.
 */
package com.rentevio.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public final class AudioRecorder implements Runnable {
    public interface DataCallback {
        void onData(byte[] data);
    }

    /**
     * Tracks silence across frames and fades the signal out and back in; gain runs from 0 to 20
     * and is applied as gain/20 of full volume.
     */
    private static final class AutoGain {
        private int gain = 20;
        /**
         * Peak level below which a frame counts as quiet; it stays at 300 unless adaptive mode
         * moves it.
         */
        private int threshold = 300;
        /**
         * Count of consecutive quiet frames; 40 in a row mark the input as silent.
         */
        private int quietFrames;
        private boolean silent;
        private boolean adaptive;
        /**
         * Thirteen histogram bins of frame peaks up to 1200; the fullest bin sets the threshold.
         */
        private int[] binCenters, binCounts;

        private void resetBins() {
            binCenters = new int[13];
            binCounts = new int[binCenters.length];
            for (int idx = 0; idx < binCenters.length; idx++) {
                // Centres run 300, 400, ... up to 1500, one bin for each 100 of peak.
                binCenters[idx] = (idx + 1) * 100 + 200;
                binCounts[idx] = 0;
            }
        }

        private boolean detectSilence(short[] ss) {
            int peak = peakAmplitude(ss);
            if (adaptive && peak <= 1200) {
                // Here peak / 100 is 0 to 12, within the 13 bins; a peak of 450 lands in bin 4,
                // whose value of 700 becomes the threshold if that bin is the fullest.
                int idx = peak / 100;
                binCounts[idx]++;
                int count = 0, entry = 0;
                for (int scan = 0; scan < binCounts.length; scan++) {
                    // The strict comparison lets the lowest bin win a tie.
                    if (count < binCounts[scan]) {
                        count = binCounts[scan];
                        entry = scan;
                    }
                }
                threshold = binCenters[entry];
            }
            if (peak < threshold) {
                quietFrames++;
                if (quietFrames >= 40) {
                    if (!silent) {
                        // The histogram is emptied once when silence begins, so the threshold is
                        // learned again from the frames that follow.
                        silent = true;
                        resetBins();
                    }
                    return true;
                }
            } else {
                // Any frame at or above the threshold ends the quiet run at once.
                quietFrames = 0;
                silent = false;
            }
            return false;
        }

        private int peakAmplitude(short[] ss) {
            int highest = 0;
            for (short value : ss) {
                highest = Math.max(highest, Math.abs(value));
            }
            return highest;
        }

        private short[] zeroSamples(short[] ss) {
            for (int i = 0; i < ss.length; i++) ss[i] = 0;
            return ss;
        }

        void setAdaptive(boolean state) {
            adaptive = state;
            resetBins();
        }

        short[] applyGain(short[] ss) {
            // Once silence is detected, gain steps down to 0 over 20 frames, and it climbs back to
            // 20 over 20 frames after sound returns, so the level ramps rather than jumps.
            if (detectSilence(ss)) {
                if (gain > 0) gain--;
                if (gain < 0) gain = 0;
            } else {
                if (gain < 20) gain++;
                if (gain > 20) gain = 20;
            }

            // At gain 0 the frame is zeroed, and at 20 it passes unchanged.
            if (gain == 0) return zeroSamples(ss);
            if (gain < 20) {
                for (int i = 0; i < ss.length; i++) {
                    // The multiplication is done in int before the division, so no short overflow
                    // occurs: a sample of 1000 at gain 10 becomes 500. The array is changed in
                    // place.
                    ss[i] = (short) (ss[i] * gain / 20);
                }
            }
            return ss;
        }
    }

    /**
     * Samples per channel in one frame, set by configureBuffers.
     */
    private int frameSamples;
    /**
     * Size in bytes of the AudioRecord's internal buffer, at least two frames.
     */
    private int bufferSize;
    private int audioSource, sampleRate, channelConfig, audioFormat, minBufferSize;
    /**
     * Volatile, so run and isRecording see the start and stop made from other threads.
     */
    private volatile AudioRecord audioRecord;
    private DataCallback listener;
    private byte[] buffer;
    private Thread recordThread;
    private boolean gainEnabled;
    private AutoGain gainController = new AutoGain();
    private int frameIntervalMs;

    public AudioRecorder(int sampleRate, int channelCount) {
        this(MediaRecorder.AudioSource.MIC, sampleRate, channelCount);
    }

    public AudioRecorder(int audioSource, int sampleRate, int channelCount) {
        this(audioSource, sampleRate, channelCount, 16);
    }

    private AudioRecorder(int audioSource, int sampleRate, int channelCount, int bitDepth) {
        this.audioSource = audioSource;
        this.sampleRate = sampleRate;
        this.channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        this.audioFormat = bitDepth == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;

        minBufferSize = AudioRecord.getMinBufferSize(this.sampleRate, channelConfig, audioFormat);
        // A negative result means the configuration is unsupported; the constructor then returns
        // with the frame and buffer sizes left at zero.
        if (minBufferSize < 0) {
            Log.e(getClass().getSimpleName(), "Unsupport config or error params");
            return;
        }
        Log.d(getClass().getSimpleName(), "audio record min buffer size = " + minBufferSize);

        // 目标录制 1024 个样本的音频
        int targetSamples = 1024;
        // Rates up to 44100 shrink the frame so it lasts as long as 1024 samples at 44100: 16000
        // Hz gives 1024 * 16000 / 44100 = 371. Higher rates keep 1024.
        if (sampleRate <= 44100) {
            targetSamples = 1024 * sampleRate / 44100;
        }

        configureBuffers(targetSamples);
    }

    public int getFrameSize() {
        return calcBytes(frameSamples, getChannelCount(), getBitDepth());
    }

    private static int calcBytes(int samples, int channels, int sampleDepth) {
        return samples * channels * sampleDepth / Byte.SIZE;
    }

    private void configureBuffers(int targetSamples) {
        // Clears only the bit worth 4: 743 (from 32000 Hz) becomes 739, while 1024 and 371 are
        // unchanged.
        targetSamples = targetSamples & ~4;

        this.frameSamples = targetSamples;
        final int bytesPerBuffer = calcBytes(targetSamples, getChannelCount(), getBitDepth());
        Log.d(getClass().getSimpleName(), "bufferSizeOfBytes = " + bytesPerBuffer);
        // At 44100 Hz in stereo 16-bit a frame is 1024 * 2 * 16 / 8 = 4096 bytes, so the buffer is
        // at least 8192.
        bufferSize = Math.max(minBufferSize, bytesPerBuffer * 2);
        Log.d(getClass().getSimpleName(), "Audio record current buffer size = " + bufferSize);
        // Whole milliseconds per frame, e.g. 1024 * 1000 / 44100 = 23.
        frameIntervalMs = targetSamples * 1000 / sampleRate;
        Log.d(getClass().getSimpleName(), String.format("timeIntervalOfFrame = %d ms", frameIntervalMs));
    }

    public void setListener(DataCallback cb) {
        this.listener = cb;
    }

    public void setGainEnabled(boolean enabled) {
        gainEnabled = enabled;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSilenceGate(boolean enabled) {
        gainController.setAdaptive(enabled);
    }

    /**
     * Any configuration other than mono counts as two channels.
     */
    public int getChannelCount() {
        if (AudioFormat.CHANNEL_IN_MONO == channelConfig) {
            return 1;
        }
        return 2;
    }

    public int getBitDepth() {
        if (AudioFormat.ENCODING_PCM_8BIT == audioFormat) {
            return 8;
        } else {
            return 16;
        }
    }

    public synchronized void start() {
        // A second start while a recorder exists only logs.
        if (audioRecord != null) {
            Log.e(getClass().getSimpleName(), "AudioRecorder already is runing");
            return;
        }

        audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
        // A recorder that failed to initialise is released and cleared before the throw, so a
        // later start can try again.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            audioRecord = null;
            throw new RuntimeException("AudioRecord initialization failed");
        }
        audioRecord.startRecording();
        // Sized to one frame, not to bufferSize.
        buffer = new byte[getFrameSize()];
        recordThread = new Thread(this);
        recordThread.start();
        Log.i(getClass().getSimpleName(), "start() successful!");
    }

    public boolean isRecording() {
        // Reads the volatile field once, so a concurrent stop cannot null it between the check and
        // the call.
        AudioRecord record = audioRecord;
        return record != null && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    public synchronized void stop() {
        if (audioRecord != null) {
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.stop();
            }
        }
        // Stopping ends the loop in run(), because isRecording() then returns false. join waits
        // for that last pass to finish before the recorder is released.
        if (recordThread != null) {
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recordThread = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        Log.i(getClass().getSimpleName(), "stop() successful!");
    }

    @Override
    public void run() {
        ShortBuffer shortMapping = null;
        ShortBuffer audioPayload = null;
        int offset = 0;

        // The loop ends when stop halts the recorder; an exception inside a pass is printed and
        // the loop carries on.
        for (; isRecording(); ) {
            try {
                // When offset equals the buffer length, this asks for zero bytes.
                int read = audioRecord.read(buffer, offset, buffer.length - offset);

                // A filled frame is handed on in the pass after it was completed
                if (offset == buffer.length) {
                    if (this.listener != null) {
                        if (gainEnabled) {
                            if (shortMapping == null) {
                                // Both views are made once: shortMapping is a separate heap array,
                                // while audioPayload reads and writes buffer itself as
                                // native-order 16-bit samples.
                                shortMapping = ShortBuffer.allocate(buffer.length / 2);
                                audioPayload = ByteBuffer.wrap(buffer).order(ByteOrder.nativeOrder()).asShortBuffer();
                            }

                            shortMapping.clear();
                            audioPayload.clear();
                            // clear resets the positions so put copies the whole frame into
                            // shortMapping; gain is applied to its backing array, and the result
                            // is written back into buffer.
                            shortMapping.put(audioPayload);
                            audioPayload.clear();
                            audioPayload.put(gainController.applyGain(shortMapping.array()));
                        }
                        listener.onData(buffer);
                    }
                    offset = 0;
                    continue;
                }

                // Negative results from read are error codes and are not added to offset.
                if (read > 0) {
                    offset += read;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
