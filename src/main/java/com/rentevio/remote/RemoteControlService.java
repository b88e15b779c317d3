package com.rentevio.remote;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.IBinder;
import android.os.Build;

import com.evtavia.MessageService;
import com.evtavia.ServiceHost;
import com.evtavia.TcpClient;
import com.evtavia.TcpClientListener;
import com.evtavia.core.message.Message2;
import com.rentevio.audio.AacEncoder;
import com.rentevio.audio.ScreenRecorder;
import com.rentevio.ik.fileserver.FileServer;
import com.rentevio.ik.frame.FileStreamer;
import com.rentevio.ik.msg.MsgBrush;
import com.rentevio.ik.msg.MsgClientInfo;
import com.rentevio.ik.msg.MsgCustomApps;
import com.rentevio.ik.msg.MsgKeyEvent;
import com.rentevio.ik.msg.MsgLiveAudioClose;
import com.rentevio.ik.msg.MsgLiveAudioData;
import com.rentevio.ik.msg.MsgLiveAudioOpen;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.ik.msg.MsgMediaPlayer;
import com.rentevio.ik.msg.MsgMediaRecordState;
import com.rentevio.ik.msg.MsgMultiImage;
import com.rentevio.ik.msg.MsgOpenURL;
import com.rentevio.ik.msg.MsgPPT;
import com.rentevio.ik.msg.MsgServerInfo;
import com.rentevio.ik.msg.MsgTools;
import com.rentevio.smartclass.msg.MsgMiracastConfig;
import com.rentevio.smartclass.msg.MsgMiracastData;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The remote-control service. Bound in the app's process, its binder is the RemoteController:
 * a TcpClient link to the chosen server's control port, ready once the server's MsgServerInfo
 * arrives, reconnecting 3 s after the link is lost. Listeners are called on the main thread.
 */
public class RemoteControlService extends MessageService {
    /**
     * Set on the launch intent when mirroring needs the user's consent to capture the screen.
     */
    public static final String EXTRA_REQUEST_PROJECTION = "request_projection";

    @Override
    protected MessengerBinder createBinder(Context context) {
        return new ControlBinder(context);
    }

    @Override
    public void onDestroy() {
        ((ControlBinder) onBind(null)).release();
        super.onDestroy();
    }

    private interface Notice<T> {
        void tell(T listener);
    }

    private class ControlBinder extends MessengerBinder implements RemoteController, TcpClientListener, MessageInterceptor {
        private final String[] modes = {"remote", "touch"};
        private final List<ServiceListener> serviceListeners = new CopyOnWriteArrayList<>();
        private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
        private final List<DataListener> dataListeners = new CopyOnWriteArrayList<>();
        private final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<>();
        private final List<TouchListener> touchListeners = new CopyOnWriteArrayList<>();
        private final List<MuteListener> muteListeners = new CopyOnWriteArrayList<>();
        private final List<TrafficListener> trafficListeners = new CopyOnWriteArrayList<>();
        private final List<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
        private final List<Refreshable> refreshables = new CopyOnWriteArrayList<>();
        private final List<FrameListener> frameListeners = new CopyOnWriteArrayList<>();
        private final List<ModeChangeListener> modeChangeListeners = new CopyOnWriteArrayList<>();
        private final MsgTools tools = new MsgTools();
        private final Runnable reconnectTask = this::reconnect;
        private TcpClient client;
        private String serverHost;
        private int port = AppState.CONTROL_PORT;
        private volatile MsgServerInfo serverInfo;
        private volatile boolean connecting;
        private volatile int videoWidth, videoHeight;
        private volatile MsgCustomApps.AppInfo[] apps;
        private volatile MsgMediaRecordState recordState = new MsgMediaRecordState();
        private volatile MsgPPT ppt;
        private volatile long lastUpdate;
        private int mode;
        private boolean muted, mirroring, locked, autoStart;
        private MediaProjection projection;
        private GlobalToolsOverlay overlay;
        private final FileServer fileServer = new FileServer();
        private volatile FileStreamer streamer;

