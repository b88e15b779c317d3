/*
 * An immutable touch point that records the uptime at which it was made, and that can be passed
 * through a Parcel.
 */
package com.rentevio.drawing.path;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

public class Point2 implements Parcelable {

    public final float x, y;
    public final long time;

    public Point2() {
        // Defaults to the origin, stamped with the current uptime.
        this(0, 0);
    }

    Point2(float x, float y) {
        this.x = x;
        this.y = y;
        // SystemClock.uptimeMillis counts milliseconds since boot, not including deep sleep.
        time = SystemClock.uptimeMillis();
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private Point2(Parcel in) {
        x = in.readFloat();
        y = in.readFloat();
        // The parcel carries the stored time, so a restored point keeps its creation time instead
        // of taking a new one.
        time = in.readLong();
    }

    public static final Creator<Point2> CREATOR = new Creator<Point2>() {
        public Point2 createFromParcel(Parcel in) {
            return new Point2(in);
        }

        public Point2[] newArray(int size) {
            return new Point2[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeLong(time);
    }

}
