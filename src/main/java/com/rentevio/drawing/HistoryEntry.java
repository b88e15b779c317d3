/*
 * One recorded drawing action: its kind, an optional stroke and a creation time from
 * SystemClock.uptimeMillis, packed to and from a Parcel.
 */
package com.rentevio.drawing;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.rentevio.drawing.path.Point2;
import com.rentevio.drawing.path.Step;

import java.util.List;

class HistoryEntry implements Parcelable {
    final ActionType type;

    /**
     * Ordinals go into parcels and names into the serialized JSON, so reordering constants changes
     * how saved entries read back and renaming changes the output.
     */
    enum ActionType {
        Draw,
        Erase,
        Undo,
        Redo,
        Clear,
    }

    private final long time;
    final Step stroke;

    // Time of the stroke's first point, or the creation time if there is none
    long getTime() {
        if (stroke != null) {
            List<Point2> points = stroke.getStroke().getPoints();
            if (points.size() > 0) {
                return points.get(0).time;
            }
        }
        return time;
    }

    private HistoryEntry(Parcel in) {
        this.time = in.readLong();
        // Looks up the type by its stored ordinal, reading fields in the order writeToParcel
        // writes them.
        this.type = ActionType.values()[in.readInt()];
        this.stroke = in.readParcelable(Step.class.getClassLoader());
    }

    HistoryEntry(ActionType type, Step stroke) {
        // Milliseconds since boot; getTime falls back to it when the stroke is null or has no
        // points.
        this.time = SystemClock.uptimeMillis();
        this.type = type;
        this.stroke = stroke;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(time);
        dest.writeInt(type.ordinal());
        dest.writeParcelable(stroke, flags);
    }

    public static final Creator<HistoryEntry> CREATOR = new Creator<HistoryEntry>() {
        @Override
        public HistoryEntry createFromParcel(Parcel source) {
            return new HistoryEntry(source);
        }

        @Override
        public HistoryEntry[] newArray(int size) {
            return new HistoryEntry[size];
        }
    };
}