        /**
         * Sends this tablet's screen: the codec config, then H.264 frames, the config again
         * before each key frame.
         */
        private final ScreenRecorder.RecorderListener recorderListener = new ScreenRecorder.RecorderListener() {
            /**
             * ScreenRecorder calls this when the session ends or this listener is removed.
             */
            @Override
            public void onStopped(ScreenRecorder recorder) {
                post(ControlBinder.this::stopMirroring);
            }

            @Override
            public void onFormat(ScreenRecorder recorder, MediaFormat format) {
                final MsgMiracastConfig config = new MsgMiracastConfig();
                config.width = format.getInteger(MediaFormat.KEY_WIDTH);
                config.height = format.getInteger(MediaFormat.KEY_HEIGHT);
                config.frameRate = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 0;
                config.bitrate = recorder.getBitrate();
                config.codecId = MsgMiracastConfig.AV_CODEC_ID_H264;
                send(null, config);
            }

            @Override
            public void onData(ScreenRecorder recorder, byte[] buffer, int offset, int size, long timeUs, int flags) {
                final byte[] header = recorder.getCodecConfig();
                final byte[] frame = new byte[(header != null ? header.length : 0) + size];
                final int length = recorder.copyWithHeader(buffer, offset, size, flags, frame);
                send(null, new MsgMiracastData(Arrays.copyOf(frame, length), ScreenRecorder.isKeyFrame(flags)));
            }
        };

        /**
         * Sends the microphone beside the screen, as ADTS-framed AAC.
         */
        private final AacEncoder.Listener audioListener = new AacEncoder.Listener() {
            @Override
            public void onStopped(AacEncoder encoder) {
                send(null, new MsgLiveAudioClose());
            }

            @Override
            public void onFormatChanged(AacEncoder encoder, MediaFormat format) {
                final MsgLiveAudioOpen open = new MsgLiveAudioOpen();
                open.sampleRate = encoder.getSampleRate();
                open.channels = encoder.getChannelCount();
                send(null, open);
            }

            @Override
            public void onEncoded(AacEncoder encoder, byte[] data, int offset, int length, long presentationTimeUs, int flags) {
                final byte[] packet = new byte[length + 7];
                encoder.wrapFrame(data, offset, length, packet);
                final MsgLiveAudioData message = new MsgLiveAudioData();
                message.setData(packet);
                send(null, message);
            }
        };

        ControlBinder(Context context) {
            super(context);
            tools.brushSize = 4;
            tools.brushColor = Color.RED;
            addInterceptor(this);
        }

        private <T> void notify(final List<T> listeners, final Notice<T> notice) {
            post(() -> {
                for (T listener : listeners) notice.tell(listener);
            });
        }

        // ---- the link ----

        @Override
        public void setServerName(String name) {
            connect(name);
        }

        @Override
        public void setLabel(String label) {
            connect(label);
        }

        private synchronized void connect(String host) {
            disconnect();
            serverHost = host;
            connecting = true;
            final TcpClient client = new TcpClient(host, port);
            this.client = client;
            client.setClientListener(this);
            attach(client);
            new Thread(client::connect).start();
            notify(serviceListeners, listener -> listener.onServiceStarted(ControlBinder.this));
        }

        @Override
        public synchronized void disconnect() {
            AppState.getHandler().removeCallbacks(reconnectTask);
            final TcpClient client = this.client;
            if (client == null) return;
            this.client = null;
            client.setClientListener(null);
            detach();
            client.disconnect();
            lost(true);
            notify(serviceListeners, listener -> listener.onServiceStopped(ControlBinder.this));
        }

        @Override
        public void reconnect() {
            if (serverHost != null) connect(serverHost);
        }

        @Override
        public void onConnected(String serverAddress) {
            AppState.connected = true;
            fileServer.start();
            final MsgClientInfo info = new MsgClientInfo();
            info.platform = MsgClientInfo.PLATFORM_ANDROID;
            info.userAlias = Build.MODEL;
            send(null, info);
            notify(connectionListeners, listener -> listener.onConnected(ControlBinder.this));
        }

        @Override
        public void onDisconnected(String serverAddress, int reason) {
            lost(true);
            AppState.getHandler().postDelayed(reconnectTask, 3000);
        }

