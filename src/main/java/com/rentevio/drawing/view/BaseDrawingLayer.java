/*
 * Keeps the step list and two bitmaps of the view's size. drawingBitmap is what is shown,
 * including a step still in progress. drawStep replaces or appends the last step and paints its
 * newest part. setSteps rebuilds both bitmaps from a list, and clear empties them. The bitmaps are
 * made on demand, remade when the size changes, and recycled on detach.
 */
package com.rentevio.drawing.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;

import com.rentevio.drawing.path.Step;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws steps into an offscreen bitmap shown in onDraw. Committed steps are also kept in tempBitmap,
 * which erase steps repaint as their backdrop. The handling and hierarchy methods do nothing.
 */
public class BaseDrawingLayer extends AppCompatImageView implements LayerView{
	private final Rect dirtyRect = new Rect();
	private final Paint clearPaint = new Paint();
	private List<Step> drawnSteps;
	private Step currentStep;
	private Bitmap drawingBitmap;
	private Canvas drawingCanvas;
	private Bitmap tempBitmap;
	private Canvas tempCanvas;

	public BaseDrawingLayer(Context context) {
		super(context);
		//画笔
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	@Override
	public void setHandling(boolean handling) {

	}

	@Override
	public boolean isHandling() {
		return false;
	}

	@Override
	public void setCanHandle(boolean canHandle) {

	}

	@Override
	public boolean canHandle() {
		return false;
	}

	public void setLayerHierarchy(int layerHierarchy) {

	}

	@Override
	public int getLayerHierarchy() {
		return 0;
	}

	private BaseDrawingLayer setCurrentStep(Step currentStep) {
		this.currentStep = currentStep;
		return this;
	}

	/**
	 * ensureBitmaps runs first so a changed size is applied before both bitmaps are cleared to
	 * transparent.
	 */
	private void reset() {
		getDrawnSteps().clear();
		setCurrentStep(null);
		ensureBitmaps();
		if (getDrawingCanvas() != null) {
			getDrawingCanvas().drawColor(0, PorterDuff.Mode.CLEAR);
		}
		if (getTempCanvas() != null) {
			getTempCanvas().drawColor(0, PorterDuff.Mode.CLEAR);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		release();
	}

	private void release() {
		drawingCanvas = null;
		if (drawingBitmap != null) {
			drawingBitmap.recycle();
			drawingBitmap = null;
		}
		tempCanvas = null;
		if (tempBitmap != null) {
			tempBitmap.recycle();
			tempBitmap = null;
		}
	}

	public List<Step> getDrawnSteps() {
		if (drawnSteps == null) {
			drawnSteps = new ArrayList<Step>();
		}
		return drawnSteps;
	}

	private void ensureBitmaps() {
		// Until the view has a width and height, for example before layout, no bitmaps exist and
		// callers find null canvases.
		if (getWidth() <= 0 || getHeight() <= 0) return;
		try {
			if (getDrawingBitmap() == null) {
				setDrawingBitmap(Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888));
				setDrawingCanvas(new Canvas(getDrawingBitmap()));
			} else if ((getDrawingBitmap().getWidth() != getWidth()) || (getDrawingBitmap().getHeight() != getHeight())) {
				getDrawingBitmap().recycle();
				System.gc();
				setDrawingBitmap(Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888));
				setDrawingCanvas(new Canvas(getDrawingBitmap()));
			}
		} catch (Exception e) {
			if (!(e instanceof IllegalArgumentException)) {
				e.printStackTrace();
			}
		}

		try {
			if (getTempBitmap() == null) {
				setTempBitmap(Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888));
				setTempCanvas(new Canvas(getTempBitmap()));
			} else if ((getTempBitmap().getWidth() != getWidth()) || (getTempBitmap().getHeight() != getHeight())) {
				getTempBitmap().recycle();
				System.gc();
				setTempBitmap(Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888));
				setTempCanvas(new Canvas(getTempBitmap()));
			}
		} catch (Exception e) {
			if (!(e instanceof IllegalArgumentException)) {
				e.printStackTrace();
			}
		}
	}

	private Bitmap getDrawingBitmap() {
		return drawingBitmap;
	}

	private Canvas getDrawingCanvas() {
		return drawingCanvas;
	}

	private Bitmap getTempBitmap() {
		return tempBitmap;
	}

	private Canvas getTempCanvas() {
		return tempCanvas;
	}

	private void setDrawingBitmap(Bitmap bitmap) {
		drawingBitmap = bitmap;
	}

	private void setDrawingCanvas(Canvas canvas) {
		drawingCanvas = canvas;
	}

	private void setTempBitmap(Bitmap bitmap) {
		tempBitmap = bitmap;
	}

	private void setTempCanvas(Canvas canvas) {
		tempCanvas = canvas;
	}


	@Override
	public RectF drawStep(Step step) {
		RectF dirty = null;
		final List<Step> steps = getDrawnSteps();
		// Only the last entry is matched by id, so repeated calls for a stroke that is still
		// growing replace one entry instead of adding more.
		if (steps.size() > 0 && steps.get(steps.size()-1).getId() == step.getId()) {
			steps.remove(steps.size() - 1);
		}
		steps.add(step);
		setCurrentStep(step);
		ensureBitmaps();
		// The step is already recorded, so with no canvases it is kept and null is returned.
		if (getDrawingCanvas() == null || getTempCanvas() == null) return dirty;

		// 该步擦除笔在之前步骤的笔迹上一次性绘制完成
		RectF bounds = step.getTool().computeLatestBounds(step.getStroke());
		// The bounds are taken before drawing because drawing moves the tool's stepCount to the
		// current point count. Widening by half a pixel before rounding keeps soft edges inside:
		// left 10.2 becomes 9.7, which rounds to 10.
		bounds.inset(-0.5f, -0.5f);
		dirtyRect.set(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom));
		if (step.getTool().isErase()) {
			// Erasing clears the area, repaints the committed content into a layer, then draws the
			// whole erase stroke over it.
			getDrawingCanvas().drawRect(dirtyRect, clearPaint); //去掉之前的
			getDrawingCanvas().saveLayer(dirtyRect.left, dirtyRect.top, dirtyRect.right, dirtyRect.bottom, null, Canvas.ALL_SAVE_FLAG);
			getDrawingCanvas().drawBitmap(getTempBitmap(), 0, 0, null);
			// The whole stroke is drawn, not only its newest part, because repainting tempBitmap
			// brings back pixels that earlier segments of this uncommitted erase had removed.
			dirty = step.getTool().draw(getDrawingCanvas(), step.getStroke(), false);
		} else {
			getDrawingCanvas().saveLayer(dirtyRect.left, dirtyRect.top, dirtyRect.right, dirtyRect.bottom, null, Canvas.ALL_SAVE_FLAG);
			// For ordinary strokes only the points since the last call are added to what the
			// bitmap already holds.
			dirty = step.getTool().drawLatest(getDrawingCanvas(), step.getStroke(), false);
		}
		step.getBounds().setBounds(dirty);
		getDrawingCanvas().restore();
		// A step reaches tempBitmap only once it is committed, so an unfinished stroke never
		// enters the backdrop that erasing repaints.
		if (step.isCommitted()) {
			getTempCanvas().save();
			// Committed steps are drawn in full on the temp canvas, limited to the step's bounds.
			getTempCanvas().clipRect(dirty);
			step.getTool().draw(getTempCanvas(), step.getStroke(), false);
			getTempCanvas().restore();
		}
		invalidate(dirtyRect);
		return dirty;
	}

	@Override
	public void clear() {
		reset();
		invalidate();
	}

	@Override
	public void setSteps(List<Step> steps) {
		// Committed steps are replayed in list order into tempBitmap, and tempBitmap is then
		// copied onto drawingBitmap. After that only the last step is drawn, and only if it is
		// uncommitted.
		reset();
		getDrawnSteps().addAll(steps);
		if (steps.size() > 0) {
			setCurrentStep(steps.get(steps.size() - 1));
			for (Step step : steps) {
				if (step.isCommitted()) {
					// Before layout the temp canvas is null; a tool such as PathShape then only
					// computes bounds.
					RectF dirty = step.getTool().draw(this.getTempCanvas(), step.getStroke(), false);
					step.getBounds().setBounds(dirty);
				}
			}
			// Before layout there is no canvas; the steps are kept and drawn with the first size.
			if (getDrawingCanvas() != null) {
				getDrawingCanvas().drawBitmap(getTempBitmap(), 0f, 0f, null);
			}
			Step step = getCurrentDrawingStep();
			// Uncommitted steps other than the last stay in the list but are not drawn.
			if (!step.isCommitted()) {
				final RectF dirty = step.getTool().draw(getDrawingCanvas(), step.getStroke(), false);
				step.getBounds().setBounds(dirty);
			}
			invalidate();
		}
	}

	@Override
	public Step getCurrentDrawingStep() {
		return currentStep;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getDrawingBitmap() != null) {
			// The stroke bitmap is drawn at the origin, over whatever the image view itself shows.
			canvas.drawBitmap(getDrawingBitmap(), 0f, 0f, null);
		}
	}
}
