/*
 * Shares one screen capture among many listeners. Adding the first listener registers a rotation
 * receiver and builds a ScreenStream sized from the chosen resolution and orientation. The stream
 * then calls back into onFormat, onData and onStop, which fan each event out to the subscribers
 * under lock. Each Subscriber's sent flag tracks whether it has had a format. A subscriber that
 * joins mid-stream waits for the next key frame, so its first data is decodable. Removing the last
 * listener stops the stream and resets resolution and orientation to Original and Auto. Callers
 * must set these before adding the first listener.
 */
package com.rentevio.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 手机屏幕录制
 */
public final class ScreenRecorder implements ScreenStream.StreamListener {
	
	/** 输出界面方向 */
	public enum Orientation {
		Auto, Sensor, Landscape, Portrait
	}
	
	/** 输出的视频分辨率 */
	public enum Resolution {
		Standard_720P,
		Standard_1080P,
		Standard_2K,
		Standard_4K,
		Original
	}
	
	/** 单例 */
	private static ScreenRecorder instance = null;
	
	/**
	 * Double-checked lazy creation, guarded by the class monitor that the add, remove and setter
	 * methods also take.
	 */
	public static ScreenRecorder getInstance() {
		if (instance == null) {
			synchronized (ScreenRecorder.class) {
				if (instance == null) {
					instance = new ScreenRecorder();
				}
			}
		}
		return instance;
	}
	
	/** 帧率 */
	private final int frameRate = 30;
	/** 屏幕当前旋转角度 */
	private int rotation;
	/** 输出的视频分辨率 */
	private Resolution resolution = Resolution.Original;
	/** 输出的视频界面方向 默认根据屏幕方向来 */
	private Orientation orientation = Orientation.Auto;
	/** 视频录制和编码 */
	private ScreenStream stream;
	/** 当前视频格式 */
	private MediaFormat format;
	/** 订阅者数组 */
	private final List<Subscriber> subscribers;
	/** 确保多线程访问 */
	private final Object lock;

	private ScreenRecorder() {
		subscribers = new ArrayList<>(4);
		lock = new Object();
	}
	
	/** 开始录制屏幕 */
	private void startStream(Context context, MediaProjection projection) {
		// A second subscriber reaches this with stream already set, so it joins the running
		// capture without restarting it.
		if (stream == null) {
			// 设置旋转角度
			rotation = ScreenUtils.getRotation(context);
			// 屏幕旋转事件
			IntentFilter filter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
			context.registerReceiver(configReceiver, filter);
			// 视频录制和编码器
			stream = new ScreenStream(context,
					projection,
					frameRate, // 帧率
					2 /*Mbps*/ * 1024 * 1000, // 码率
					this);
			// fitToScreen scales the screen size to fit the chosen box while keeping its aspect
			// ratio. Original uses the raw screen size unchanged.
			if (resolution == Resolution.Standard_4K) {
				stream.fitToScreen(3840, 2160); // 4K
			} else if (resolution == Resolution.Standard_2K) {
				stream.fitToScreen(2560, 1440); // 2K
			} else if (resolution == Resolution.Standard_1080P) {
				stream.fitToScreen(1920, 1080); // 1080P
			} else if (resolution == Resolution.Standard_720P) {
				stream.fitToScreen(1280, 720); // 720P
			} else {
				Point p = ScreenUtils.getScreenSize(context);
				stream.setSize(p.x, p.y); // 原始分辨率
			}
			// 重新设置码率
			int bitrate = 2048 * Math.min(getWidth(), getHeight());
			stream.setBitrate(bitrate);
			// 设置横竖屏
			if (orientation == Orientation.Landscape) {
				stream.setLandscape();
			} else if (orientation == Orientation.Portrait) {
				stream.setPortrait();
			} else if (orientation != Orientation.Auto) {
				// Only Sensor reaches this branch. updateRotation picks landscape or portrait from
				// the current display metrics.
				updateRotation();
			} else if (ScreenUtils.isLandscape(context)) {
				stream.setLandscape();
			} else {
				stream.setPortrait();
			}
			// 启动录制
			stream.start();
		}
	}
	
