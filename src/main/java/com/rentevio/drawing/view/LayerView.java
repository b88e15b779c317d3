package com.rentevio.drawing.view;

import android.graphics.RectF;

import com.rentevio.drawing.path.Step;

import java.util.List;

/**
 * A view of DrawingView that draws the steps of one layer. The base layer is 0.
 */
public interface LayerView {

    int getLayerHierarchy();

    /**
     * Draws the step, or its latest points, and returns the area it covers.
     */
    RectF drawStep(Step step);

    Step getCurrentDrawingStep();

    void setHandling(boolean handling);

    boolean isHandling();

    void setCanHandle(boolean canHandle);

    boolean canHandle();

    /**
     * Drops what the layer shows and draws these steps.
     */
    void setSteps(List<Step> steps);

    void clear();
}
