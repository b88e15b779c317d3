/*
 * Screen mode and recording part of RemoteController: set, cycle or query modes, and register
 * frame and record listeners.
 */
package com.rentevio.remote;

public interface ScreenControl {
    void setMode(int mode);

    boolean isRecording();

    String[] getSupportedModes();

    int getModeIndex();

    void switchMode();

    void addModeListener(FrameListener listener);

    void addRecordListener(RecordListener listener);
}
