/*
 * Chat message payload holding a sender, an optional receiver, the sender's room, a message id, a
 * timestamp, and text, file or image content with a long file size.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

public class MsgChatMessage extends Message2 {
	/**
	 * 发送者UniqueId（可选）
	 */
	public String fromMember;
	/**
	 * 接收者UniqueId（可选）
	 */
	public String toMember;
	/**
	 * 发送者房间号
	 */
	public String fromRoom;

	/**
	 * 文本消息
	 */
	public String text;
	/**
	 * 消息Id
	 */
	public String id;
	/**
	 * 文件
	 */
	public String file;
	/**
	 * 文件大小
	 */
	public long fileSize;
	/**
	 * 图片
	 */
	public String image;
	/**
	 * 消息发送时间
	 */
	public long timestamp;

}
