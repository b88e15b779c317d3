package com.rentevio.drawing;

import android.graphics.Matrix;

import com.rentevio.drawing.path.Step;

/**
 * Follows a DrawingView's strokes, layers and transform as they happen.
 */
public interface DrawingStateListener {

    void onStepAdded(Step step);

    void onStepUpdated(Step step);

    void onStepRemoved(Step step);

    void onStepChanged(Step step);

    void onDrawingStarted();

    void onDrawingFinished();

    void onLayerAdded(int level);

    void onLayerRemoved(int level);

    void onMatrixChanged(Matrix matrix);
}