        @Override
        public void onConnectFailed(String serverAddress) {
            lost(false);
            AppState.getHandler().postDelayed(reconnectTask, 3000);
        }

        @Override
        public void onInitFailed() {
            onConnectFailed(serverHost);
        }

        /**
         * Clears what the server told and tells the listeners what ended.
         */
        private void lost(boolean wasConnected) {
            final boolean wasReady = serverInfo != null;
            serverInfo = null;
            connecting = false;
            AppState.connected = false;
            fileServer.stop();
            setStreamer(null);
            if (wasConnected) {
                notify(connectionListeners, listener -> listener.onDisconnected(ControlBinder.this));
            }
            if (wasReady) {
                notify(sessionListeners, listener -> listener.onSessionStopped(ControlBinder.this));
                notify(frameListeners, listener -> listener.onStreamStopped(ControlBinder.this));
            }
        }

        /**
         * Runs on the link's thread, first of the interceptors. MsgLiveOpen goes on to the
         * stream's decoder.
         */
        @Override
        public boolean intercept(ServiceHost host, String remoteAddress, Message2 message) {
            lastUpdate = System.currentTimeMillis();
            if (message instanceof MsgServerInfo) {
                final MsgServerInfo info = (MsgServerInfo) message;
                videoWidth = info.screenWidth;
                videoHeight = info.screenHeight;
                serverInfo = info;
                connecting = false;
                notify(sessionListeners, listener -> listener.onSessionStarted(ControlBinder.this));
                notify(frameListeners, listener -> listener.onStreamStarted(ControlBinder.this));
                notifyData(listener -> listener.onCapabilitiesChanged(ControlBinder.this));
            } else if (message instanceof MsgLiveOpen) {
                final MsgLiveOpen open = (MsgLiveOpen) message;
                videoWidth = open.width;
                videoHeight = open.height;
                notifyData(listener -> listener.onVideoSizeChanged(ControlBinder.this, open.width, open.height));
                return false;
            } else if (message instanceof MsgCustomApps) {
                apps = ((MsgCustomApps) message).apps;
                notifyData(listener -> listener.onAppControlStateChanged(ControlBinder.this));
            } else if (message instanceof MsgTools) {
                final MsgTools state = (MsgTools) message;
                synchronized (tools) {
                    tools.brush = state.brush;
                    tools.spotlight = state.spotlight;
                    tools.spotShape = state.spotShape;
                    tools.glass = state.glass;
                    tools.drawingBoard = state.drawingBoard;
                    tools.brushSize = state.brushSize;
                    tools.brushColor = state.brushColor;
                }
                notifyData(listener -> {
                        listener.onBrushStateChanged(ControlBinder.this);
                        listener.onSpotlightStateChanged(ControlBinder.this);
                        listener.onSpotShapeChanged(ControlBinder.this);
                        listener.onGlassStateChanged(ControlBinder.this);
                        listener.onDrawingBoardStateChanged(ControlBinder.this);
                    });
            } else if (message instanceof MsgMediaRecordState) {
                recordState = (MsgMediaRecordState) message;
                notifyData(listener -> listener.onRecordingStateChanged(ControlBinder.this));
            } else if (message instanceof MsgMediaPlayer) {
                onMediaRequest((MsgMediaPlayer) message);
            } else if (message instanceof MsgPPT) {
                final MsgPPT ppt = (MsgPPT) message;
                this.ppt = ppt;
                notifyData(listener -> {
                        listener.onPptStateChanged(ControlBinder.this);
                        listener.onPptEvent(ControlBinder.this, ppt.action);
                    });
            } else {
                return false;
            }
            return true;
        }

        private void notifyData(Notice<DataListener> notice) {
            notify(dataListeners, notice);
        }

        @Override
        public boolean isBusy() {
            return connecting;
        }

        @Override
        public String getName() {
            final MsgServerInfo info = serverInfo;
            return info != null ? info.name : null;
        }

        @Override
        public String getServerHost() {
            return serverHost;
        }

        @Override
        public int getPort() {
            return port;
        }

