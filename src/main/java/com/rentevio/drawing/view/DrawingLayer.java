package com.rentevio.drawing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.rentevio.drawing.path.Step;

import java.util.List;

/**
 * An extra layer holding one shape: its Draw step, then the Transform steps that move and scale
 * it. The latest step's bounds place the shape.
 */
public class DrawingLayer extends View implements LayerView {
    private final int layerId;
    private Step shapeStep;
    private Step currentStep;
    private boolean handling;
    private boolean canHandle;

    public DrawingLayer(Context context, int layerId) {
        super(context);
        this.layerId = layerId;
    }

    @Override
    public int getLayerHierarchy() {
        return layerId;
    }

    @Override
    public RectF drawStep(Step step) {
        if (step.getType() == Step.Kind.Draw) {
            shapeStep = step;
            // Without a canvas the tool only computes the bounds of the stroke.
            step.getBounds().setBounds(step.getTool().draw(null, step.getStroke(), false));
        }
        currentStep = step;
        invalidate();
        return step.getBounds().toRectF();
    }

    @Override
    public Step getCurrentDrawingStep() {
        return currentStep;
    }

    @Override
    public void setHandling(boolean handling) {
        this.handling = handling;
    }

    @Override
    public boolean isHandling() {
        return handling;
    }

    @Override
    public void setCanHandle(boolean canHandle) {
        this.canHandle = canHandle;
    }

    @Override
    public boolean canHandle() {
        return canHandle;
    }

    @Override
    public void setSteps(List<Step> steps) {
        clear();
        for (Step step : steps) {
            drawStep(step);
        }
    }

    @Override
    public void clear() {
        shapeStep = null;
        currentStep = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shapeStep == null) {
            return;
        }
        final RectF from = shapeStep.getBounds().toRectF();
        final RectF to = currentStep.getBounds().toRectF();
        canvas.save();
        if (from != null && to != null) {
            // Moved by the offset of the bounds and scaled around the shape's centre, as
            // ElementBounds.contains tests it; an unset scale (-1) is 1.
            final float scale = currentStep.getBounds().getScale() == -1 ? 1 : currentStep.getBounds().getScale();
            canvas.translate(to.left - from.left, to.top - from.top);
            canvas.scale(scale, scale, from.centerX(), from.centerY());
        }
        shapeStep.getTool().draw(canvas, shapeStep.getStroke(), false);
        canvas.restore();
    }
}
