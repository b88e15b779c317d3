/*
 * Stores a drawing tool's stroke width, color and erase flag, keeps a lazily built Paint matching
 * them, and measures the padded box a stroke's points cover. Subclasses call the base draw first,
 * which records how many points have been drawn in stepCount. computeLatestBounds then measures
 * only the points added since that draw. Only the three settings travel through Parcel and copy,
 * so bounds, paint and the counter start fresh.
 */
package com.rentevio.drawing.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.rentevio.drawing.path.Point2;
import com.rentevio.drawing.path.Stroke;

/**临时绘制用的工具*/
@SuppressWarnings("unchecked")
public abstract class BaseShape implements Parcelable{
	/**形状边界*/
	private transient final RectF bounds = new RectF();
	private float strokeWidth;
	private int color;
	private boolean erase;
	private transient Paint paint;

	/**绘制步数*/
	transient int stepCount = 0;

	BaseShape(float strokeWidth, int color){
		this.strokeWidth = strokeWidth;
		this.color = color;
	}

	BaseShape(Parcel in) {
		readFromParcel(in);
		updatePaint();
	}
	
	/**
	 * The one bounds object is reused, so each call overwrites the rectangle returned by the call
	 * before. Only the last steps points are spanned: with 10 points and steps 3, startIndex is 7
	 * and points 7 to 9 are measured.
	 */
	private RectF computeBounds(Stroke stroke, int steps) {
		if (stroke.getPoints().size() < 1 || steps <= 0){
			bounds.setEmpty();
		}else{
			int startIndex = stroke.getPoints().size() - Math.min(stroke.getPoints().size(), steps);
			final Point2 point2 = stroke.getPoints().get(startIndex);
			bounds.left = point2.x;
			bounds.top = point2.y;
			bounds.right = point2.x;
			bounds.bottom = point2.y;
			for (int i = startIndex, size = stroke.getPoints().size(); i < size; i++) {
				final Point2 p = stroke.getPoints().get(i);
				bounds.left = Math.min(p.x, bounds.left);
				bounds.top = Math.min(p.y, bounds.top);
				bounds.right = Math.max(p.x, bounds.right);
				bounds.bottom = Math.max(p.y, bounds.bottom);
			}
			// A line of this width reaches half its width past its centre points, so width 8 grows
			// the box by 4 on every side.
			bounds.left -= getStrokeWidth()/2f;
			bounds.top -= getStrokeWidth()/2f;
			bounds.right += getStrokeWidth()/2f;
			bounds.bottom += getStrokeWidth()/2f;
		}
		return bounds;
	}
	
	/**
	 * 在画布上真实绘制
	 * @param moveToStrokeBounds true，是否根据笔迹的点集合的边界进行移动
	 */
	public RectF draw(Canvas canvas, Stroke stroke, boolean moveToStrokeBounds) {
        stepCount = stroke.getPoints().size();
        return computeBounds(stroke, stepCount);
	}

	/**
	 * 只计算最新绘制点所覆盖的区域，并不真实绘制
	 */
	public RectF computeLatestBounds(Stroke stroke){
		// The +1 keeps the last already drawn point so new segments join it: with stepCount 5 and
		// 8 points, steps is 4 and points 4 to 7 are measured, and with no new points only the
		// last point is.
		return computeBounds(stroke, stroke.getPoints().size() - stepCount + 1);
	}

	/**
	 * 只绘制最后一步所覆盖的区域
	 */
	public RectF drawLatest(Canvas canvas, Stroke stroke, boolean moveToStrokeBounds){
		return draw(canvas, stroke, moveToStrokeBounds);
	}

	/**创建该绘制形状的拷贝*/
	public <T extends BaseShape> T copy(){
		// Gson skips transient fields, so the copy keeps width, color and erase and builds its own
		// Paint on first use.
		Gson serializer = new Gson();
		return (T) serializer.fromJson(serializer.toJson(this), getClass());
	}

	@SuppressWarnings("unused")
	public <T extends BaseShape> T setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		updatePaint();
		return (T) this;
	}

	@SuppressWarnings({"unchecked", "unused"})
	public <T extends BaseShape> T setColor(int color) {
		this.color = color;
		updatePaint();
		return (T) this;
	}

	@SuppressWarnings({"unchecked", "unused"})
	public <T extends BaseShape> T setErase(boolean erase) {
		this.erase = erase;
		updatePaint();
		return (T) this;
	}

	//////////////////////////////////////////
	/// Parcelable
	///
	protected void readFromParcel(Parcel in){
		// Reads in the order writeToParcel writes: width, color, then erase as 1 or 0.
		strokeWidth = in.readFloat();
		color = in.readInt();
		erase = in.readInt() == 1;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public int getColor() {
		return color;
	}

	public boolean isErase() {
		return erase;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	final Paint getPaint() {
		// The Paint is assigned before updatePaint runs, so the getPaint calls inside updatePaint
		// return it instead of recursing again.
		if(paint == null){
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			updatePaint();
		}
		return paint;
	}

	protected void updatePaint(){
		getPaint().setStrokeWidth(getStrokeWidth());
		getPaint().setColor(getColor());
		if(isErase()){
			getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}else{
			getPaint().setXfermode(null);
		}
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeFloat(strokeWidth);
		out.writeInt(color);
		out.writeInt(erase ? 1 : 0);
	}


}
