/*
 * A FrameLayout that draws its children through a zoom-and-pan Matrix and turns raw touches into
 * drawing, erasing and transform gestures, which reach subclasses through empty protected hooks.
 * onTouchEvent first decides, per gesture, whether the fingers draw, erase or only transform, and
 * maps draw and erase positions back into content coordinates through the inverse matrix. It then
 * pans by the movement of the pointers' average, while ScaleGestureDetector zooms between 1x and
 * 2x. Panning is clamped so the content keeps covering the view, and a one-finger pull past the
 * left or right edge with drawing off is reported as a damped slide offset that springs back
 * later. The static scratch arrays are shared by every instance, so a returned point must be read
 * before the next mapping call.
 */
package com.rentevio.drawing;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.rentevio.drawing.util.ColorUtils;

/**
 * 支持缩放和平移的布局
 */
class ZoomPanLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Shared scratch buffers. mapToContent and both averaging methods return pointOut itself, and
     * the next call overwrites it.
     */
    private static final float[] pointIn = new float[2];
    private static final float[] pointOut = new float[2];
    /**
     * Largest slide offset a pull past an edge can reach, 72 dp.
     */
    private static final float edgeLimit = ColorUtils.dpToPx(72);
    private static final float[] matrixValues = new float[9];
    private static final Matrix inverseMatrix = new Matrix();
    /**
     * Maps content to view coordinates. getMatrix hands out this same object.
     */
    private final Matrix matrix = new Matrix();
    private final int[] screenLocation = new int[2];
    /**
     * In AUTO mode, lets a large contact area start erasing.
     */
    protected boolean useTouchSize = false;
    protected boolean clampToBounds = true;
    /**
     * Gates panning, zooming and the double-tap reset. A stylus touch sets it to false, and only
     * setTransformEnabled sets it back.
     */
    private boolean transformEnabled;
    /**
     * Pan baseline: the previous average pointer position, valid only while hasLastFocus is true.
     */
    private boolean hasLastFocus;
    private float lastX;
    private float lastY;
    /**
     * The value read during a gesture. Changes requested mid-gesture wait in pendingDrawingEnabled
     * until the touch ends.
     */
    private boolean drawingEnabled;
    private Boolean pendingDrawingEnabled;
    /**
     * True when this view's on-screen location is (0,0); the matrix is used for drawing, scaling
     * and panning only then.
     */
    private boolean originAligned;
    private OperationMode operationMode = OperationMode.AUTO;
    /**
     * True from the event that starts erasing until UP or CANCEL, and it keeps the erase decision
     * from being made again.
     */
    private boolean erasing;
    private ScaleGestureDetector scaleDetector;
    private float touchRadius;
    private int activePointerId;
    /**
     * False only while a draw stroke is live and still taking moves. It turns true once the stroke
     * is resolved as Transform, Erase, Draw or Cancel, so no second action is sent.
     */
    private boolean actionStarted;
    private float touchX;
    private float touchY;
    /**
     * Pointer count of the previous event. A change resets the pan baseline and settles any edge
     * pull.
     */
    private int lastPointerCount;
    /**
     * Content point under the pinch focus when scaling began.
     */
    private float focusX;
    private float focusY;
    private GestureDetector gestureDetector;
    /**
     * Which edge a pull is on: START, END or NO_GRAVITY.
     */
    private int edgeSide = Gravity.NO_GRAVITY;
    private float edgeOffset;
    private boolean touching;
    private ValueAnimator settleAnimator;
    /**
     * Set by requestCancel and used up at the end of the next touch event handled while drawing is
     * on.
     */
    private boolean cancelRequested;

    // ────────────────────── 构造 ──────────────────────

    public ZoomPanLayout(Context context) {
        this(context, null);
    }

    public ZoomPanLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomPanLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setDrawingEnabled(true);
        // Quick scale (double-tap-and-drag zoom) is off, leaving double tap to the GestureDetector
        // below, which resets the view only when transforming is on and drawing is off.
        scaleDetector = new ScaleGestureDetector(context, this);
        scaleDetector.setQuickScaleEnabled(false);
        touchRadius = ColorUtils.dpToPx(48);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (transformEnabled && !drawingEnabled) {
                    resetMatrix();
                }
                return true;
            }
        });
    }

    /**
     * 请求取消当前动作
     */
    protected void requestCancel() {
        // If a stroke is still live at that point, it is ended with a Cancel action.
        this.cancelRequested = true;
    }

    private void sendAction(MotionEvent event, TouchAction action) {
        // If the tracked pointer has left the event, the last stored touch position is used.
        int index = event.findPointerIndex(this.activePointerId);
        if (index != -1) {
            this.touchX = event.getX(index);
            this.touchY = event.getY(index);
        }
        float[] mapped = this.mapToContent(this.touchX, this.touchY);
        this.onTouchAction(mapped[0], mapped[1], action);
    }

    /**
     * 触摸动作回调
     */
    protected void onTouchAction(float x, float y, TouchAction action) {
    }

    protected void onTouchDown(float x, float y) {

    }

    protected void onRightSlide(int px) {

    }

    private void eraseAt(MotionEvent event, float halfW, float halfH) {
        // The erase centre is the average of all pointers in content coordinates; halfW and halfH
        // pass through unchanged.
        float[] avg = averageMapped(event);
        onEraseAt(avg[0], avg[1], halfW, halfH);
    }

    /**
     * 响应橡皮擦事件
     */
    protected void onEraseAt(float x, float y, float halfW, float halfH) {
    }

    /**
     * 尺寸变化时重置变换
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Any new positive size drops the current zoom and pan.
        if (w > 0 && h > 0) {
            this.resetMatrix();
        }
    }

    /**
     * 开始绘图动作
     */
    private void dispatchDrawStart(MotionEvent event) {
        // Pointer 0 of ACTION_DOWN becomes the tracked pointer for the whole stroke.
        this.activePointerId = event.getPointerId(0);
        this.touchX = event.getX(0);
        this.touchY = event.getY(0);
        float[] mapped = this.mapToContent(this.touchX, this.touchY);
        this.onDrawStart(mapped[0], mapped[1]);
    }

    /**
     * 绘图动作开始
     */
    protected void onDrawStart(float x, float y) {
    }

    /**
     * 绘图动作移动
     */
    private void dispatchDrawMove(MotionEvent event) {
        // Only the tracked pointer is followed, and other fingers do not move the stroke.
        int index = event.findPointerIndex(this.activePointerId);
        if (index != -1) {
            this.touchX = event.getX(index);
            this.touchY = event.getY(index);
        }
        float[] mapped = this.mapToContent(this.touchX, this.touchY);
        this.onDrawMove(mapped[0], mapped[1]);
    }

    /**
     * 绘图动作移动
     */
    protected void onDrawMove(float x, float y) {
    }

    protected void onLeftSlide(int px) {

    }

    private void dispatchEraseMove(MotionEvent event) {
        float[] avg = averageMapped(event);
        onEraseMove(avg[0], avg[1]);
    }

    protected void onEraseMove(float x, float y) {

    }

    private void dispatchEraseEnd(MotionEvent event) {
        float[] avg = averageMapped(event);
        onEraseEnd(avg[0], avg[1]);
    }

    protected void onEraseEnd(float x, float y) {

    }

    private float[] averageMapped(MotionEvent event) {
        // Each mapped pair is added to the sums before the next mapToContent call overwrites
        // pointOut. Example: pointers mapped to (10,20) and (30,40) give (20,30).
        int count = event.getPointerCount();
        float sumX = 0, sumY = 0;
        for (int i = 0; i < count; i++) {
            float[] mapped = this.mapToContent(event.getX(i), event.getY(i));
            sumX += mapped[0];
            sumY += mapped[1];
        }
        pointOut[0] = sumX / count;
        pointOut[1] = sumY / count;
        return pointOut;
    }

    private float[] averageRaw(MotionEvent event) {
        // Same average as averageMapped but in view coordinates, which is what panning needs.
        int count = event.getPointerCount();
        float sumX = 0, sumY = 0;
        for (int i = 0; i < count; i++) {
            sumX += event.getX(i);
            sumY += event.getY(i);
        }
        pointOut[0] = sumX / count;
        pointOut[1] = sumY / count;
        return pointOut;
    }

    /**
     * 边缘回弹动画
     *
     * @param mode 边缘方向
     * @param from 起始值
     * @param to   结束值
     */
    private void animateEdge(final int mode, int from, int to) {
        // Replaces any running settle animation, then feeds the offset from `from` to `to` over
        // 100 ms to onLeftSlide for START or onRightSlide for END.
        cancelAnimation();
        this.settleAnimator = ValueAnimator.ofInt(from, to);
        this.settleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        this.settleAnimator.setDuration(100L);
        this.settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                if (mode == Gravity.START) {
                    ZoomPanLayout.this.onLeftSlide(val);
                } else if (mode == Gravity.END) {
                    ZoomPanLayout.this.onRightSlide(val);
                }
            }
        });
        this.settleAnimator.start();
    }

    /**
     * 取消
     */
    private void cancelAnimation() {
        if (settleAnimator != null) {
            settleAnimator.cancel();
            settleAnimator = null;
        }
    }

    private void settleEdge() {
        // Called when the pointer count changes, when panning stops and when the gesture ends.
        if (this.edgeOffset > 0) {
            // The animator already holds the start value, so the edge state is cleared right away.
            this.animateEdge(this.edgeSide, Math.round(this.edgeOffset), 0);
            this.edgeOffset = 0;
        }
        // A pull already dragged back to a zero offset ends as well.
        this.edgeSide = Gravity.NO_GRAVITY;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // scaleAround rebuilds the matrix as a pure scale around the content focus saved at scale
        // begin. The translation then moves that point under the current focus, so, clamping
        // aside, the content first touched stays under the fingers. Erasing blocks zoom.
        if (this.transformEnabled && !this.erasing) {
            this.scaleAround(detector.getScaleFactor(), this.focusX, this.focusY);
            this.translateClamped(detector.getFocusX() - this.focusX, detector.getFocusY() - this.focusY);
            super.invalidate();
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        float[] mapped = this.mapToContent(detector.getFocusX(), detector.getFocusY());
        this.focusX = mapped[0];
        this.focusY = mapped[1];
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    /**
     * 应用变换
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Canvas.setMatrix replaces the canvas matrix instead of combining with it, so the
        // transform is used only at the screen origin. Elsewhere the children draw untransformed.
        if (originAligned) {
            canvas.save();
            canvas.setMatrix(matrix);
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }
    }

    /**
     * 是否可以绘图
     */
    public boolean isDrawingEnabled() {
        return drawingEnabled;
    }

    /**
     * 是否可以绘图
     */
    public void setDrawingEnabled(boolean enabled) {
        // During a touch the new value only waits and takes effect at UP or CANCEL, so one gesture
        // never switches between drawing and transforming; outside a touch it applies at once.
        this.pendingDrawingEnabled = enabled;
        if (!this.touching) {
            this.drawingEnabled = enabled;
            this.pendingDrawingEnabled = null;
        }
    }

    protected void applyPendingDrawing() {
        if (this.pendingDrawingEnabled != null) {
            this.drawingEnabled = this.pendingDrawingEnabled;
            this.pendingDrawingEnabled = null;
        }
    }

    protected float[] mapToContent(float viewX, float viewY) {
        // The inverse is computed on every call. Example: with scale 2 and no translation, view
        // (100,60) maps to content (50,30).
        pointIn[0] = viewX;
        pointIn[1] = viewY;
        matrix.invert(inverseMatrix);
        inverseMatrix.mapPoints(pointOut, pointIn);
        return pointOut;
    }

    /**
     * 检测是否发生偏移改变
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // originAligned is computed again only when the layout actually changed.
        if (changed) {
            this.getLocationOnScreen(screenLocation);
            this.originAligned = screenLocation[0] == 0 && screenLocation[1] == 0;
        }
    }

    protected void resetMatrix() {
        matrix.reset();
        super.invalidate();
    }

    protected void setMatrix(Matrix value) {
        matrix.set(value);
        super.invalidate();
    }

    protected void onMatrixChanged(Matrix matrix) {

    }

    // ────────────────────── 变换参数 ──────────────────────

    protected void panBy(float deltaX, float deltaY) {
        this.translateClamped(deltaX, deltaY);
        super.invalidate();
    }

    private void scaleAround(float factor, float pivotX, float pivotY) {
        if (this.originAligned) {
            // The factor multiplies the current scale, and the result is clamped to between 1 and
            // 2. setScale then replaces the whole matrix, dropping any translation, which onScale
            // adds back. Example: scale 1.8 with factor 1.25 gives 2.25, clamped to 2.
            float newScale = this.getSurfaceScale() * factor;
            if (newScale < 1.0F) {
                newScale = 1.0F;
            } else if (newScale > 2.0F) {
                newScale = 2.0F;
            }
            factor = newScale;
            matrix.setScale(factor, factor, pivotX, pivotY);
        }
    }

    private void translateClamped(float deltaX, float deltaY) {
        if (this.originAligned) {
            // After the translation, the content point under each view corner is checked. A point
            // outside the content means a gap, and translating by its overshoot times the scale
            // pulls the content back.
            matrix.postTranslate(deltaX, deltaY);
            if (this.clampToBounds) {
                float newOffset;
                // A negative coordinate means the content moved right or down past the top-left
                // corner. Example: at scale 2, a value of -10 gives a shift of -20 px.
                float[] mapped = this.mapToContent(0.0F, 0.0F);
                if (mapped[0] < 0.0F) {
                    matrix.postTranslate(mapped[0] * this.getSurfaceScale(), 0.0F);
                    // A one-finger pan with drawing off and no pull under way, moving more than 5
                    // px right into the left edge, starts a pull on the START side.
                    if (!this.drawingEnabled && this.lastPointerCount == 1 && this.edgeOffset == 0.0F && deltaX > 5.0F) {
                        this.edgeSide = Gravity.START;
                    }
                }
                if (mapped[1] < 0.0F) {
                    matrix.postTranslate(0.0F, mapped[1] * this.getSurfaceScale());
                }
                int viewW = this.getWidth();
                int viewH = this.getHeight();
                // The content point under the bottom-right corner beyond the view size means the
                // content moved left or up, leaving a gap at the right or bottom.
                mapped = this.mapToContent(viewW, viewH);
                if (mapped[0] > viewW) {
                    matrix.postTranslate((mapped[0] - viewW) * this.getSurfaceScale(), 0.0F);
                    if (!this.drawingEnabled && this.lastPointerCount == 1 && this.edgeOffset == 0.0F && deltaX < -5.0F) {
                        this.edgeSide = Gravity.END;
                    }
                }
                if (mapped[1] > viewH) {
                    matrix.postTranslate(0.0F, (mapped[1] - viewH) * this.getSurfaceScale());
                }
                // A pull grows by a third of the finger movement up to edgeLimit and shrinks when
                // the finger moves back, never below 0. Each step reaches the slide hook in whole
                // pixels. Example: 30 px of drag past the left edge gives an offset of 10.
                if (this.edgeSide == Gravity.START) {
                    if (deltaX > 0.0F) {
                        if (this.edgeOffset < edgeLimit) {
                            newOffset = Math.min(edgeLimit, this.edgeOffset + deltaX / 3.0F);
                            this.edgeOffset = newOffset;
                            this.onLeftSlide(Math.round(newOffset));
                        }
                    } else if (this.edgeOffset > 0.0F) {
                        newOffset = Math.max(0.0F, this.edgeOffset + deltaX / 3.0F);
                        this.edgeOffset = newOffset;
                        this.onLeftSlide(Math.round(newOffset));
                    }
                } else if (this.edgeSide == Gravity.END) {
                    if (deltaX > 0.0F) {
                        if (this.edgeOffset > 0.0F) {
                            newOffset = Math.max(0.0F, this.edgeOffset - deltaX / 3.0F);
                            this.edgeOffset = newOffset;
                            this.onRightSlide(Math.round(newOffset));
                        }
                    } else if (this.edgeOffset < edgeLimit) {
                        newOffset = Math.min(edgeLimit, this.edgeOffset - deltaX / 3.0F);
                        this.edgeOffset = newOffset;
                        this.onRightSlide(Math.round(newOffset));
                    }
                }
            }
            // Reported after every translation while aligned, even one clamped back to nothing.
            this.onMatrixChanged(matrix);
        }
    }

    private float getSurfaceScale() {
        matrix.getValues(matrixValues);
        // Reading only the x scale is enough because scaleAround always scales both axes by the
        // same factor.
        return matrixValues[Matrix.MSCALE_X];
    }

    boolean isTouching() {
        return this.touching;
    }

    @Override
    public Matrix getMatrix() {
        // The live matrix itself: a caller that changes it alters the transform without an
        // invalidate.
        return matrix;
    }

    // ────────────────────── onTouchEvent ──────────────────────

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false when disabled; otherwise every event is consumed.
        if (!this.isEnabled()) {
            return false;
        }
        final int count = event.getPointerCount();
        final int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            this.touching = true;
            float[] mapped = this.mapToContent(event.getX(), event.getY());
            this.onTouchDown(mapped[0], mapped[1]);
        }

        boolean stylus = false;
        // Any stylus pointer turns transforms off, and in AUTO mode it also stops erasing from
        // starting.
        for (int i = 0; i < count; i++) {
            if (event.getToolType(i) == MotionEvent.TOOL_TYPE_STYLUS) {
                stylus = true;
                this.setTransformEnabled(false);
                break;
            }
        }

        if (this.drawingEnabled) {
            /* ---- 橡皮擦 ---- */
            if (!this.erasing && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
                float halfH = this.touchRadius;
                float halfW = halfH;
                boolean startErase = false;

                // ERASE mode always erases with a touchRadius box and DRAW never erases; AUTO
                // decides from contact size and pointer count.
                if (this.operationMode == OperationMode.ERASE) {
                    startErase = true;
                } else if (this.operationMode == OperationMode.AUTO) {
                    // A contact larger than touchRadius on either axis starts erasing, with half
                    // sizes twice that contact's major and minor axes.
                    if (this.useTouchSize) {
                        for (int i = 0; i < count; i++) {
                            float major = event.getTouchMajor(i);
                            float minor = event.getTouchMinor(i);
                            if (major > this.touchRadius || minor > this.touchRadius) {
                                startErase = true;
                                halfW = major * 2;
                                halfH = minor * 2;
                                break;
                            }
                        }
                    }
                    // More than two pointers erase with a box of three times touchRadius,
                    // overriding the contact-size box.
                    if (count > 2) {
                        startErase = true;
                        halfW = this.touchRadius * 3;
                        halfH = this.touchRadius * 3;
                    }
                    if (stylus) {
                        startErase = false;
                    }
                }

                if (startErase) {
                    this.erasing = true;
                    // An erase starting after DOWN while a stroke is live first ends that stroke
                    // with an Erase action. One starting on DOWN is marked as started in the
                    // switch below instead.
                    if (!this.actionStarted && action != MotionEvent.ACTION_DOWN) {
                        this.actionStarted = true;
                        this.sendAction(event, TouchAction.Erase);
                    }
                    this.eraseAt(event, halfW, halfH);
                }
            }

            /* ---- 多指操作开始 ---- */
            if (action == MotionEvent.ACTION_POINTER_DOWN && !this.actionStarted) {
                this.actionStarted = true;
                this.sendAction(event, TouchAction.Transform);
            }

            /* ---- 事件分发 ---- */
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (this.erasing) {
                        this.actionStarted = true;
                    } else {
                        this.actionStarted = false;
                        this.dispatchDrawStart(event);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // dispatchEraseMove also runs on the same MOVE event in which erasing started,
                    // right after eraseAt.
                    if (this.erasing) {
                        this.dispatchEraseMove(event);
                    } else if (!this.actionStarted) {
                        this.dispatchDrawMove(event);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // UP or CANCEL ends erasing, or else resolves a live stroke as Draw or as
                    // Cancel.
                    if (this.erasing) {
                        this.erasing = false;
                        this.dispatchEraseEnd(event);
                    } else if (!this.actionStarted) {
                        this.actionStarted = true;
                        this.sendAction(event, action == MotionEvent.ACTION_CANCEL ? TouchAction.Cancel : TouchAction.Draw);
                    }
                    break;
            }

            if (this.cancelRequested) {
                this.cancelRequested = false;
                if (!this.actionStarted) {
                    this.actionStarted = true;
                    this.sendAction(event, TouchAction.Cancel);
                }
            }
        }

        /* ---- 平移 / 缩放 ---- */
        this.gestureDetector.onTouchEvent(event);
        this.scaleDetector.onTouchEvent(event);
        // Adding or lifting a finger moves the pointer average. Resetting the baseline here keeps
        // that jump from becoming a pan.
        if (this.lastPointerCount != count) {
            this.lastPointerCount = count;
            this.hasLastFocus = false;
            this.settleEdge();
        }
        // No panning while erasing, with transforms off, or while drawing a live stroke, unless
        // exactly two pointers are down.
        if (this.erasing || !this.transformEnabled || this.drawingEnabled && !this.actionStarted && count != 2) {
            this.lastPointerCount = 0;
            this.hasLastFocus = false;
            this.settleEdge();
        } else {
            // Pans by the movement of the raw average; the first event after a reset only records
            // it. Example: an average moving from (100,200) to (110,195) gives panBy(10,-5).
            float[] avg = this.averageRaw(event);
            float cx = avg[0];
            float cy = avg[1];
            if (this.hasLastFocus) {
                this.panBy(cx - this.lastX, cy - this.lastY);
            } else {
                this.hasLastFocus = true;
            }
            this.lastX = cx;
            this.lastY = cy;
        }
        // 触摸结束，应用挂起的绘图开关
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            // The gesture is over: the pan state is cleared, any waiting drawing switch is applied
            // and an edge pull springs back.
            this.lastPointerCount = 0;
            this.hasLastFocus = false;
            this.touching = false;
            this.applyPendingDrawing();
            this.settleEdge();
        }

        return true;
    }

    /**
     * Draw ends a stroke normally, Transform when a second finger joins, Erase when erasing takes
     * over, and Cancel on cancel or a requested cancel.
     */
    protected enum TouchAction {
        Draw, Transform, Erase, Cancel
    }

    /**
     * AUTO picks erasing from contact size and pointer count, DRAW never erases and ERASE always
     * does.
     */
    enum OperationMode {
        AUTO, DRAW, ERASE
    }

    void setOperationMode(OperationMode mode) {
        operationMode = mode;
    }

    void setTransformEnabled(boolean enabled) {
        transformEnabled = enabled;
    }
}
