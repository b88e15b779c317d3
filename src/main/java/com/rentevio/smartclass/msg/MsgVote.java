/*
 * Vote payload: an action code, an array of Parcelable candidates and an array of ticket strings,
 * where each candidate flattens its id, name and icon into an Android Parcel; an unset action is
 * 0, which is ACTION_STOP.
 */
package com.rentevio.smartclass.msg;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtavia.core.message.Message2;

/**
 * 投票
 *
 */
public class MsgVote extends Message2 {
	/**
	 * 停止
	 */
	public static final int ACTION_STOP = 0;
	/**
	 * 开始
	 */
	public static final int ACTION_START = 1;
	/**
	 * 投票
	 */
	public static final int ACTION_TICKET = 2;
	/**
	 * 增加
	 */
	public static final int ACTION_ADD = 2;
	/**
	 * 减少
	 */
	public static final int ACTION_MINUS = 3;

	/**
	 * 动作
	 */
	public int action;
	/**
	 * 候选人
	 */
	public Candidate[] candidates;
	/**
	 * 投票人
	 */
	public String[] tickets;

	/**
	 * Candidate record; the Parcel read order in the private constructor must match writeToParcel:
	 * uniqueId, then name, then icon.
	 */
	public static class Candidate implements Parcelable {

		/**
		 * For filling fields in later; until then all three stay null.
		 */
		public Candidate() {
		}

		private Candidate(Parcel parcel) {
			uniqueId = parcel.readString();
			name = parcel.readString();
			icon = parcel.readString();
		}

		public Candidate(String uniqueId, String name, String icon) {
			this.uniqueId = uniqueId;
			this.name = name;
			this.icon = icon;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(uniqueId);
			dest.writeString(name);
			dest.writeString(icon);
		}

		/**
		 * Rebuilds candidates from a Parcel and allocates typed arrays for Android's Parcelable
		 * handling.
		 */
		public static final Parcelable.Creator<Candidate> CREATOR = new Parcelable.Creator<Candidate>() {

			@Override
			public Candidate createFromParcel(Parcel source) {
				return new Candidate(source);
			}

			@Override
			public Candidate[] newArray(int size) {
				return new Candidate[size];
			}
		};

		public String uniqueId;
		public String name;
		public String icon;
	}
}