	/** 关闭屏幕录制 */
	private void stopStream(boolean stopProjection) {
		if (stream != null) {
			// The receiver was registered on the same context the stream holds, so it is
			// unregistered here before the stream reference is dropped.
			stream.getContext().unregisterReceiver(configReceiver);
			stream.stop(stopProjection);
			stream = null;
			// Resetting these means each new capture starts from defaults unless the setters are
			// called again before the next addCallback.
			resolution = Resolution.Original;
			orientation = Orientation.Auto;
		}
	}
	
	/**
	 * Tests only the key-frame bit, so other flags set alongside it do not change the result.
	 */
	public static boolean isKeyFrame(int flags) {
		return (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME;
	}
	
	/** 屏幕方向变换回调事件 */
	private final BroadcastReceiver configReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 屏幕方向改变
			if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
				int newRotation = ScreenUtils.getRotation(context);
				// Fires on any configuration change, so the rotation is compared first and only a
				// real change reaches updateRotation.
				if (newRotation != rotation) {
					rotation = newRotation;
					synchronized (ScreenRecorder.class) {
						updateRotation();
					}
				}
			}
		}
	};
	
	private void updateRotation() {
		Log.i("ScreenRecorder", "当前屏幕旋转角度：" + rotation * 90);
		if (stream != null) {
			// 始终按照屏幕方向收录屏幕
			if (orientation == Orientation.Sensor) {
				DisplayMetrics metrics = stream.getContext().getResources().getDisplayMetrics();
				if (metrics.widthPixels > metrics.heightPixels) { // 横向
					stream.setLandscape();
				} else {
					stream.setPortrait();
				}
			}
		}
	}
	
	/**
	 * On a key frame, when codec config exists, the config bytes are put in front of the frame.
	 * newBuf must hold header.length + size bytes, for example 30 + 5000 = 5030. Other frames are
	 * copied alone. This needs a live stream, because getCodecConfig reads from it.
	 */
	public int copyWithHeader(byte[] buffer, int offset, int size, int flags, byte[] newBuf) {
		final byte[] header = getCodecConfig();
		if ((header != null) && isKeyFrame(flags)) {
			System.arraycopy(header, 0, newBuf, 0, header.length);
			System.arraycopy(buffer, offset, newBuf, header.length, size);
			return header.length + size;
		} else {
			System.arraycopy(buffer, offset, newBuf, 0, size);
			return size;
		}
	}
	
	/** 添加录屏订阅者 */
	public void addCallback(Context context, MediaProjection projection, RecorderListener callback) {
		assert callback != null;
		// The class monitor is held around the start so that add and remove cannot start and stop
		// the stream at the same time. The inner lock guards only the list.
		synchronized (ScreenRecorder.class) {
			synchronized (lock) {
				// 不能添加重复的订阅者
				for (Subscriber subscriber : subscribers) {
					if (subscriber.callback == callback) {
						return;
					}
				}
				// 添加订阅者并启动录屏
				subscribers.add(new Subscriber(callback));
			}
			startStream(context, projection);
		}
	}
	
	public boolean hasCallback(RecorderListener callback) {
		assert callback != null;
		boolean found = false;
		synchronized (lock) {
			for (Subscriber subscriber : subscribers) {
				if (subscriber.callback == callback) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	@Override
	public void onFormat(MediaFormat format) {
		Log.i("ScreenRecorder", "------录屏开始------");
		Log.i("ScreenRecorder", "视频分辨率" + format.getInteger(MediaFormat.KEY_WIDTH) + "x" + format.getInteger(MediaFormat.KEY_HEIGHT));
		// Only subscribers present when the encoder first reports a format are marked sent here.
		// Later ones are handled in onData.
		synchronized (lock) {
			this.format = format; // 缓存视频格式
			for (Subscriber subscriber : subscribers) {
				subscriber.callback.onFormat(this, format);
				subscriber.sent = true;
			}
		}
	}

	@Override
	public void onFormatChanged(MediaFormat format) {
		Log.i("ScreenRecorder", "录屏配置信息改变，视频分辨率" + format.getInteger(MediaFormat.KEY_WIDTH) + "x" + format.getInteger(MediaFormat.KEY_HEIGHT));
	}

	@Override
	public void onData(byte[] buffer, int offset, int size, long timeUs, int flags) {
		synchronized (lock) {
			for (Subscriber subscriber : subscribers) {
				if (subscriber.sent) {
					subscriber.callback.onData(this, buffer, offset, size, timeUs, flags);
				} else {
					// 如果是关键帧，则先发送MediaFormat
					if (isKeyFrame(flags)) {
						subscriber.callback.onFormat(this, format);
						subscriber.callback.onData(this, buffer, offset, size, timeUs, flags);
						subscriber.sent = true;
					}
				}
			}
		}
	}
	
	@Override
	public void onStop() {
		Log.i("ScreenRecorder", "------录屏结束------");
		synchronized (lock) {
			// 清空数据
			format = null;
			// 通知订阅者
			for (Subscriber subscriber : subscribers) {
				// Only subscribers that received a format get onStopped.
				if (subscriber.sent) {
					subscriber.callback.onStopped(this);
					// Resetting sent means a listener that is still subscribed will get a fresh
					// format if a new stream starts.
					subscriber.sent = false;
				}
			}
		}
	}
	
	/**
	 * True while any subscriber is registered, even before the encoder has produced a format.
	 */
	public boolean isRecording() {
		synchronized (lock) {
			return subscribers.size() > 0;
		}
	}
	
	public void removeCallback(RecorderListener callback, boolean stopProjection) {
		assert callback != null;
		synchronized (ScreenRecorder.class) {
			synchronized (lock) {
				for (Subscriber subscriber : subscribers) {
					if (subscriber.callback == callback) {
						subscribers.remove(subscriber); // 从订阅者列表中移除
						// 如果已经启动了则发出回调
						if (subscriber.sent) {
							subscriber.callback.onStopped(this);
							subscriber.sent = false;
						}
						break;
					}
				}
			}
			// 无订阅者
			if (subscribers.size() == 0) {
				// 关闭屏幕录制
				stopStream(stopProjection);
			}
		}
	}

	/**
	 * These getters read the current stream directly, so they are only valid between the first
	 * addCallback and the final removeCallback.
	 */
	public byte[] getCodecConfig() {
		return stream.getCodecConfig();
	}
	
	public int getWidth() {
		return stream.getWidth();
	}
	
	public int getHeight() {
		return stream.getHeight();
	}
	
	public int getBitrate() {
		return stream.getBitrate();
	}

	/** 设置输出视频方向 */
	public void setOrientation(Orientation orientation) {
		// isRecording counts subscribers, so changes are refused as soon as anyone has subscribed.
		synchronized (ScreenRecorder.class) {
			if (isRecording()) {
				Log.e("ScreenRecorder", "只能在录屏服务运行之前设置输出的视频方向");
			} else {
				this.orientation = orientation;
			}
		}
	}
	
	/** 设置输出的视频分辨率 */
	public void setResolution(Resolution resolution) {
		synchronized (ScreenRecorder.class) {
			if (isRecording()) {
				Log.e("ScreenRecorder", "只能在录屏服务运行之前设置输出的视频大小");
			} else {
				this.resolution = resolution;
			}
		}
	}

	public static interface RecorderListener {
		void onStopped(ScreenRecorder recorder);
		void onFormat(ScreenRecorder recorder, MediaFormat format);
		void onData(ScreenRecorder recorder, byte[] buffer, int offset, int size, long timeUs, int flags);
	}
	
	private static class Subscriber {
		private RecorderListener callback;
		private boolean sent;
		Subscriber(RecorderListener callback) {
			this.callback = callback;
		}
	}
}
