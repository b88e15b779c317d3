/*
 * Decodes compressed video frames onto a Surface with a MediaCodec that the caller drives one step
 * at a time. The order is: construct, start(), then feed frames with queueInput(). Each
 * dequeueOutput() index is given back through releaseOutput(), and release() comes last. End of
 * stream is signalled by passing a negative length to queueInput().
 */
package com.rentevio.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoDecoder {

    private MediaFormat format;
    private long durationUs;
    private long lastPresentationTime;
    private MediaCodec.BufferInfo bufferInfo;
    private MediaCodec codec;

    /**
     * Create and prepare decoder
     *
     * @throws IOException
     */
    public VideoDecoder(MediaFormat format, Surface surface) throws IOException {
        // The decoder comes from CodecHelper.findDecoder, with a fallback to the platform's
        // default decoder for the type when no prefixed one is found.
        this.format = format;
        if (format.containsKey(MediaFormat.KEY_DURATION))
            durationUs = format.getLong(MediaFormat.KEY_DURATION);
        String mimeType = this.format.getString(MediaFormat.KEY_MIME);

        MediaCodecInfo codecInfo = CodecHelper.findDecoder(mimeType);
        if (codecInfo != null) {
            codec = MediaCodec.createByCodecName(codecInfo.getName());
        } else {
            codec = MediaCodec.createDecoderByType(mimeType);
        }
        codec.configure(this.format, surface, null, 0);
    }

    /**
     * 把待解码数据压入缓冲区
     */
    public int queueInput(byte[] buffer, int offset, int length, long presentationTimeUs) {
        // Never blocks: it returns 0 if no input buffer is free, so the caller should retry the
        // same frame.
        int index = codec.dequeueInputBuffer(0);
        if (index >= 0) {
            // A negative length queues an empty end-of-stream buffer and returns -1; otherwise the
            // copied length is returned.
            if (length < 0) {
                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return -1;
            }
            ByteBuffer buf = codec.getInputBuffer(index);
            buf.clear();
            buf.put(buffer, offset, length);
            buf.flip();

            //如果queueInputBuffer的最后一个参数为BUFFER_FLAG_END_OF_STREAM，那么说明压入这一帧后，这个文件就发送完了
            codec.queueInputBuffer(index, 0, length, presentationTimeUs, 0);
            lastPresentationTime = presentationTimeUs;

            return length;
        } else {
            return 0;
        }
    }

    public void start() {
        codec.start();
    }

    /**
     * Passing true renders the frame to the configured surface as it is released.
     */
    public void releaseOutput(int index) {
        //如果要在UI上显示，这里需要传true
        codec.releaseOutputBuffer(index, true);
    }

    /**
     * 从缓冲区中获取输出，该索引供releaseOutput使用
     */
    public int dequeueOutput() {
        // Waits up to 10 ms. It returns a buffer index or a negative MediaCodec info code, and
        // returns -1000 once the last BufferInfo carries the end-of-stream flag.
        if (null == bufferInfo) bufferInfo = new MediaCodec.BufferInfo();
        int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
        switch (outputBufferIndex) {
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                format = codec.getOutputFormat();
                Log.d("视频解码器", "输出格式已更改为：" + format);
                break;
            default:
        }

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Log.d("视频解码器", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
            outputBufferIndex = -1000;
        }
        return outputBufferIndex;
    }

    public void release() {
        codec.release();
        lastPresentationTime = 0;
        durationUs = 0;
    }
}
