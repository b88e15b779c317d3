/*
 * Provides a drawing surface on top of ZoomPanLayout that stacks a background ImageView, a
 * container of per-shape layers, a base drawing layer and an eraser preview. Touch callbacks from
 * the parent become Steps in a StepHistory document. Plain and eraser strokes are prepended, while
 * with layering on a new stroke gets its own DrawingLayer, and touches on an existing layer's
 * shape become Transform steps that drag or scale it. Finished steps go to DrawingHistory, which
 * also serializes the data. Undo, redo, clear and reset change the document and then rebuild the
 * layers, and listeners learn of step, gesture and undo/redo state changes.
 */
package com.rentevio.drawing;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.rentevio.drawing.path.ElementBounds;
import com.rentevio.drawing.path.Step;
import com.rentevio.drawing.path.StepHistory;
import com.rentevio.drawing.shape.BaseShape;
import com.rentevio.drawing.shape.PathShape;
import com.rentevio.drawing.util.ColorUtils;
import com.rentevio.drawing.view.BaseDrawingLayer;
import com.rentevio.drawing.view.DrawingLayer;
import com.rentevio.drawing.view.LayerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 可以画图的视图
 */
public class DrawingView extends ZoomPanLayout {

    /**
     * Holds only the per-shape DrawingLayers; the base layer and eraser preview are added directly
     * to this view above it.
     */
    private FrameLayout layerContainer;
    /**
     * rebuildLayers gives this layer every pending step whose bounds id is 0; it is never in
     * layerViews.
     */
    private LayerView baseLayer;
    /**
     * 图层列表
     */
    private List<LayerView> layerViews;
    /**
     * 背景图
     */
    private ImageView imageView;
    /**
     * 橡皮预览图
     */
    private ImageView eraserView;
    /**
     * 历史记录管理器
     */
    private DrawingHistory historyManager;
    /**
     * 文档
     */
    private StepHistory document;
    /**
     * 笔刷
     */
    private BaseShape brush;

    /**
     * Reloaded by every resetBaseImage; it is also written into the serialized data through string
     * concatenation, so a null URI is stored as "null".
     */
    private Uri imageUri;
    /**
     * While set, transform stays off, including after each drawing finishes in
     * applyPendingDrawing.
     */
    private boolean markMode;
    /**
     * While true, ensureLayersReady schedules no layer rebuild.
     */
    private boolean saving;
    // 是否自动保存状态
    private boolean autoSaveState;

    /**
     * 已有图片的宽高比
     */
    private float imageAspectRatio;
    /**
     * 当前正在绘制的笔画
     */
    private Step currentStep;
    /**
     * Transform step that pinch and zoom-key scaling keep changing; onScaleEnd clears it so the
     * next pinch starts a new step.
     */
    private Step transformStep;