        /**
         * Taken at the next connect.
         */
        @Override
        public void setPort(int port) {
            this.port = port;
        }

        @Override
        public boolean isConnected() {
            final TcpClient client = this.client;
            return client != null && client.isConnected();
        }

        @Override
        public boolean isReady() {
            return serverInfo != null;
        }

        @Override
        public boolean isEnabled() {
            return isReady();
        }

        @Override
        public boolean isStarted() {
            return serverHost != null;
        }

        /**
         * The server's FTP URL.
         */
        @Override
        public String getTitle() {
            final MsgServerInfo info = serverInfo;
            return info != null ? info.ftpUrl : null;
        }

        /**
         * The server's HTTP base URL.
         */
        @Override
        public String getAuthor() {
            final MsgServerInfo info = serverInfo;
            return info != null ? info.httpUrl : null;
        }

        @Override
        public boolean isStreaming() {
            return isReady() && videoWidth > 0 && videoHeight > 0;
        }

        @Override
        public int getVideoWidth() {
            return videoWidth;
        }

        @Override
        public int getVideoHeight() {
            return videoHeight;
        }

        @Override
        public boolean isAndroidHost() {
            final MsgServerInfo info = serverInfo;
            return info != null && MsgServerInfo.PLATFORM_ANDROID.equals(info.platform);
        }

        @Override
        public MsgCustomApps.AppInfo[] getAppList() {
            return apps;
        }

        @Override
        public boolean isAppControlSupported() {
            return apps != null;
        }

        @Override
        public long getLastUpdate() {
            return lastUpdate;
        }

        /**
         * Forgets the server and drops the link.
         */
        @Override
        public void reset() {
            disconnect();
            serverHost = null;
            locked = false;
        }

        @Override
        public void release() {
            reset();
            serviceListeners.clear();
            connectionListeners.clear();
            dataListeners.clear();
            sessionListeners.clear();
            touchListeners.clear();
            muteListeners.clear();
            trafficListeners.clear();
            lifecycleListeners.clear();
            refreshables.clear();
            frameListeners.clear();
            modeChangeListeners.clear();
        }

        @Override
        public void setRunning(boolean running) {
            if (running) {
                reconnect();
            } else {
                disconnect();
            }
        }

        @Override
        public void startSession() {
            reconnect();
        }

        @Override
        public void stopSession() {
            disconnect();
        }

        @Override
        public void clearSession() {
            reset();
        }

        @Override
        public boolean isPlaying() {
            return isStreaming();
        }

        @Override
        public boolean isAudioEnabled() {
            return isReady();
        }

        @Override
        public boolean isVideoEnabled() {
            return isStreaming();
        }

        /**
         * How long a link may stay silent; TcpClient's own 30 s heartbeat timeout decides.
         */
        @Override
        public void setTimeout(long millis) {
        }

        @Override
        public boolean isLocked() {
            return locked;
        }

        /**
         * Locks the controller until reset.
         */
        @Override
        public void lock() {
            locked = true;
        }

        // ---- listeners ----

        @Override
        public void addServiceListener(ServiceListener listener) {
            serviceListeners.add(listener);
        }

        @Override
        public void addConnectionListener(ConnectionListener listener) {
            connectionListeners.add(listener);
        }

        @Override
        public void addDataListener(DataListener listener) {
            dataListeners.add(listener);
        }

        @Override
        public void addSessionListener(SessionListener listener) {
            sessionListeners.add(listener);
        }

        @Override
        public void removeSessionListener(SessionListener listener) {
            sessionListeners.remove(listener);
        }

        @Override
        public void removeListener(Object listener) {
            for (List<?> listeners : Arrays.asList(serviceListeners, connectionListeners, dataListeners, sessionListeners, touchListeners, muteListeners, trafficListeners, lifecycleListeners, refreshables, frameListeners, modeChangeListeners)) {
                listeners.remove(listener);
            }
        }

        @Override
        public void addTouchListener(TouchListener listener) {
            touchListeners.add(listener);
        }

        @Override
        public void addMuteListener(MuteListener listener) {
            muteListeners.add(listener);
        }

