/*
 * Drives one capture: a MediaProjection virtual display renders into the input surface of a
 * VideoEncoder. Encoded buffers are copied into a reusable byte array and passed to a
 * StreamListener. Size, bitrate and orientation are set before start, and changing orientation
 * after start tears down and rebuilds the encoder and display with the same projection. The
 * encoding flag tells a first format apart from a later one, and the listener gets onStop only if
 * a format was ever delivered.
 */
package com.rentevio.audio;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 手机屏幕视频流
 */
final class ScreenStream implements VideoEncoder.EncoderListener {
	
	private MediaProjection projection;
	private VirtualDisplay virtualDisplay;
	private VideoEncoder encoder;
	
	private Context context;
	private StreamListener listener;
	private byte[] buffer;
	private byte[] codecConfig;
	
	/** 码率 */
	private int bitrate;
	/** 帧率 */
	private int frameRate;
	/** 屏幕宽度 */
	private int width;
	/** 屏幕高度 */
	private int height;
	/** 屏幕像素密度 */
	private final int densityDpi;
	/** 是否在编码 */
	private final AtomicBoolean encoding = new AtomicBoolean(false);
	
	ScreenStream(Context context,
				MediaProjection projection,
				int frameRate,
				int bitrate,
				StreamListener listener) {
		this.context = context;
		this.frameRate = frameRate;
		this.bitrate = bitrate;
		this.projection = projection;
		this.listener = listener;
		// The density is used when creating the virtual display. If the window service is missing
		// it falls back to 1.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			densityDpi = dm.densityDpi;
		} else {
			densityDpi = 1;
		}
	}
	
	Context getContext() {
		return context;
	}
	
	/**
	 * The encoder is stopped before the display is released. The projection is kept unless the
	 * caller asks for it to stop, which lets restartEncoder reuse it.
	 */
	private void releaseResources(boolean stopProjection) {
		if (encoder != null) {
			encoder.stop();
			encoder = null;
		}
		if (virtualDisplay != null) {
			virtualDisplay.release();
			virtualDisplay = null;
		}
		// 关闭Projection
		if ((projection != null) && stopProjection) {
			projection.stop();
		}
	}
	
	/** 拼接 csd-0 和 csd-1 */
	private static byte[] concatCodecConfig(MediaFormat format) {
		// Joins csd-0 and csd-1 in that order into one array, or returns null when both are absent
		// or empty. Each buffer is read from its position for its remaining bytes.
		int vLen = 0, pos = 0;
		byte[] codecConfig;
		ByteBuffer csd0 = null, csd1 = null;
		if (format.containsKey("csd-0")) {
			csd0 = format.getByteBuffer("csd-0");
			vLen += csd0.remaining();
		}
		if (format.containsKey("csd-1")) {
			csd1 = format.getByteBuffer("csd-1");
			vLen += csd1.remaining();
		}
		if (vLen > 0) {
			codecConfig = new byte[vLen];
			if (csd0 != null) {
				vLen = csd0.remaining();
				System.arraycopy(csd0.array(), csd0.position(), codecConfig, pos, vLen);
				pos += vLen;
			}
			if (csd1 != null) {
				vLen = csd1.remaining();
				System.arraycopy(csd1.array(), csd1.position(), codecConfig, pos, vLen);
			}
		} else {
			codecConfig = null;
		}
		return codecConfig;
	}
	
	/**
	 * Does nothing before start, because the virtual display only exists once startEncoder has
	 * run. That lets setLandscape and setPortrait simply set the size before the first start.
	 */
	private synchronized void restartEncoder() {
		if (virtualDisplay != null) {
			releaseResources(false); // 释放资源，但不关闭Projection
			startEncoder(); // 重新创建
		}
	}
	
	/**
	 * Order matters here: the encoder is configured before its input surface is requested, and the
	 * display is attached before encoding starts. Any failure is only printed, which leaves
	 * encoder or virtualDisplay unset.
	 */
	private void startEncoder() {
		try {
			// 启动编码器
			encoder = new VideoEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, width, height, frameRate, bitrate, this);
			encoder.configure(); // 配置视频格式
			virtualDisplay = projection.createVirtualDisplay(
					"examplesoft-display-" + densityDpi,
					width,
					height,
					densityDpi,
					DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
					encoder.getInputSurface(),
					null,
					null);
			encoder.start(); // 开始编码
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	void fitToScreen(int maxWidth, int maxHeight) {
		Point screen = ScreenUtils.getScreenSize(context);
		int width = screen.x;
		int height = screen.y;
		width = Math.min(maxWidth, width); // 限制最大宽度
		// Screen 2340x1080 with a 1920x1080 box gives width 1920 and height round(886.15 - 0.5) =
		// 886, which fits. Screen 1080x2340 gives height 2340, which is too tall, so height
		// becomes 1080 and width becomes round(498.46 - 0.5) = 498.
		height = Math.round(width * screen.y / (float) screen.x - 0.5f);
		if (width > maxWidth || height > maxHeight) {
			height = Math.min(maxHeight, screen.y);
			width = Math.round(height * screen.x / (float) screen.y - 0.5f);
		}
		// Clears the lowest bit to force even dimensions, so 886 stays 886 and 887 would become
		// 886.
		this.width = width &~ 1;
		this.height = height &~ 1;
		Log.i("ScreenStream", String.format("Video size：(%d, %d)", this.width, this.height));
	}
	
	void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		Log.i("ScreenStream", String.format("Video size：(%d, %d)", width, height));
	}
	
	void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}
	
	int getWidth() {
		return width;
	}
	
	int getHeight() {
		return height;
	}
	
	int getBitrate() {
		return bitrate;
	}
	
	byte[] getCodecConfig() {
		return codecConfig;
	}
	
	/**
	 * Puts the longer side as the width, for example 498x1080 becomes 1080x498, then rebuilds the
	 * encoder if it is running.
	 */
	void setLandscape() {
		int width = Math.max(this.width, this.height);
		int height = Math.min(this.width, this.height);
		this.width = width;
		this.height = height;
		Log.i("ScreenStream", "横向输出：" + this.width + "x" + this.height);
		restartEncoder();
	}
	
	void setPortrait() {
		int width = Math.min(this.width, this.height);
		int height = Math.max(this.width, this.height);
		this.width = width;
		this.height = height;
		Log.i("ScreenStream", "纵向输出：" + this.width + "x" + this.height);
		restartEncoder();
	}
	
	public final synchronized void start() {
		// A zero size means neither fitToScreen nor setSize has run. In that case nothing starts,
		// and the listener never gets a format.
		if ((width <= 0) || (height <= 0) || (frameRate <= 0) || (bitrate <= 0)) {
			Log.e("ScreenStream", "无效的参数！");
			return;
		}
		startEncoder();
	}

	public final synchronized void stop(boolean stopProjection) {
		releaseResources(stopProjection);
		// getAndSet clears the flag so onStop fires at most once, and only if onFormat had set it.
		if (encoding.getAndSet(false)) {
			buffer = null;
			codecConfig = null;
			if (listener != null) {
				listener.onStop();
			}
		}
		projection = null; // 释放资源
		listener = null;
	}

	@Override
	public void onFormat(MediaFormat format) {
		codecConfig = concatCodecConfig(format); // 编解码配置信息
		// The first format after a start is reported as onFormat. Any later one, such as after an
		// orientation rebuild, is reported as onFormatChanged.
		if (encoding.getAndSet(true)) {
			if (listener != null) {
				listener.onFormatChanged(format); // 配置信息更改通知
			}
		} else {
			if (listener != null) {
				listener.onFormat(format); // 开始录屏通知
			}
		}
	}

	@Override
	public void onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
		if (listener != null) {
			final int size = buffer.remaining();
			// The array only grows, never shrinks, and is overwritten by the next buffer. A
			// listener must copy the data before onData returns.
			if ((this.buffer == null) || (this.buffer.length < size)) {
				this.buffer = new byte[size];
			}
			buffer.get(this.buffer, 0, buffer.remaining());
			listener.onData(this.buffer, 0, size, info.presentationTimeUs, info.flags);
		}
	}

	interface StreamListener {
		void onFormat(MediaFormat format);
		void onData(byte[] buffer, int offset, int size, long timeUs, int flags);
		void onFormatChanged(MediaFormat format);
		void onStop();
	}
}
