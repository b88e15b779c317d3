/*
 * Records a drawing session as an ordered list of timestamped actions and turns it into a JSON
 * byte array for replay. Each of draw, erase, undo, redo and clear appends one HistoryEntry.
 * serialize walks only the entries after the last Clear, rebases their times so idle gaps between
 * actions drop out, and thins long strokes. The start time and the list also travel through a
 * Parcel, written and read in the same order.
 */
package com.rentevio.drawing;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonWriter;

import com.rentevio.drawing.path.Point2;
import com.rentevio.drawing.path.StepHistory;
import com.rentevio.drawing.path.Step;
import com.rentevio.drawing.shape.BaseShape;
import com.rentevio.drawing.util.ColorUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

class DrawingHistory implements Parcelable {
    /**
     * Fallback time base taken from the canvas timestamp; serialize uses it only when no action
     * follows the last Clear.
     */
    private final long startTime;
    /**
     * Entries are appended in call order, with Undo, Redo and Clear kept as markers; nothing in
     * this class removes them.
     */
    private final List<HistoryEntry> actions;

    /**
     * Reads fields in exactly the order writeToParcel writes them: start time, entry count, then
     * each entry.
     */
    private DrawingHistory(Parcel in) {
        startTime = in.readLong();
        actions = new ArrayList<>();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            HistoryEntry entry = in.readParcelable(HistoryEntry.class.getClassLoader());
            actions.add(entry);
        }
    }

    DrawingHistory(StepHistory canvas) {
        startTime = canvas.getTimestamp();
        actions = new ArrayList<>();
    }

    void undo() {
        actions.add(new HistoryEntry(HistoryEntry.ActionType.Undo, null));
    }

    void draw(Step stroke) {
        actions.add(new HistoryEntry(HistoryEntry.ActionType.Draw, stroke));
    }

    /**
     * Returns UTF-8 JSON with the view size, background colour string, contentImage, a steps
     * array, startPTS and duration, or null if an IOException occurs while writing.
     */
    byte[] serialize(int viewWidth, int viewHeight, int backgroundColor, String contentImage) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        OutputStreamWriter osw = null;
        JsonWriter writer = null;
        try {
            osw = new OutputStreamWriter(os, "UTF-8");
            writer = new JsonWriter(osw);
            writer.beginObject();
            writer.name("width").value(viewWidth);
            writer.name("height").value(viewHeight);
            writer.name("background").value(ColorUtils.toColorString(backgroundColor));
            writer.name("contentImage").value(contentImage);
            // Iterates a snapshot of the list, so the indices scanned below refer to one fixed
            // sequence of entries.
            List<HistoryEntry> actions = new ArrayList<>(this.actions);
            // Only the actions after the last Clear are written
            int step = actions.size() - 1;
            // A Clear at index i leaves step at i + 1, so the Clear itself is never written; if
            // the Clear is the last entry, step equals the size and no steps are written.
            for (; step >= 0; step--) {
                if (actions.get(step).type == HistoryEntry.ActionType.Clear) {
                    step++;
                    break;
                }
            }
            // Without any Clear the loop runs out at -1, meaning start from the first entry; an
            // empty list also ends here.
            if (step == -1) step = 0;

            // duration accumulates the idle gaps between the end of one action and the start of
            // the next, and every pts subtracts it.
            long startTime, previousTime, duration = 0;
            writer.name("steps");
            writer.beginArray();
            // With nothing to write, the canvas timestamp becomes the base and the written
            // duration comes out as 0.
            if (step >= actions.size()) {
                startTime = this.startTime;
            } else {
                startTime = actions.get(step).getTime();
            }
            previousTime = startTime;
            for (; step < actions.size(); ++step) {
                HistoryEntry action = actions.get(step);
                // Example: a first action at 1000 with points at 1000, 1020 and 1040 gives pts 0,
                // 20 and 40 and leaves previousTime at 1040; a next action at 1500 adds dt 460 to
                // duration, so its pts is 1500 - 1000 - 460 = 40, continuing where the last point
                // ended.
                long dt = action.getTime() - previousTime;
                duration += dt;
                writer.beginObject();
                writer.name("action").value(action.type.name());
                long pts = action.getTime() - startTime - duration;
                writer.name("pts").value(pts);
                previousTime = action.getTime();
                // Undo and Redo entries carry no stroke, so they are written with only action and
                // pts.
                if (action.stroke != null) {
                    BaseShape pen = action.stroke.getTool();
                    // Stroke width is divided by the view height, and coordinates below by the
                    // view width and height.
                    writer.name("size").value(pen.getStrokeWidth() / viewHeight);
                    writer.name("color").value(ColorUtils.toColorString(pen.getColor()));
                    List<Point2> points = action.stroke.getStroke().getPoints();
                    writer.name("points");
                    writer.beginArray();
                    final int samplingFactor = 2;
                    if (points.size() <= 5) {
                        for (Point2 point : points) {
                            writer.beginObject();
                            writer.name("x").value(point.x / viewWidth);
                            writer.name("y").value(point.y / viewHeight);
                            pts = point.time - startTime - duration;
                            writer.name("pts").value(pts);
                            writer.endObject();
                            previousTime = point.time;
                        }
                    } else {
                        // Longer strokes keep every second point, plus the last one
                        int n = 0;
                        int size = points.size();
                        for (; n < size; n += samplingFactor) {
                            Point2 point = points.get(n);
                            writer.beginObject();
                            writer.name("x").value(point.x / viewWidth);
                            writer.name("y").value(point.y / viewHeight);
                            pts = point.time - startTime - duration;
                            writer.name("pts").value(pts);
                            writer.endObject();
                            previousTime = point.time;
                        }
                        // After the loop n is the first even index at or past size: for 6 points n
                        // is 6 and index 5 is added here, giving 0, 2, 4, 5; for 7 points n is 8,
                        // 7 is not below 7, and the last index 6 was already written by the loop.
                        if (--n < size) {
                            Point2 point = points.get(n);
                            writer.beginObject();
                            writer.name("x").value(point.x / viewWidth);
                            writer.name("y").value(point.y / viewHeight);
                            pts = point.time - startTime - duration;
                            writer.name("pts").value(pts);
                            writer.endObject();
                            previousTime = point.time;
                        }
                    }
                    writer.endArray();
                }
                writer.endObject();
            }
            writer.endArray();
            writer.name("startPTS").value(0);
            // Equals the pts of the last written point or action; in the example above, with a
            // second stroke ending at 1600, it is 1600 - 1000 - 460 = 140.
            writer.name("duration").value(previousTime - startTime - duration);
            writer.endObject();
            // Pushes buffered characters through the writer chain into the byte stream before its
            // bytes are copied.
            writer.flush();
            return os.toByteArray();
        } catch (IOException e) {
            // Falls through to return null once the finally block has closed the streams.
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    void redo() {
        actions.add(new HistoryEntry(HistoryEntry.ActionType.Redo, null));
    }

    void erase(Step inkStroke) {
        actions.add(new HistoryEntry(HistoryEntry.ActionType.Erase, inkStroke));
    }

    void clear() {
        actions.add(new HistoryEntry(HistoryEntry.ActionType.Clear, null));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: start time, entry count, then entries.
        dest.writeLong(startTime);
        dest.writeInt(actions.size());
        for (HistoryEntry entry : actions) {
            dest.writeParcelable(entry, flags);
        }
    }

    public static final Creator<DrawingHistory> CREATOR = new Creator<DrawingHistory>() {
        @Override
        public DrawingHistory createFromParcel(Parcel source) {
            return new DrawingHistory(source);
        }

        @Override
        public DrawingHistory[] newArray(int size) {
            return new DrawingHistory[size];
        }
    };
}