        @Override
        public void addTrafficListener(TrafficListener listener) {
            trafficListeners.add(listener);
        }

        @Override
        public void addLifecycleListener(LifecycleListener listener) {
            lifecycleListeners.add(listener);
        }

        @Override
        public void addRefreshListener(Refreshable refreshable) {
            refreshables.add(refreshable);
        }

        @Override
        public void addModeListener(FrameListener listener) {
            frameListeners.add(listener);
        }

        @Override
        public void addModeChangeListener(ModeChangeListener listener) {
            modeChangeListeners.add(listener);
        }

        /**
         * These listener types declare nothing to call.
         */
        @Override
        public void addInputListener(InputListener listener) {
        }

        @Override
        public void addFrameListener(FrameUpdateListener listener) {
        }

        @Override
        public void addRecordListener(RecordListener listener) {
        }

        @Override
        public void addSessionCallback(SessionCallback callback) {
        }

        @Override
        public void addSettingsListener(SettingsListener listener) {
        }

        // ---- input mode ----

        @Override
        public String[] getSupportedModes() {
            return modes;
        }

        @Override
        public int getModeIndex() {
            return mode;
        }

        @Override
        public void setMode(int mode) {
            this.mode = mode;
            notify(modeChangeListeners, ModeChangeListener::onModeChanged);
        }

        @Override
        public void switchMode() {
            setMode((mode + 1) % modes.length);
        }

        @Override
        public boolean isRemoteControlEnabled() {
            return mode == 0;
        }

        // ---- annotation tools ----

        @Override
        public boolean isBrushEnabled() {
            return tools.brush;
        }

        @Override
        public boolean isSpotlightEnabled() {
            return tools.spotlight;
        }

        @Override
        public boolean isGlassEnabled() {
            return tools.glass;
        }

        @Override
        public boolean isDrawingBoardEnabled() {
            return tools.drawingBoard;
        }

        @Override
        public int getBrushSize() {
            return tools.brushSize;
        }

        @Override
        public int getBrushColor() {
            return tools.brushColor;
        }

        @Override
        public void toggleBrush() {
            synchronized (tools) {
                tools.brush = !tools.brush;
                send(null, tools);
            }
            notifyData(listener -> listener.onBrushStateChanged(ControlBinder.this));
        }

        @Override
        public void toggleSpotlight() {
            synchronized (tools) {
                tools.spotlight = !tools.spotlight;
                send(null, tools);
            }
            notifyData(listener -> listener.onSpotlightStateChanged(ControlBinder.this));
        }

        @Override
        public void switchSpotlightShape() {
            synchronized (tools) {
                tools.spotShape = (tools.spotShape + 1) % 2;
                send(null, tools);
            }
            notifyData(listener -> listener.onSpotShapeChanged(ControlBinder.this));
        }

        @Override
        public void toggleGlass() {
            synchronized (tools) {
                tools.glass = !tools.glass;
                send(null, tools);
            }
            notifyData(listener -> listener.onGlassStateChanged(ControlBinder.this));
        }

        @Override
        public void toggleDrawingBoard() {
            synchronized (tools) {
                tools.drawingBoard = !tools.drawingBoard;
                send(null, tools);
            }
            notifyData(listener -> listener.onDrawingBoardStateChanged(ControlBinder.this));
        }

        @Override
        public void setBrushSize(int size) {
            synchronized (tools) {
                tools.brushSize = size;
                send(null, tools);
            }
        }

        @Override
        public void setBrushColor(int color) {
            synchronized (tools) {
                tools.brushColor = color;
                send(null, tools);
            }
        }

        @Override
        public void clearDrawing() {
            send(null, new MsgBrush(MsgBrush.ACTION_CLEAR));
        }

        // ---- the big screen's recorder and slides ----

        @Override
        public boolean isRecording() {
            final int state = recordState.state;
            return state != MsgMediaRecordState.STATE_STOPPED && state != MsgMediaRecordState.STATE_FAILED;
        }

        @Override
        public boolean isStopped() {
            return !isRecording();
        }

        @Override
        public boolean isPaused() {
            return recordState.paused;
        }

