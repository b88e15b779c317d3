package com.rentevio.drawing;

/**
 * Told whether a DrawingView can undo and redo after each change of its content.
 */
public interface DrawingChangeListener {

    void onStateChanged(DrawingView view, boolean canUndo, boolean canRedo);
}
