package com.rentevio.smartclass.teacher;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Equality and hash code depend only on key, so a student whose name or photo changed still matches
 * its old entry. key must not be null, or equals and hashCode throw.
 */
public class Student implements Parcelable {
    private final String key;
    private String name;
    private String photo;
    public boolean checked;
    public boolean online;

    /**
     * Reads fields in exactly the order writeToParcel writes them. The two must change together.
     */
    private Student(Parcel in) {
        this.key = in.readString();
        this.name = in.readString();
        this.photo = in.readString();
        // Booleans travel as int: 1 for true, 0 for false.
        this.checked = in.readInt() == 1;
        this.online = in.readInt() == 1;
    }

    /**
     * 内部使用的构造函数
     *
     * @param key  键
     * @param name 名字
     */
    Student(String key, String name) {
        // photo stays null, and checked and online stay false, until set.
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPhoto(String photo){
        this.photo = photo;
    }

    public String getPhoto(){
        return photo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof Student) {
            return key.equals(((Student) o).getKey());
        }
        // Objects that are not Students fall back to identity comparison.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(name);
        dest.writeString(photo);
        dest.writeInt(checked ? 1 : 0);
        dest.writeInt(online ? 1 : 0);
    }

    public static final Creator<Student> CREATOR = new Creator<Student>() {
        @Override
        public Student createFromParcel(Parcel in) {
            return new Student(in);
        }

        @Override
        public Student[] newArray(int size) {
            return new Student[size];
        }
    };
}
