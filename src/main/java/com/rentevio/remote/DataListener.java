package com.rentevio.remote;

/**
 * Registered with RemoteController.addDataListener; told when a state of the big screen changes.
 */
public interface DataListener {
    void onGlassStateChanged(RemoteController remote);

    void onSpotShapeChanged(RemoteController remote);

    void onRecordingStateChanged(RemoteController remote);

    void onMirroringStateChanged(RemoteController remote);

    void onDrawingBoardStateChanged(RemoteController remote);

    void onSpotlightStateChanged(RemoteController remote);

    void onBrushStateChanged(RemoteController remote);

    void onControllerStateChanged(RemoteController remote);

    void onAppControlStateChanged(RemoteController remote);

    void onCapabilitiesChanged(RemoteController remote);

    void onSettingsChanged(RemoteController remote);

    void onPptStateChanged(RemoteController remote);

    void onPptEvent(RemoteController remote, int event);

    void onVideoSizeChanged(RemoteController remote, int videoWidth, int videoHeight);
}
