package com.rentevio.remote;

/**
 * Registered with RemoteController.addModeChangeListener; told when the input mode changes.
 */
public interface ModeChangeListener {
    void onModeChanged();
}
