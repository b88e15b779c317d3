package com.rentevio.remote;

import android.os.RemoteException;
import android.text.TextUtils;

import com.rentevio.ik.msg.MsgInputText;
import com.rentevio.ik.msg.MsgKeyEvent;
import com.rentevio.ik.msg.MsgMediaRecordState;
import com.rentevio.ipc.IConnectionStateListener;
import com.rentevio.ipc.IExternalController;
import com.rentevio.ipc.IToolsStateListener;

/**
 * What other apps bind with the action "com.rentevio.core.IExternalController": each operation
 * goes to the remote controller or sends the message the app sends for it. The big screen tells
 * nothing of its desktop, freezing, blanking, power or volume, and takes no message for them, so
 * those operations do nothing and their states report what the controller knows.
 */
class ExternalController extends IExternalController.Stub {
    private final RemoteController controller;
    private volatile IConnectionStateListener stateListener;
    private volatile IToolsStateListener toolsListener;

    ExternalController(RemoteController controller) {
        this.controller = controller;
        controller.addConnectionListener(new ConnectionListener() {
            @Override
            public void onConnected(RemoteController remote) {
                final IConnectionStateListener listener = stateListener;
                if (listener == null) return;
                try {
                    listener.onConnected();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDisconnected(RemoteController remote) {
                final IConnectionStateListener listener = stateListener;
                if (listener == null) return;
                try {
                    listener.onDisconnected();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        controller.addDataListener(new DataListener() {
            /**
             * The brush is the pen; the big screen has no other tool of the listener's.
             */
            @Override
            public void onBrushStateChanged(RemoteController remote) {
                final IToolsStateListener listener = toolsListener;
                if (listener == null) return;
                try {
                    listener.onPenChanged(remote.isBrushEnabled());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onGlassStateChanged(RemoteController remote) {
            }

            @Override
            public void onSpotShapeChanged(RemoteController remote) {
            }

            @Override
            public void onRecordingStateChanged(RemoteController remote) {
            }

            @Override
            public void onMirroringStateChanged(RemoteController remote) {
            }

            @Override
            public void onDrawingBoardStateChanged(RemoteController remote) {
            }

            @Override
            public void onSpotlightStateChanged(RemoteController remote) {
            }

            @Override
            public void onControllerStateChanged(RemoteController remote) {
            }

            @Override
            public void onAppControlStateChanged(RemoteController remote) {
            }

            @Override
            public void onCapabilitiesChanged(RemoteController remote) {
            }

            @Override
            public void onSettingsChanged(RemoteController remote) {
            }

            @Override
            public void onPptStateChanged(RemoteController remote) {
            }

            @Override
            public void onPptEvent(RemoteController remote, int event) {
            }

            @Override
            public void onVideoSizeChanged(RemoteController remote, int videoWidth, int videoHeight) {
            }
        });
    }

    @Override
    public boolean isConnected() {
        return controller.isConnected();
    }

    /**
     * To the server chosen last, as the server list does.
     */
    @Override
    public void connect() {
        String server = controller.getServerHost();
        if (server == null) server = AppState.getPreferences().getString("last_server", null);
        if (!TextUtils.isEmpty(server) && !controller.isConnected()) controller.setServerName(server);
    }

    @Override
    public void disconnect() {
        controller.disconnect();
    }

    @Override
    public void setStateListener(IConnectionStateListener listener) {
        stateListener = listener;
    }

    @Override
    public void sendText(String text) {
        controller.send(null, new MsgInputText(text));
    }

    @Override
    public void lockScreen() {
        controller.lock();
    }

    /**
     * The controller stays locked until reset, which also drops the link.
     */
    @Override
    public void unlockScreen() {
    }

    @Override
    public boolean isScreenLocked() {
        return controller.isLocked();
    }

    /**
     * The big screen's home key.
     */
    @Override
    public void showDesktop() {
        controller.send(null, new MsgKeyEvent(MsgKeyEvent.KEYCODE_HOME));
    }

    @Override
    public void hideDesktop() {
    }

    @Override
    public boolean isDesktopVisible() {
        return false;
    }

    @Override
    public void clearScreen() {
        controller.clearDrawing();
    }

    @Override
    public void freezeScreen() {
    }

    @Override
    public boolean isFrozen() {
        return false;
    }

    @Override
    public void rebootDevice() {
    }

    @Override
    public void shutdownDevice() {
    }

    /**
     * The big screen answers.
     */
    @Override
    public boolean isPowered() {
        return controller.isReady();
    }

    @Override
    public void mute() {
        controller.mute();
    }

    @Override
    public void unmute() {
        controller.unmute();
    }

    @Override
    public boolean isMuted() {
        return controller.isMuted();
    }

    @Override
    public void nextSlide() {
        controller.skip();
    }

    @Override
    public void previousSlide() {
        controller.send(null, new MsgKeyEvent(MsgKeyEvent.KEYCODE_PAGE_UP));
    }

    @Override
    public void setToolsListener(IToolsStateListener listener) {
        toolsListener = listener;
    }

    @Override
    public int getVolume() {
        return controller.getVolume();
    }

    @Override
    public void setVolume(int volume) {
    }

    @Override
    public void volumeUp() {
        controller.send(null, new MsgKeyEvent(MsgKeyEvent.KEYCODE_VOLUME_UP));
    }

    @Override
    public void volumeDown() {
        controller.send(null, new MsgKeyEvent(MsgKeyEvent.KEYCODE_VOLUME_DOWN));
    }

    @Override
    public void zoomIn() {
        controller.send(null, new MsgKeyEvent(MsgKeyEvent.KEYCODE_ZOOM_UP));
    }

    @Override
    public void zoomOut() {
        controller.send(null, new MsgKeyEvent(MsgKeyEvent.KEYCODE_ZOOM_DOWN));
    }

    @Override
    public void resetZoom() {
    }

    @Override
    public void blankScreen() {
    }

    @Override
    public void unblankScreen() {
    }

    @Override
    public void clearAnnotations() {
        controller.clearDrawing();
    }

    @Override
    public boolean isRecording() {
        return controller.isRecording();
    }

    @Override
    public boolean isPaused() {
        return controller.isPaused();
    }

    @Override
    public long getDuration() {
        return controller.getDuration();
    }

    /**
     * Annotations are drawn with the brush.
     */
    @Override
    public void setAnnotationsVisible(boolean visible) {
        if (controller.isBrushEnabled() != visible) controller.toggleBrush();
    }

    @Override
    public void startRecording() {
        controller.send(null, new MsgMediaRecordState(MsgMediaRecordState.STATE_STARTED));
    }

    @Override
    public void stopRecording() {
        controller.stop();
    }

    @Override
    public void pauseRecording() {
        controller.pause();
    }

    @Override
    public void resumeRecording() {
        controller.resume();
    }
}
