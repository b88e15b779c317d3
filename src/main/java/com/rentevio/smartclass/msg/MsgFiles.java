/*
 * Payload for file distribution: an action code plus a URL list, a subdirectory and per-file
 * progress values, with constructors that preset the action.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 学生端本地文件分发同步的管理
 *
 */
public class MsgFiles extends Message2 {
	/** 取消下载 */
	public static final int ACTION_CANCEL_DOWNLOAD = 0;
	/** 分发并下载 */
	public static final int ACTION_DOWNLOAD = 1;
	/** 服务端发送文件列表及下载进度 */
	public static final int ACTION_INFO = 2;
	/** 客户端请求文件信息 */
	public static final int ACTION_GET_INFO = 3;
	/** 客户端请求打开文件 */
	public static final int ACTION_OPEN = 4;

	/**
	 * 操作
	 */
	public int action = ACTION_CANCEL_DOWNLOAD;
	/**
	 * 文件列表
	 */
	public String[] urls;
	/**
	 * 子目录
	 */
	public String subDir;
	/**
	 * 下载进度
	 */
	public int[] progress;

	/**
	 * Keeps the field default ACTION_CANCEL_DOWNLOAD, which is 0.
	 */
	public MsgFiles() {
	}

	public MsgFiles(int action) {
		this.action = action;
	}

	public MsgFiles(int action, String[] urls) {
		this.action = action;
		this.urls = urls;
	}

	/**
	 * Forces ACTION_INFO and stores both arrays as given, without copying them or comparing their
	 * lengths.
	 */
	public MsgFiles(String[] urls, int[] progress) {
		this.action = ACTION_INFO;
		this.urls = urls;
		this.progress = progress;
	}
}
