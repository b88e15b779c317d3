/*
 * Wraps a hardware MediaCodec encoder whose input is a Surface. Construction builds the format,
 * then configure, getInputSurface and start must be called in that order. start launches a thread
 * running run, which drains encoded output and hands a MediaFormat and then each frame to an
 * EncoderListener. The first format is built from the codec-config buffer when the codec does not
 * report one. stop flags the thread, waits for it to exit, and releases the codec.
 */
package com.rentevio.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 视频编码器
 */
public class VideoEncoder implements Runnable {
	
	private MediaCodec codec;
	private MediaFormat format;
	private Thread encoderThread;
	private EncoderListener listener;
	private volatile boolean stopped = true;
	
	public VideoEncoder(String mime, int width, int height, int frameRate, int bitrate, EncoderListener listener) throws IOException {
		this.listener = listener;
		
		// 如果没有硬编码
		MediaCodecInfo codecInfo = CodecHelper.findEncoder(mime);
		// When CodecHelper finds no encoder, the constructor returns with format and codec still
		// unset.
		if (codecInfo == null) {
			return;
		}

		// 对于分辨率不是16的整数倍的，做特殊处理
		width &= ~0xf; // 后4位
		// Rounds each side down to a multiple of 16, for example 1920x886 becomes 1920x880 and
		// 498x1080 becomes 496x1072.
		height &= ~0xf;
		
		format = MediaFormat.createVideoFormat(mime, width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate); // 帧率
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5); // I帧间隔
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			format.setInteger(MediaFormat.KEY_STRIDE, width);
			format.setInteger(MediaFormat.KEY_SLICE_HEIGHT, height);
		}
		
		codec = MediaCodec.createByCodecName(codecInfo.getName());
	}
	
	/**
	 * Finds the first two 4-byte start codes (00 00 00 01). The bytes from the first up to the
	 * second become SPS, and the rest become PPS. With start codes at 0 and 14 in 20 bytes, SPS is
	 * 14 bytes and PPS is 6. Fewer than two start codes throws.
	 */
	private static byte[][] splitSpsPps(byte[] csd0) {
		int spsIdx = -1, ppsIdx = -1;
		for (int i = 0; i < csd0.length; i++) {
			if (csd0[i] == 0) {
				if ((i+3 < csd0.length) && csd0[i+1] == 0 && csd0[i+2] == 0 && 1 == csd0[i+3]) {
					if (-1 == spsIdx) {
						spsIdx = i;
					} else if (-1 == ppsIdx) {
						ppsIdx = i;
					}
				}
			}
		}
		byte[][] pair = new byte[2][];
		if (spsIdx == -1 || ppsIdx == -1) {
			throw new RuntimeException("没有sps pps信息");
		}
		pair[0] = new byte[ppsIdx-spsIdx];
		System.arraycopy(csd0, spsIdx, pair[0], 0, pair[0].length);
		pair[1] = new byte[csd0.length-ppsIdx];
		System.arraycopy(csd0, ppsIdx, pair[1], 0, pair[1].length);
		return pair;
	}
	
	private long nowMillis() {
		return System.nanoTime() / 1000000L;
	}
	
	public void configure() {
		Log.d("视频编码器", "Configuring encoder with output format : " + format);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	}
	
	public Surface getInputSurface() {
		return codec.createInputSurface();
	}
	
	public void start() {
		if (encoderThread == null) {
			codec.start();
			encoderThread = new Thread(this);
			encoderThread.start();
			// Blocks the caller until run has cleared stopped, so start only returns once the
			// drain loop is live.
			while (stopped) {
				try {
					Thread.sleep(5);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void stop() {
		// 停止编码线程
		if (encoderThread != null) {
			// The volatile flag makes run do one last dequeue and then leave its loop. join waits
			// for that before the codec is released under it.
			stopped = true;
			try {
				encoderThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			encoderThread = null;
		}
		// 停止编码器
		if (codec != null) {
			codec.release();
			codec = null;
		}
	}
	
	public void run() {
		stopped = false;
		boolean sawOutputEOS = false;
		boolean outputHeader = false;
		MediaFormat outputFormat = null;
		
		final int frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
		final int TIMEOUT_USEC = 10000;
		
		long numOutputFrames = 0;
		MediaCodec.BufferInfo outInfo = new MediaCodec.BufferInfo();
		
		long lastLogTime = nowMillis();
		
		while (!sawOutputEOS) {
			try {
				// Seeing stopped ends the loop after this pass instead of breaking at once, so one
				// more output buffer can be drained.
				if (stopped) {
					Log.i("视频编码器", "saw input EOS.");
					sawOutputEOS = true; // 最后一帧
				}
				final EncoderListener listener = this.listener;
				// Waits up to 10 ms for output, so the loop checks stopped at least that often.
				int typeIndex = codec.dequeueOutputBuffer(outInfo, TIMEOUT_USEC);
				if (typeIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					outputFormat = codec.getOutputFormat();
					Log.d("视频编码器", "输出格式已更改为：" + outputFormat);
				} else if (typeIndex >= 0) {
					final ByteBuffer encoded = codec.getOutputBuffer(typeIndex);
					encoded.position(outInfo.offset);
					encoded.limit(outInfo.offset + outInfo.size);
					if ((outInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
						Log.i("视频编码器", "BUFFER_FLAG_CODEC_CONFIG");
						if ((listener != null)) {
							// With no reported output format, the format is built from the config
							// buffer split into csd-0 and csd-1. That is the first point at which
							// the listener can receive it.
							if (outputFormat == null) {
								outputFormat = MediaFormat.createVideoFormat(format.getString(MediaFormat.KEY_MIME), format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
								final byte[] spsPps = new byte[outInfo.size];
								encoded.get(spsPps);
								byte[][] pair = splitSpsPps(spsPps);
								outputFormat.setByteBuffer("csd-0", ByteBuffer.wrap(pair[0]));
								outputHeader = true;
								outputFormat.setByteBuffer("csd-1", ByteBuffer.wrap(pair[1]));
							} else {
								outputHeader = true;
							}
							// 帧率
							if (!outputFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
								outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, format.getInteger(MediaFormat.KEY_FRAME_RATE));
							}
							// 码率
							if (!outputFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
								outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, format.getInteger(MediaFormat.KEY_BIT_RATE));
							}
							listener.onFormat(outputFormat);
						} else {
							outputHeader = true;
						}
					} else {
						// 发送编码格式
						if (!outputHeader) {
							if (listener != null) {
								if (outputFormat == null) {
									outputFormat = MediaFormat.createVideoFormat(format.getString(MediaFormat.KEY_MIME), format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
								}
								// 帧率
								if (!outputFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
									outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, format.getInteger(MediaFormat.KEY_FRAME_RATE));
								}
								// 码率
								if (!outputFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
									outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, format.getInteger(MediaFormat.KEY_BIT_RATE));
								}
								listener.onFormat(outputFormat);
							}
							outputHeader = true;
						}
						// 发送真实数据
						if (listener != null) {
							listener.onBuffer(encoded, outInfo);
						}
						numOutputFrames++;
						// Logs the average rate since the loop began every frameRate*3 frames,
						// e.g. every 90 at 30 fps.
						if (numOutputFrames % (frameRate * 3) == 0) {
							long useTime = nowMillis() - lastLogTime;
							float actualFrameRate = numOutputFrames * 1000f / useTime;
							Log.d("视频编码器", " numOutputFrames " + numOutputFrames + " actualFrameRate " + actualFrameRate);
						}
					}
					// The buffer goes back to the codec only after the listener has returned,
					// because onBuffer reads it in place.
					codec.releaseOutputBuffer(typeIndex, false);
					// An end-of-stream flag exits the thread directly, skipping the stopped path.
					if ((outInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						Log.w("视频编码器", "reached end of stream unexpectedly");
						return;
					}
				} else if (typeIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
					Log.w("视频编码器", "unexpected result from encoder.dequeueOutputBuffer: " + typeIndex);
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
	}
	
	public static interface EncoderListener {
		void onFormat(MediaFormat format);
		void onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info);
	}
}
