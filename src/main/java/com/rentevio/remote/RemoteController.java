package com.rentevio.remote;

import android.media.projection.MediaProjection;
import android.net.Uri;

import com.rentevio.ik.msg.MsgCustomApps;
import com.evtavia.ServiceHost;

/**
 * Handle to the remote service. FindServerDialog lists it only when isReady(), using getServerHost()
 * and getName().
 */
public interface RemoteController extends ServiceHost, ScreenControl, SessionControl, SettingsControl {
    boolean isBusy();

    String getName();

    String getServerHost();

    int getPort();

    void setPort(int port);

    boolean isConnected();

    boolean isReady();

    boolean isEnabled();

    boolean isLocked();

    void lock();

    void reset();

    boolean isStarted();

    void startMirroring();

    boolean isMirroring();

    void setProjection(MediaProjection projection);

    /**
     * FindServerDialog calls this for addresses picked from the list or the saved server.
     */
    void setServerName(String name);

    /**
     * FindServerDialog calls this for addresses taken from a scanned QR code.
     */
    void setLabel(String label);

    void addServiceListener(ServiceListener listener);

    void addConnectionListener(ConnectionListener listener);

    void addInputListener(InputListener listener);

    void addDataListener(DataListener listener);

    void addFrameListener(FrameUpdateListener listener);

    void addSessionListener(SessionListener listener);

    void removeSessionListener(SessionListener listener);

    /**
     * Drops the listener from every kind it was added as.
     */
    void removeListener(Object listener);

    void addTouchListener(TouchListener listener);

    void addMuteListener(MuteListener listener);

    void addTrafficListener(TrafficListener listener);

    void addLifecycleListener(LifecycleListener listener);

    void addRefreshListener(Refreshable refreshable);

    void release();

    void setRunning(boolean running);

    void stopMirroring();

    void setQuality(int quality);

    void setBitrate(int bitrate);

    void reconnect();

    MsgCustomApps.AppInfo[] getAppList();

    void setUri(Uri uri);

    void sendUri(Uri uri);

    void setVideoUri(Uri uri);

    void setImageUri(Uri uri);

    void setSoundUri(Uri uri);

    void setMediaUri(Uri uri);

    boolean isStopped();

    boolean isPaused();

    void pause();

    void resume();

    void stop();

    void skip();

    int getPosition();

    int getDuration();

    String getTitle();

    String getAuthor();

    int getVolume();

    int getBrightness();

    boolean isMuted();

    void mute();

    void unmute();

    boolean isSeeking();

    void seek();

    /**
     * Whether the big screen's picture can be shown: a server is ready and its screen size known.
     */
    boolean isStreaming();

    int getVideoWidth();

    int getVideoHeight();

    boolean isAndroidHost();

    /**
     * Pointer (mouse) control of the big screen; off means touch mode.
     */
    boolean isRemoteControlEnabled();

    boolean isAppControlSupported();

    boolean isPptShowing();

    /**
     * A photo taken for the big screen opens as it is, without cropping.
     */
    boolean isDirectPhotoMode();

    boolean isBrushEnabled();

    boolean isSpotlightEnabled();

    boolean isGlassEnabled();

    boolean isDrawingBoardEnabled();

    void toggleBrush();

    void toggleSpotlight();

    void toggleGlass();

    void toggleDrawingBoard();

    void switchSpotlightShape();

    void clearDrawing();

    int getBrushSize();

    void setBrushSize(int size);

    int getBrushColor();

    void setBrushColor(int color);

    /**
     * Drops the server link; no reconnect follows.
     */
    void disconnect();

    void addModeChangeListener(ModeChangeListener listener);
}
