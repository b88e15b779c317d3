/*
 * Roster payload holding an array of Student entries, each of which can be flattened into an
 * Android Parcel and rebuilt from it.
 */
package com.rentevio.smartclass.msg;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtavia.core.message.Message2;

/**
 * 班级学生组成员列表
 *
 */
public class MsgStudentRoster extends Message2 {
	public static final class Student implements Parcelable {
		public String id;
		public String name;
		public String photo;
		public boolean online;

		public Student() {
		}

		/**
		 * Reads the fields in the exact order writeToParcel wrote them; online is true only when
		 * the stored int is 1.
		 */
		private Student(Parcel parcel) {
			id = parcel.readString();
			name = parcel.readString();
			photo = parcel.readString();
			online = parcel.readInt() == 1;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(id);
			dest.writeString(name);
			dest.writeString(photo);
			// Stores the boolean as 1 or 0, because the reading constructor compares the int with
			// 1.
			dest.writeInt(online ? 1 : 0);
		}

		public static final Parcelable.Creator<Student> CREATOR = new Parcelable.Creator<Student>() {

			@Override
			public Student createFromParcel(Parcel source) {
				return new Student(source);
			}

			@Override
			public Student[] newArray(int size) {
				return new Student[size];
			}
		};
	}

	public Student[] students;
}
