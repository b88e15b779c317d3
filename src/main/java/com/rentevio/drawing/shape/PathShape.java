/*
 * Draws a stroke as a round-capped polyline, or as a filled dot when it has a single point. draw
 * renders every point, and drawLatest renders from the last previously drawn point on. Either can
 * shift the path so the stroke's bounds begin at the canvas origin.
 */
package com.rentevio.drawing.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.rentevio.drawing.path.Point2;
import com.rentevio.drawing.path.Stroke;

import java.util.List;

/**使用笔迹来绘制实现的工具*/
public class PathShape extends BaseShape{
	private transient Path path;

	public PathShape() {
		this(0, 0);
	}

	public PathShape(float strokeWidth, int color) {
		super(strokeWidth, color);
	}

	@Override
	protected void updatePaint() {
		super.updatePaint();
		final Paint paint = getPaint();
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	private void drawPath(Canvas canvas, List<Point2> points, int startIndex, float dx, float dy) {
		if(path == null) path = new Path();
		// One point would give a zero-length line, so it becomes a filled circle whose diameter is
		// the stroke width. The style is set on each call because both branches share one Paint.
		if(points.size() == 1){
			getPaint().setStyle(Paint.Style.FILL);
			final Point2 p = points.get(0);
			path.reset();
			path.addCircle(p.x, p.y, getStrokeWidth() / 2f, Path.Direction.CW);
		}else if(points.size() > 1){
			getPaint().setStyle(Paint.Style.STROKE);
			final Point2 p0 = points.get(startIndex);
			path.reset();
			path.moveTo(p0.x, p0.y);
			for (int i = startIndex+1; i < points.size(); i++) {
				final Point2 p = points.get(i);
				path.lineTo(p.x, p.y);
			}
		}else return;
		// With moveToStrokeBounds and bounds left 40, top 12, every point shifts by (-40, -12).
		path.offset(dx, dy);
		canvas.drawPath(path, getPaint());
	}

	@Override
	public RectF draw(Canvas canvas, Stroke stroke, boolean moveToStrokeBounds) {
		final RectF dirtyRect = super.draw(canvas, stroke, moveToStrokeBounds);
		// With a null canvas the bounds are still computed and returned, so a stroke can be
		// measured without drawing it.
		if(canvas == null) return dirtyRect;
		float dx=0, dy=0;
		List<Point2> points;
		if(moveToStrokeBounds){
			dx = -dirtyRect.left;
			dy = -dirtyRect.top;
			points = stroke.getPoints();
		}else{
			points = stroke.getPoints();
		}
		drawPath(canvas, points, 0, dx, dy);
		return dirtyRect;
	}

	@Override
	public RectF drawLatest(Canvas canvas, Stroke stroke, boolean moveToStrokeBounds) {
		// This is read before super.drawLatest, which resets stepCount to the point count. With 5
		// points drawn and 8 now, the path runs from point 4 to point 7.
		final int startIndex = Math.max(0, stepCount - 1);
		final RectF dirtyRect = super.drawLatest(canvas, stroke, moveToStrokeBounds);
		float dx=0, dy=0;
		List<Point2> points;
		if(moveToStrokeBounds){
			dx = -dirtyRect.left;
			dy = -dirtyRect.top;
			points = stroke.getPoints();
		}else{
			points = stroke.getPoints();
		}
		drawPath(canvas, points, startIndex, dx, dy);
		return dirtyRect;
	}

	///////////////////////////////////////
	///	 Parcelable
	///
	private PathShape(Parcel in) {
		super(in);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return super.describeContents();
	}

	public static final Parcelable.Creator<PathShape> CREATOR = new Parcelable.Creator<PathShape>() {
		@Override
		public PathShape createFromParcel(Parcel parcel) {
			return new PathShape(parcel);
		}

		@Override
		public PathShape[] newArray(int i) {
			return new PathShape[i];
		}
	};
}