        @Override
        public void pause() {
            send(null, new MsgMediaRecordState(MsgMediaRecordState.STATE_PAUSED));
        }

        @Override
        public void resume() {
            send(null, new MsgMediaRecordState(MsgMediaRecordState.STATE_RESUME));
        }

        @Override
        public void stop() {
            send(null, new MsgMediaRecordState(MsgMediaRecordState.STATE_STOPPED));
        }

        /**
         * The recorded time so far.
         */
        @Override
        public int getDuration() {
            return (int) recordState.position;
        }

        @Override
        public boolean isPptShowing() {
            final MsgPPT ppt = this.ppt;
            return ppt != null && ppt.action != MsgPPT.ACTION_NOTIFY_QUIT;
        }

        /**
         * The slide shown.
         */
        @Override
        public int getPosition() {
            final MsgPPT ppt = this.ppt;
            return ppt != null ? ppt.slideIndex : -1;
        }

        /**
         * On to the next slide.
         */
        @Override
        public void skip() {
            send(null, new MsgKeyEvent(MsgKeyEvent.KEYCODE_PAGE_DOWN));
        }

        @Override
        public boolean isSeeking() {
            return false;
        }

        /**
         * The big screen offers nothing to seek in.
         */
        @Override
        public void seek() {
        }

        // ---- sound ----

        @Override
        public boolean isMuted() {
            return muted;
        }

        @Override
        public boolean isMuteRequested() {
            return muted;
        }

        @Override
        public void mute() {
            setMuted(true);
        }

        @Override
        public void unmute() {
            setMuted(false);
        }

        private void setMuted(final boolean muted) {
            this.muted = muted;
            notify(muteListeners, listener -> listener.onMuteChanged(muted));
        }

        @Override
        public int getVolume() {
            return 0;
        }

        @Override
        public int getBrightness() {
            return 0;
        }

        // ---- this tablet's screen and files on the big screen ----

        @Override
        public boolean isMirroring() {
            return mirroring;
        }

