/*
 * Collects the points of one drawn line. When smooth is on, as it starts, each new touch point
 * adds a quadratic curve from the previous midpoint to the midpoint between the last two touch
 * points, with the last touch point as the control point. The curve is filled with points spaced
 * by about MIN_SEGMENT. lastMid and lastPoint carry this curve state between calls, and they go
 * through the parcel so a restored stroke carries on smoothly.
 */
package com.rentevio.drawing.path;

import android.os.Parcel;
import android.os.Parcelable;

import com.rentevio.drawing.util.ColorUtils;

import java.util.ArrayList;
import java.util.List;

public class Stroke implements Parcelable {
    /**
     * Target spacing between interpolated points, computed once from ColorUtils.dpToPx(5.0F) when
     * the class loads.
     */
    private static final float MIN_SEGMENT = ColorUtils.dpToPx(5.0F);

    /**
     * 对点进行中点平滑处理
     */
    private boolean smooth = true;

    private List<Point2> points; /* 绘制的点 */

    private float[] lastMid; /* 最新的中点 */
    private float[] lastPoint; /* 最新的点 */

    public Stroke() {

    }

    private void addSmoothed(float x, float y, List<Point2> points) {
        // The first point is stored as it is, and both curve anchors start on it.
        if (lastMid == null) {
            lastMid = new float[]{x, y};
            lastPoint = new float[]{x, y};
            points.add(new Point2(x, y));
            return;
        }

        final float lastX = lastPoint[0];
        final float lastY = lastPoint[1];

        final float x2 = (lastX + x) / 2;
        final float y2 = (lastY + y) / 2;

        final float dx = x2 - lastMid[0];
        final float dy = y2 - lastMid[1];

        final double dist = Math.sqrt(dx * dx + dy * dy);
        // Spacing is based on the straight distance between midpoints, not the curve length. For
        // example, with MIN_SEGMENT 10 and dist 25, numSteps is 3, which adds points at t = 1/3
        // and t = 2/3 and then the end midpoint.
        final int numSteps = (int) Math.ceil(dist / MIN_SEGMENT);

        // When dist is at most MIN_SEGMENT, numSteps is 0 or 1 and no inner points are added.
        for (int i = 1; i < numSteps; i++) {
            final float t = (float) i / numSteps;
            final float oneMt = 1f - t;
            final float a = oneMt * oneMt;
            final float b = t * 2 * oneMt;
            final float c = t * t;
            // Quadratic Bezier (1-t)^2 * start + 2t(1-t) * control + t^2 * end, with start
            // lastMid, control lastPoint and end the new midpoint.
            final float tx = c * x2 + lastX * b + lastMid[0] * a;
            final float ty = c * y2 + b * lastY + a * lastMid[1];
            points.add(new Point2(tx, ty));
        }

        // The stroke ends at this midpoint; after the first point, raw touch points themselves are
        // never stored.
        points.add(new Point2(x2, y2));

        lastMid[0] = x2;
        lastMid[1] = y2;
        lastPoint[0] = x;
        lastPoint[1] = y;
    }

    public List<Point2> getPoints() {
        if (points == null) {
            points = new ArrayList<Point2>();
        }
        return points;
    }

    public void addPoint(float x, float y) {
        final List<Point2> points = getPoints();
        if (points.size() > 0) {
            final Point2 lastPoint = getPoints().get(points.size() - 1);
            // Compared against the last stored point, which in smooth mode is a curve point, not
            // the last touch; a point within moveThreshold on both axes is dropped.
            final boolean moved = Math.abs(lastPoint.x - x) > ColorUtils.moveThreshold
                    || Math.abs(lastPoint.y - y) > ColorUtils.moveThreshold;
            if (!moved) {
                return;
            } else {
                if (smooth) {
                    addSmoothed(x, y, points);
                } else {
                    points.add(new Point2(x, y));
                }
            }
        } else {
            if (smooth) {
                addSmoothed(x, y, points);
            } else {
                points.add(new Point2(x, y));
            }
        }
    }

    /* -------------------------------------------------- */
    /* Parcelable Implementation */
    /* -------------------------------------------------- */
    @Override
    public int describeContents() {
        return 0;
    }

    private Stroke(Parcel in) {
        List<Point2> points = getPoints();
        final int c = in.readInt();
        for (int i = 0; i < c; i++) {
            points.add(in.readParcelable(Point2.class.getClassLoader()));
        }
        smooth = in.readInt() == 1;
        int s = in.readInt();
        // A 0 was written for a null array, which leaves the field null; otherwise the prefixed
        // length sizes the array that readFloatArray fills.
        if (s > 0) {
            lastMid = new float[s];
            in.readFloatArray(lastMid);
        }
        s = in.readInt();
        if (s > 0) {
            lastPoint = new float[s];
            in.readFloatArray(lastPoint);
        }
    }

    public static final Creator<Stroke> CREATOR = new Creator<Stroke>() {
        public Stroke createFromParcel(Parcel in) {
            return new Stroke(in);
        }

        public Stroke[] newArray(int size) {
            return new Stroke[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        List<Point2> points = getPoints();
        dest.writeInt(points.size());
        for (Point2 point : points) {
            dest.writeParcelable(point, flags);
        }
        dest.writeInt(smooth ? 1 : 0);
        if (lastMid != null) {
            dest.writeInt(lastMid.length);
            dest.writeFloatArray(lastMid);
        } else {
            dest.writeInt(0);
        }
        if (lastPoint != null) {
            dest.writeInt(lastPoint.length);
            dest.writeFloatArray(lastPoint);
        } else {
            dest.writeInt(0);
        }
    }

}