    public DrawingView(Context context) {
        super(context);
        initView(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * Reads the attributes, then adds the children in stacking order: background image, layer
     * container, base layer and eraser preview last, so the eraser shows above all drawing.
     */
    private void initView(Context context, AttributeSet attrs) {
        setTransformEnabled(true);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrawingView);
        // clampToBounds also decides below whether children are clipped to this view.
        clampToBounds = a.getBoolean(R.styleable.DrawingView_boundary_detection, true);
        // 是否自动保存状态
        autoSaveState = a.getBoolean(R.styleable.DrawingView_auto_save_state, false);
        useTouchSize = a.getBoolean(R.styleable.DrawingView_eraser_auto, false);
        a.recycle();

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(imageView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        layerContainer = new FrameLayout(context);
        addView(layerContainer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // 创建可以画图的基础图层
        baseLayer = new BaseDrawingLayer(context);
        addView((View) baseLayer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        addView(getEraserView());
        setClipChildren(clampToBounds);
        // Touch handling starts on the base layer until a touch selects another layer.
        setHandlingLayer(baseLayer.getLayerHierarchy());

        // 创建画板文档
        document = new StepHistory();
        // The document starts with a committed Clear step. reset() seeds a new document the same
        // way.
        document.prepend().setType(Step.Kind.Clear).setCommitted(true);
        // 历史操作记录
        historyManager = new DrawingHistory(document);

        // Default brush: a 5 dp red path.
        brush = new PathShape(ColorUtils.dpToPx(5), Color.RED);
    }

    /**
     * Each new layer goes on top of the existing per-shape layers and is tracked in layerViews for
     * selection and removal.
     */
    private LayerView createLayer(int layerId) {
        DrawingLayer layer = new DrawingLayer(getContext(), layerId);
        layerContainer.addView(layer);
        getLayerViews().add(layer);
        return layer;
    }

    /**
     * Removes only the first layer with a matching id, and the break ends the loop right after the
     * list is changed.
     */
    private void removeLayer(int layerId) {
        List<LayerView> layerViews = getLayerViews();
        for (LayerView layerView : layerViews) {
            if (layerView.getLayerHierarchy() == layerId) {
                layerContainer.removeView((View) layerView);
                layerViews.remove(layerView);
                break;
            }
        }
    }

    /**
     * Keeps the document order of the pending steps; onTouchAction uses it to restore a layer's
     * content after a discarded touch.
     */
    private List<Step> getStepsForLayer(int layerId) {
        List<Step> stepList = new ArrayList<>();
        for (Step step : document.pendingSteps()) {
            if (step.getBounds().getId() == layerId) {
                stepList.add(step);
            }
        }
        return stepList;
    }

    private LayerView getHandlingLayer() {
        return handlingLayer;
    }

    /**
     * Groups pending steps into lists indexed by bounds id, adding empty lists for the gaps; for
     * example, ids 0, 2, 2 give [[a], [], [b, c]], and index 1 is skipped as empty.
     */
    private void rebuildLayers() {
        List<Step> pendingSteps = document.pendingSteps();
        List<List<Step>> stepMap = new ArrayList<>();
        for (int i = 0; i < pendingSteps.size(); i++) {
            Step step = pendingSteps.get(i);
            while (stepMap.size() <= step.getBounds().getId()) {
                // 补充缺失的层级列表
                stepMap.add(new ArrayList<Step>());
            }
            stepMap.get(step.getBounds().getId()).add(step);
        }

        List<Step> stepList;
        for (int i = 0; i < stepMap.size(); i++) {
            stepList = stepMap.get(i);

            if (stepList.size() == 0) {
                continue;
            }

            if (i == 0) {
                // 基础图层
                baseLayer.setSteps(stepList);
            } else {
                Step step0 = stepList.get(0);
                // A layer view is created only when its group starts with a Draw step; a group
                // that starts with a Transform gets no view.
                if (step0.getType() == Step.Kind.Draw) {
                    LayerView layer = createLayer(step0.getBounds().getId());
                    layer.setSteps(stepList);
                    layer.setCanHandle(isLayerEnabled());
                }
            }
        }
    }

    /**
     * 当前处理的图层
     */
    private LayerView handlingLayer;

    /**
     * Marks the layer with a matching id as handling and clears the flag on all others; when none
     * matches, handlingLayer falls back to baseLayer.
     */
    private void setHandlingLayer(int layerId) {
        handlingLayer = baseLayer;
        for (LayerView layerView : getLayerViews()) {
            layerView.setHandling(layerView.getLayerHierarchy() == layerId);
            if (layerView.isHandling()) {
                handlingLayer = layerView;
            }
        }
    }

    /**
     * @return 橡皮预览图
     */
    private View getEraserView() {
        // Created once, so initView and the erase callbacks all move and size the same view.
        if (eraserView == null) {
            eraserView = new ImageView(getContext());
            eraserView.setBackgroundResource(R.drawable.drawing_layer_eraser);
            eraserView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                .WRAP_CONTENT));
            eraserView.setVisibility(GONE);
        }
        return eraserView;
    }

    /**
     * 如果基础图层尚未获得宽高，100毫秒后再检查一次
     */
    private void ensureLayersReady() {
        // saving is set in onSaveInstanceState and cleared in onRestoreInstanceState or by a new
        // size. No rebuild is scheduled in between.
        if (saving) {
            return; // 要保存了，就不需要刷新了
        }
        // Checks every 100 ms until the base layer has a size, then resets the background and
        // rebuilds all layers from the document.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = (View) baseLayer;
                if (view.getWidth() > 0 && view.getHeight() > 0) {
                    resetBaseImage();
                    rebuildLayers();
                } else {
                    ensureLayersReady();
                }
            }
        }, 100); // 100毫秒检查一次
    }

    /**
     * 重置底层图层
     */
    private void resetBaseImage() {
        // Per-shape layer views are dropped here; rebuildLayers creates them again from the
        // document.
        if (layerViews != null && layerViews.size() > 0) {
            layerContainer.removeAllViews();
            layerViews.clear();
        }
        baseLayer.clear();
        // A null imageUri clears the background image.
        setImageURI(imageUri);
        setHandlingLayer(baseLayer.getLayerHierarchy());
    }

    /**
     * Each notify method forwards to stateListener only when one is set.
     */
    private void notifyStepAdded(Step step) {
        if (stateListener != null) {
            stateListener.onStepAdded(step);
        }
    }

    private void notifyStepUpdated(Step step) {
        if (stateListener != null) {
            stateListener.onStepUpdated(step);
        }
    }

    private void notifyStepRemoved(Step step) {
        if (stateListener != null) {
            stateListener.onStepRemoved(step);
        }
    }

    private void notifyStepChanged(Step step) {
        if (stateListener != null) {
            stateListener.onStepChanged(step);
        }
    }

    private void notifyDrawingStarted() {
        if (stateListener != null) {
            stateListener.onDrawingStarted();
        }
    }

    private void notifyDrawingFinished() {
        if (stateListener != null) {
            stateListener.onDrawingFinished();
        }
    }

    private void notifyLayerAdded(int level) {
        if (stateListener != null) {
            stateListener.onLayerAdded(level);
        }
    }

    private void notifyLayerRemoved(int level) {
        if (stateListener != null) {
            stateListener.onLayerRemoved(level);
        }
    }

    private void notifyMatrixChanged(Matrix matrix) {
        if (stateListener != null) {
            stateListener.onMatrixChanged(matrix);
        }
    }

    //=================================================================
    // 重写父类的方法
    //=================================================================

    @Override
    protected void applyPendingDrawing() {
        super.applyPendingDrawing();
        // 绘制完成
        setTransformEnabled(!markMode);
        // Returns the touch handling to AUTO after each drawing, which undoes the DRAW mode that
        // onTouchDown sets when a shape is selected.
        setOperationMode(OperationMode.AUTO);
        notifyDrawingFinished();
    }

    @Override
    protected void onDrawStart(float x, float y) {
        // In erase mode the whole touch goes through the erase path, with the brush stroke width
        // as both radii.
        if (brush.isErase()) {
            onEraseAt(x, y, brush.getStrokeWidth(), brush.getStrokeWidth());
            return;
        }

        // isLayerEnabled 是否允许分层绘制
        if (isLayerEnabled()) {
            // 分层绘制
            if (getHandlingLayer().getLayerHierarchy() != 0) {
                // 修改已经建立了图层的节点内容，不需要创建新的图层
                // 切换工具为拖拽模式
                ElementBounds bounds = getHandlingLayer().getCurrentDrawingStep().getBounds().copy();
                // Dragging a shape that already has its own layer: a Transform step starts from a
                // copy of the current shape's bounds, and the start rectangle and down point let
                // onDrawMove offset it.
                currentStep = document.addStepAt(getHandlingLayer().getLayerHierarchy())
                    .setType(Step.Kind.Transform).setBounds(bounds);
                startBounds = bounds.toRectF();
                dragBounds = new RectF(startBounds);
                downX = x;
                downY = y;
            } else {
                // 还没有建立图层
                currentStep = document.addStep().setType(Step.Kind.Draw)
                    .setTool(brush.copy());
                // 添加到对应层级列表
                createLayer(currentStep.getBounds().getId());
                requestCancel();
            }
        } else {
            // Without layering, strokes are added through prepend().
            currentStep = document.prepend()
                .setType(Step.Kind.Draw).setTool(brush.copy());
        }

        // The down point is the first point, so a plain tap ends with two points.
        currentStep.getStroke().addPoint(x, y);

        // Handling follows the new step's bounds id, so a layer just created above becomes the
        // target.
        setHandlingLayer(currentStep.getBounds().getId());
        getHandlingLayer().drawStep(currentStep);

        notifyStepAdded(currentStep);
    }

    /**
     * startBounds is the dragged shape's rectangle at touch-down; dragBounds is reused on each
     * move for the shifted position.
     */
    private RectF startBounds, dragBounds;
    private float downX, downY;

    @Override
    protected void onDrawMove(float x, float y) {
        // 执行实际的绘制操作
        if (brush.isErase()) {
            onEraseMove(x, y);
            return;
        }
        currentStep.getStroke().addPoint(x, y);
        if (currentStep.getType() == Step.Kind.Transform) {
            dragBounds.set(startBounds);
            // The rounded total displacement from the down point is applied to the start bounds,
            // never added up per move; for example, a down at (10, 10) and a move to (25.6, 4.2)
            // shift the bounds by (16, -6).
            dragBounds.offset(Math.round(x - downX), Math.round(y - downY));
            currentStep.getBounds().setBounds(dragBounds);
        }
        getHandlingLayer().drawStep(currentStep);
        notifyStepUpdated(currentStep);
    }

    @Override
    protected void onTouchAction(float x, float y, TouchAction action) {
        if (brush.isErase()) {
            onEraseEnd(x, y);
            return;
        }
        // 结束执行绘制操作
        currentStep.getStroke().addPoint(x, y);

        // With fewer than 3 points a Transform is always discarded, and a Draw is discarded only
        // when the action is not TouchAction.Draw; a tap gives exactly 2 points.
        boolean discard = currentStep.getStroke().getPoints().size() < 3 &&
            (currentStep.getType() == Step.Kind.Transform || action != TouchAction.Draw);
        if (discard) { // 放弃这个形状
            document.discardCurrent();
            if (currentStep.getType() == Step.Kind.Draw) { // 移除空图层
                // removeLayer searches only layerViews, so when the base layer is handling,
                // nothing is removed.
                removeLayer(getHandlingLayer().getLayerHierarchy());
            }
            // 恢复图层组件显示内容
            getHandlingLayer().setSteps(getStepsForLayer(getHandlingLayer().getLayerHierarchy()));
        } else {
            // Committing before drawing again and recording in historyManager keeps the layer view
            // and the history in step.
            currentStep.setCommitted(true);
            getHandlingLayer().setCanHandle(isLayerEnabled());
            getHandlingLayer().drawStep(currentStep);
            // 完成绘制操作，记录，以支持撤销
            historyManager.draw(currentStep);
        }

        notifyStateChanged();
        // Committed steps were marked above and are reported as removed. Discarded ones are
        // reported as changed unless already committed.
        if (currentStep.isCommitted()) {
            notifyStepRemoved(currentStep);
        } else {
            notifyStepChanged(currentStep);
        }
    }

    /**
     * The width is the larger radius capped at 144 dp, and the eraser tool is a color-0 PathShape
     * flagged as erase.
     */
    @Override
    protected void onEraseAt(float x, float y, float rx, float ry) {
        // 橡皮擦
        float lineWidth = Math.min(Math.max(rx, ry), ColorUtils.dpToPx(144));
        currentStep = document.prepend().setType(Step.Kind.Draw);
        currentStep.setTool(new PathShape(lineWidth, 0).setErase(true));
        currentStep.getStroke().addPoint(x, y);

        setHandlingLayer(currentStep.getBounds().getId());
        getHandlingLayer().drawStep(currentStep);

        notifyStepAdded(currentStep);

        // 显示橡皮
        ViewGroup.LayoutParams lp = getEraserView().getLayoutParams();
        // The preview is a square one stroke wide, centered on the touch and kept at or right of
        // and below 0; for example, width 40 at x = 10 gives max(10 - 20, 0) = 0.
        lp.width = Math.round(lineWidth);
        lp.height = Math.round(lineWidth);
        getEraserView().setLayoutParams(lp);
        getEraserView().setX(Math.max(x - lp.width / 2, 0));
        getEraserView().setY(Math.max(y - lp.height / 2, 0));
        getEraserView().setVisibility(VISIBLE);
    }

    @Override
    protected void onEraseMove(float x, float y) {
        // Uses the preview size set in onEraseAt, so the square keeps its size while it moves.
        currentStep.getStroke().addPoint(x, y);
        getHandlingLayer().drawStep(currentStep);
        notifyStepUpdated(currentStep);
        // 移动橡皮
        ViewGroup.LayoutParams lp = getEraserView().getLayoutParams();
        getEraserView().setX(Math.max(x - lp.width / 2, 0));
        getEraserView().setY(Math.max(y - lp.height / 2, 0));
    }

    @Override
    protected void onEraseEnd(float x, float y) {
        currentStep.getStroke().addPoint(x, y);
        // The eraser step is committed at touch-up, with no minimum point count, so even a tap is
        // kept.
        currentStep.setCommitted(true);
        getHandlingLayer().drawStep(currentStep);
        notifyStateChanged();
        notifyStepRemoved(currentStep);
        // 隐藏橡皮擦
        getEraserView().setVisibility(GONE);
        // 完成绘制操作，记录，以支持撤销
        historyManager.erase(currentStep);
        // Cleared so that no later callback reuses a finished eraser step.
        currentStep = null;
    }

    @Override
    protected void onLeftSlide(int position) {
        super.onLeftSlide(position);
        // Slide gestures from the parent are passed on to the listener as layer added or removed,
        // with the given position.
        notifyLayerAdded(position);
    }

    @Override
    protected void onRightSlide(int position) {
        super.onRightSlide(position);
        notifyLayerRemoved(position);
    }

    @Override
    protected void onMatrixChanged(Matrix matrix) {
        super.onMatrixChanged(matrix);
        notifyMatrixChanged(matrix);
    }

    /**
     * Every touch first resets handling to the base layer. If layers exist and drawing is enabled,
     * a layer that can be handled and whose current shape contains the point is selected, and the
     * last such layer in the list wins. That switches to DRAW mode with transform off, so the move
     * drags the shape.
     */
    @Override
    protected void onTouchDown(float x, float y) {
        super.onTouchDown(x, y);
        notifyDrawingStarted();

        setHandlingLayer(baseLayer.getLayerHierarchy());
        List<LayerView> layerViews = getLayerViews();
        if (layerViews.size() > 0 && isDrawingEnabled()) {
            for (LayerView layerView : layerViews) {
                if (layerView.canHandle() && layerView.getCurrentDrawingStep().getBounds().contains(x, y)) {
                    // 选中建立图层的形状，切换到拖拽模式
                    setHandlingLayer(layerView.getLayerHierarchy());
                    setTransformEnabled(false);
                    setOperationMode(OperationMode.DRAW);
                }
            }
        }
    }

    //=================================================================
    // Save/Restore
    //=================================================================

    @Override
    protected Parcelable onSaveInstanceState() {
        // Set before saving so that no rebuild is scheduled until restore or a new size clears it.
        saving = true;
        Parcelable superState = super.onSaveInstanceState();
        // Only with auto_save_state does the saved state carry the document, history, brush,
        // image, mark mode and layering flag; otherwise only the parent's state is kept.
        if (autoSaveState) {
            return new DrawingViewState(superState, historyManager, document, brush,
                imageUri, markMode, layerEnabled);
        } else {
            return superState;
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof DrawingViewState) {
            DrawingViewState ss = (DrawingViewState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            // History and document are replaced together so that history keeps working on the
            // restored document.
            historyManager = ss.getHistory();
            document = ss.getCanvas();
            imageUri = ss.getImageUri();
            brush = ss.getPen();
            // The stored lock flag becomes mark mode, which also sets whether transform is
            // allowed.
            setMarkMode(ss.getLocked());
            setLayerEnabled(ss.getLayerEnabled());
            notifyStateChanged();
        } else {
            super.onRestoreInstanceState(state);
        }
        saving = false;
    }

    //=================================================================
    // gestures
    //=================================================================

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The selected shape is scaled before the parent handles the same gesture for zoom.
        scaleCurrentStep(detector.getScaleFactor());
        return super.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        super.onScaleEnd(detector);
        transformStep = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Zoom keys scale the selected shape in 5% steps and consume the key.
        if (KeyEvent.KEYCODE_ZOOM_IN == keyCode) {
            scaleCurrentStep(1.05F);
            return true;
        } else if (KeyEvent.KEYCODE_ZOOM_OUT == keyCode) {
            scaleCurrentStep(0.95F);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //=================================================================
    // Core
    //=================================================================

    /**
     * 是否允许分层绘制
     */
    public boolean isLayerEnabled() {
        return layerEnabled;
    }

    private boolean layerEnabled;

    /**
     * 设置标注模式，标注模式下禁止变换
     */
    public void setMarkMode(boolean markMode) {
        this.markMode = markMode;
        setTransformEnabled(!markMode);
    }

    /**
     * 设置是否允许分层绘制
     */
    public void setLayerEnabled(boolean layerEnabled) {
        this.layerEnabled = layerEnabled;
        // Changing the flag also clears the handling mark on every layer and sets whether each can
        // be selected.
        for (LayerView layerView : getLayerViews()) {
            layerView.setHandling(false);
            layerView.setCanHandle(layerEnabled);
        }
    }

    /**
     * 撤销一个操作
     */
    public void undo() {
        // Ignored during a touch, so a step in progress is never mixed with a history change.
        if (isTouching()) {
            return;
        }
        // The document changes first, then all layers are rebuilt from its pending steps, and only
        // then is historyManager told.
        document.undo();
        // 重置底层图层
        resetBaseImage();
        rebuildLayers();
        notifyStateChanged();
        historyManager.undo();
    }

    /**
     * 重做一个操作
     */
    public void redo() {
        if (isTouching()) {
            return;
        }
        document.redo();
        // 重置底层图层
        resetBaseImage();
        rebuildLayers();
        notifyStateChanged();
        historyManager.redo();
    }

    /**
     * 清空画板
     */
    public void clear() {
        if (isTouching()) {
            return;
        }
        // Clear is recorded as a committed document step instead of removing steps; per-shape
        // layers are dropped but not rebuilt.
        document.prepend().setType(Step.Kind.Clear).setCommitted(true);
        // 重置底层图层
        resetBaseImage();
        notifyStateChanged();
        historyManager.clear();
    }

    /**
     * 重置黑板
     */
    public void reset() {
        if (isTouching()) {
            return;
        }
        // Unlike clear, this replaces both document and history, drops the background image and
        // resets zoom and pan.
        document = new StepHistory();
        document.prepend().setType(Step.Kind.Clear).setCommitted(true);
        historyManager = new DrawingHistory(document);
        imageUri = null;
        // 重置底层图层
        resetBaseImage();
        notifyStateChanged();
        resetMatrix(); // 重置位置及缩放
    }

    /**
     * @return 当前画笔
     */
    public BaseShape getBrush() {
        return brush;
    }

    /**
     * 设置画笔
     *
     * @param brush 画笔目标
     * @return 画笔是否设置成功，在绘制过程中无法设置画笔
     */
    public boolean setBrushIfIdle(BaseShape brush) {
        // The brush can change only between touches, so a stroke in progress keeps the tool it
        // started with.
        if (!isTouching()) {
            this.brush = brush;
            return true;
        } else {
            return false;
        }
    }

    /**
     * 设置背景图片
     *
     * @param imageUri 地址
     * @param scaleType 缩放方式
     */
    public void loadImage(Uri imageUri, ImageView.ScaleType scaleType) {
        Uri oldValue = this.imageUri;
        this.imageUri = imageUri;
        imageView.setScaleType(scaleType);
        // Rotation and scale of the image view are reset only when the URI changes or either URI
        // is null.
        if (imageUri == null || oldValue == null || !imageUri.equals(oldValue)) {
            imageView.setRotation(0);
            imageView.setScaleX(1);
            imageView.setScaleY(1);
        }
        if (imageUri != null) {
            RequestOptions ro = new RequestOptions()
                .error(R.drawable.ic_load_image_error);
            Glide.with(getContext()).load(imageUri).apply(ro).into(new DrawableImageViewTarget(imageView) {
                @Override
                public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                    super.onResourceReady(drawable, transition);
                    // Aspect ratio from the intrinsic size; for example, 800 by 600 gives 1.333. A
                    // success also removes any retry click set by an earlier failure.
                    imageAspectRatio = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
                    imageView.setOnClickListener(null);
                    imageView.setClickable(false);
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    // The retry reads imageUri at click time, so it loads whatever image is
                    // current then.
                    if (DrawingView.this.imageUri != null) {
                        // 点击后重新加载图片
                        imageView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setImageURI(DrawingView.this.imageUri);
                            }
                        });
                    }
                }
            });
        } else {
            imageView.setImageBitmap(null);
        }
    }

    /**
     * 设置背景图片
     */
    public void setImageURI(Uri imageUri) {
        // Keeps the image view's current scale type.
        loadImage(imageUri, imageView.getScaleType());
    }

    /**
     * @return 压缩过的画板内容为字节数组
     */
    public byte[] getCompactTrackData() {
        // Returns null until the view has been laid out; the background color is passed only for a
        // ColorDrawable, and any other background counts as transparent.
        int w = getWidth(), h = getHeight();
        if (w > 0 && h > 0) {
            Drawable drawable = getBackground();
            int background;
            if (drawable != null && drawable instanceof ColorDrawable) {
                background = ((ColorDrawable) drawable).getColor();
            } else {
                background = Color.TRANSPARENT;
            }
            return historyManager.serialize(w, h, background, imageUri + "");
        }
        return null;
    }

    /**
     * 画板数据监听器
     */
    private DrawingChangeListener changeListener;

    /**
     * 绘制状态监听器
     */
    private DrawingStateListener stateListener;

    /**
     * 设置绘制状态监听器
     */
    public void setOnDrawingStateListener(DrawingStateListener listener) {
        this.stateListener = listener;
    }

    /**
     * Sets the listener told whether undo and redo are possible after each change.
     */
    public void setOnDrawingChangeListener(DrawingChangeListener listener) {
        this.changeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // A new size means the view is shown again, so a save in between no longer holds.
            saving = false;
            // Rebuilds the layers once the base layer also has a size; the same thing happens
            // after a restore.
            ensureLayersReady();
        }
    }

    private void scaleCurrentStep(float factor) {
        // Scaling applies only to a layer with a non-zero id that has a current shape.
        if (getHandlingLayer().getLayerHierarchy() != 0 && getHandlingLayer().getCurrentDrawingStep() != null) {
            // The first call only creates the Transform step, and a scale of -1 is stored as 1, so
            // that call's factor is not applied. Later calls multiply: 1, then 1.05, then 1.1025
            // for zoom-in keys. A step that is no longer the layer's current one (undone, or of
            // another layer) counts as none.
            if (transformStep == null || transformStep != getHandlingLayer().getCurrentDrawingStep()) {
                ElementBounds bounds = getHandlingLayer().getCurrentDrawingStep().getBounds().copy();
                transformStep = document.addStepAt(getHandlingLayer().getLayerHierarchy())
                    .setType(Step.Kind.Transform).setBounds(bounds).setCommitted(true);
                if (bounds.getScale() == -1) {
                    bounds.setScale(1);
                }
            } else {
                // Later calls multiply the stored scale, giving compound growth per key press.
                float scale = transformStep.getBounds().getScale();
                transformStep.getBounds().setScale(scale * factor);
            }
            getHandlingLayer().drawStep(transformStep);
        }
    }

    /**
     * Created on first use, so callers never get null.
     */
    public List<LayerView> getLayerViews() {
        if (layerViews == null) {
            layerViews = new ArrayList<>();
        }
        return layerViews;
    }

    public void notifyStateChanged() {
        if (changeListener != null) {
            // Reports only whether undo and redo are possible, read from the document.
            changeListener.onStateChanged(this, document.canUndo(), document.canRedo());
        }
    }
}
