/*
 * Review payload: a category, an option index, tag and score, and a list of student ids.
 */
package com.rentevio.smartclass.msg;

import com.evtavia.core.message.Message2;

/**
 * 优秀作业与优秀错题
 *
 */
public class MsgReview extends Message2 {
	/** 优秀作业 */
	public static final int CATEGORY_PRAISE = 0;
	/** 优秀错题 */
	public static final int CATEGORY_CRITICISM = 1;

	/**
	 * If left unset, category is 0, which is CATEGORY_PRAISE.
	 */
	public int category;
	/**
	 * 选项索引
	 */
	public int optionIndex;
	/**
	 * 选项标签
	 */
	public String optionTag;
	/**
	 * 评分
	 */
	public int optionScore;
	/**
	 * 学生Id
	 */
	public String[] studentIds;
}