        /**
         * The capture needs a callback before it starts; when the user or the system ends it,
         * mirroring stops, unless another capture took its place.
         */
        @Override
        public void setProjection(MediaProjection projection) {
            this.projection = projection;
            if (projection == null) return;
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    if (ControlBinder.this.projection == projection) stopMirroring();
                }
            }, AppState.getHandler());
        }

        /**
         * Without a projection the launcher asks the user for one, hands it to setProjection and
         * calls this again.
         */
        @Override
        public void startMirroring() {
            if (projection == null) {
                final Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (intent != null) {
                    startActivity(intent.putExtra(EXTRA_REQUEST_PROJECTION, true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                return;
            }
            ScreenRecorder.getInstance().addCallback(getContext(), projection, recorderListener);
            AacEncoder.getInstance().addListener(audioListener);
            setMirroring(true);
        }

        /**
         * The projection stops with the stream, so the next start asks again.
         */
        @Override
        public void stopMirroring() {
            AacEncoder.getInstance().removeListener(audioListener);
            ScreenRecorder.getInstance().removeCallback(recorderListener, true);
            projection = null;
            setMirroring(false);
        }

        /**
         * Also tells the app's overlays, which listen for the Miracast broadcasts.
         */
        private void setMirroring(boolean mirroring) {
            if (this.mirroring == mirroring) return;
            this.mirroring = mirroring;
            sendBroadcast(new Intent(mirroring ? "com.rentevio.ik.Miracast.opened" : "com.rentevio.ik.Miracast.closed"));
            post(() -> {
                // The global tools float over other apps while this tablet is mirrored.
                if (overlay == null) overlay = new GlobalToolsOverlay();
                if (isMirroring()) overlay.attach();
                else overlay.detach();
            });
            notifyData(listener -> listener.onMirroringStateChanged(ControlBinder.this));
        }

        /**
         * ScreenRecorder sizes the stream and its bitrate from the screen: nothing to set.
         */
        @Override
        public void setQuality(int quality) {
        }

        @Override
        public void setBitrate(int bitrate) {
        }

        /**
         * A local file is offered by the FileServer, any other Uri (the box's own) goes as it is.
         */
        private String urlOf(Uri uri) {
            return "file".equals(uri.getScheme()) ? FileServer.buildUrl(new File(uri.getPath())) : uri.toString();
        }

        @Override
        public void setUri(Uri uri) {
            send(null, new MsgOpenURL(urlOf(uri), MsgOpenURL.RES_TYPE_DOCUMENT));
        }

        /**
         * An image dropped on the sender strip.
         */
        @Override
        public void sendUri(Uri uri) {
            final MsgMultiImage image = new MsgMultiImage();
            image.urls = new String[]{urlOf(uri)};
            send(null, image);
        }

        @Override
        public void setVideoUri(Uri uri) {
            setMediaUri(uri);
        }

        @Override
        public void setImageUri(Uri uri) {
            send(null, new MsgOpenURL(urlOf(uri), MsgOpenURL.RES_TYPE_IMAGE));
        }

        @Override
        public void setSoundUri(Uri uri) {
            setMediaUri(uri);
        }

        /**
         * A local file goes to the box's player, which reads it over this link with MsgMediaPlayer
         * requests that the FileStreamer answers.
         */
        @Override
        public void setMediaUri(Uri uri) {
            if (!"file".equals(uri.getScheme())) {
                send(null, new MsgOpenURL(uri.toString(), MsgOpenURL.RES_TYPE_MEDIA));
                return;
            }
            final File file = new File(uri.getPath());
            setStreamer(new FileStreamer(this, file));
            final MsgMediaPlayer player = new MsgMediaPlayer();
            player.fileName = urlOf(uri);
            player.fileSize = file.length();
            send(null, player);
        }

        /**
         * The file offered before is closed.
         */
        private void setStreamer(FileStreamer streamer) {
            final FileStreamer old = this.streamer;
            this.streamer = streamer;
            if (old != null) old.close();
        }

        /**
         * The box's player asks to open the file, for a chunk of it or to seek in it.
         */
        private void onMediaRequest(MsgMediaPlayer request) {
            final FileStreamer streamer = this.streamer;
            if (streamer == null) return;
            switch (request.action) {
                case MsgMediaPlayer.PLAYER_REQUEST_START:
                    streamer.open();
                    break;
                case MsgMediaPlayer.PLAYER_REQUEST_DATA:
                    streamer.sendChunk((int) request.length);
                    break;
                case MsgMediaPlayer.PLAYER_REQUEST_SEEK:
                    streamer.seek(request.offset, request.whence == MsgMediaPlayer.SEEK_END ? FileStreamer.SeekOrigin.END
                            : request.whence == MsgMediaPlayer.SEEK_CUR ? FileStreamer.SeekOrigin.CURRENT : FileStreamer.SeekOrigin.SET);
                    break;
            }
        }

        // ---- settings ----

        @Override
        public boolean isDirectPhotoMode() {
            return AppState.getPreferences().getBoolean("direct_photo_mode", false);
        }

        @Override
        public boolean isNotificationShown() {
            return false;
        }

        @Override
        public void loadSettings() {
            mode = AppState.getPreferences().getInt("remote_mode", 0);
            autoStart = AppState.getPreferences().getBoolean("auto_start", false);
        }

        @Override
        public void saveSettings() {
            AppState.getPreferences().edit().putInt("remote_mode", mode).putBoolean("auto_start", autoStart).apply();
        }

        @Override
        public void resetSettings() {
            AppState.getPreferences().edit().remove("remote_mode").remove("auto_start").apply();
            loadSettings();
        }

        @Override
        public void applySettings() {
            notifyData(listener -> listener.onSettingsChanged(ControlBinder.this));
        }

        @Override
        public void setAutoStart(boolean isChecked) {
            autoStart = isChecked;
        }

        @Override
        public boolean isAutoStart() {
            return autoStart;
        }
    }

    private ExternalController externalController;

    /**
     * Other apps bind with the external controller's descriptor as the action.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (intent == null || !"com.rentevio.core.IExternalController".equals(intent.getAction())) return super.onBind(intent);
        if (externalController == null) externalController = new ExternalController((RemoteController) super.onBind(intent));
        return externalController;
    }
}
