/*
 * Stream settings payload: width, height, frame rate, bitrate, and pixel format and codec codes.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

public class MsgMiracastConfig extends Message2 {
	/**
	 * BGR
	 */
	public static final int AV_PIX_FMT_BGR = 0;
	/**
	 * RGB
	 */
	public static final int AV_PIX_FMT_RGB = 1;

	/**
	 * H.264
	 */
	public static final int AV_CODEC_ID_H264 = 0;
	/**
	 * VP8
	 */
	public static final int AV_CODEC_ID_VP8 = 1;

	public int width;

	public int height;
	/**
	 * 帧率
	 */
	public int frameRate;
	/**
	 * 比特率
	 */
	public int bitrate;

	/**
	 * If left unset, pixelFormat and codecId are both 0, which selects AV_PIX_FMT_BGR and
	 * AV_CODEC_ID_H264.
	 */
	public int pixelFormat;

	public int codecId;

}
