/*
 * Shows a remote host's live video on a TextureView and turns the user's touches, gestures and
 * button taps into messages sent through the shared RemoteController from AppState. Once the
 * controller is ready, the fragment registers itself for the controller's events, and each state
 * change runs through refreshButtons, which sets the buttons and later syncs the gesture mode. The
 * video decoder lives only while the stream plays, the fragment is resumed and a SurfaceTexture
 * exists. resizeTexture and updateScale keep the view's size and the view-to-video scale factors
 * current. Gesture callbacks multiply view coordinates by those factors before sending, and
 * onActivityResult passes picked files, camera photos and cropped images to FileViewer.
 */
package com.rentevio.remote;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.android.grafika.CameraLiveActivity;
import com.rentevio.common.gesture.RotateGestureDetector;
import com.rentevio.common.util.BitmapUtils;
import com.rentevio.common.util.MediaScanner;
import com.rentevio.common.widget.ArrowPopup;
import com.rentevio.common.widget.FloatFrameLayout;
import com.rentevio.common.widget.ViewSizeWrapper;
import com.rentevio.ik.filemanager.FileViewer;
import com.rentevio.ik.filemanager.ImageViewer;
import com.rentevio.ik.frame.LiveDecoder;
import com.rentevio.ik.msg.MsgBrush;
import com.rentevio.ik.msg.MsgKeyEvent;
import com.rentevio.ik.msg.MsgMotionEvent;
import com.rentevio.ik.msg.MsgMotionEventAndroid;
import com.rentevio.ik.msg.MsgMouseEvent;
import com.rentevio.ik.msg.MsgRotateEvent;
import com.rentevio.ik.msg.MsgScreenshot;
import com.rentevio.ik.widget.GestureTextureContainer;
import com.rentevio.ik.widget.GestureTextureView;
import com.rentevio.ik.widget.MotionPathView;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * The controller and the views call back into this one object through many listener interfaces, so
 * the single removeListener(this) in onDestroyView detaches all of the controller registrations at
 * once.
 */
public final class MainFragment
        extends BaseFragment
        implements
        ScaleGestureDetector.OnScaleGestureListener,
        TextureView.SurfaceTextureListener,
        View.OnClickListener,
        RotateGestureDetector.OnRotateGestureListener,
        ControlPanelFragment.Listener,
        MediaControllerFragment.Listener,
        PaletteFragment.Listener,
        DataListener,
        InputMethodFragment.FinishListener,
        ConnectionListener,
        ServiceListener,
        TrafficListener,
        LifecycleListener,
        FrameListener,
        GestureTextureView.GestureListener,
        GestureTextureView.EraserListener,
        TouchListener
{

    private RelativeLayout contentLayer;
    /**
     * Receives the decoded video and reports gestures back to this fragment. Its transform matrix
     * is saved in onSaveInstanceState and restored in bindContent.
     */
    private GestureTextureView textureView;
    /**
     * Draws the local preview of brush and eraser strokes in view coordinates, while the same
     * points go to the controller scaled to video coordinates.
     */
    private MotionPathView pathView;
    /**
     * Non-null only between createRenderer and releaseRenderer. hasRenderer gates the per-frame
     * layout work in onSurfaceTextureUpdated.
     */
    private LiveDecoder renderer;
    /**
     * Wraps surfaceTexture for the decoder. releaseRenderer releases it right after stopping the
     * decoder.
     */
    private Surface surface;
    /**
     * Set in onSurfaceTextureAvailable and cleared in onSurfaceTextureDestroyed. If the stream
     * starts before the texture exists, createRenderer does nothing, and the decoder is created
     * later in onSurfaceTextureAvailable.
     */
    private SurfaceTexture surfaceTexture;

    private View miracastHint;// 投屏提示

    /**
     * Last contentLayer size seen in onSurfaceTextureUpdated. Both start at 0, so the first frame
     * with a measured layer always triggers the layout pass.
     */
    private int lastWidth;
    private int lastHeight;

    /**
     * Its tag holds a Rect with the allowed range for the toolbar's x and y, filled in by
     * onSurfaceTextureUpdated.
     */
    private FloatFrameLayout floatingTools;// 浮动工具条

    private ViewGroup rootLayout;
    private View recorderButton;
    private View drawingBoardButton;// 黑板按钮
    private View glassButton;
    private View spotButton;
    private View brushButton;
    private View paletteButton;
    private View clearButton;
    private View bottomController;
    private View pptButton;
    private View appButton;
    private View shapeButton;

    private SharedPreferences prefs;
    /**
     * Comes from the "host" argument. When it is set, the recorder and live buttons are hidden,
     * the controller gets it as the server name, and the connection is dropped in onDestroyView.
     */
    private String host;
    /**
     * Kept in fields so onDestroyView can remove the same anonymous listener instances it
     * registered.
     */
    private ModeChangeListener modeChangeListener;
    private MuteListener muteListener;

    /**
     * Set on each onTouchDown. It decides only whether move and up extend the local path; the
     * motion messages are sent either way.
     */
    private boolean isDrawing;
    private boolean isBrushing;
    /**
     * Distance reported by onEraseBegin. It sets the preview stroke width, and half of it is sent
     * as the eraser radius.
     */
    private float brushWidth;
    /**
     * Flat list of alternating x and y values in video coordinates for one eraser stroke.
     * onEraseBegin clears it for each new stroke.
     */
    private ArrayList<Float> points = new ArrayList<>();

    /**
     * Sums rotation deltas until their magnitude reaches 15. The sum is then sent and set back to
     * 0.
     */
    private float rotateAccumulator;// 旋转累加器

    /**
     * Set by updateScale, and 1 when the video or view size is unknown. For example, a 1920 wide
     * video in a 960 wide view gives scaleX 2.
     */
    private float scaleX, scaleY;// 屏幕坐标转视频坐标用

    /**
     * Starts at 10 on each pinch, matching zoom 1.0 counted in steps of 0.1.
     */
    private int zoomStep;// 缩放步骤
    private float zoom;// 缩放比率

    /**
     * Each popup field is non-null only between its show method and its dismiss helper.
     */
    private ArrowPopup controlPanelPopup;// 控制面板

    private ArrowPopup recorderPopup;// 录制面板

    private ArrowPopup palettePopup;// 画笔设置面板

    private ArrowPopup pptPopup;// ppt控制面板

    /**
     * Runs the delayed gesture-mode sync that refreshButtons posts. It does nothing when
     * isViewAlive() is false.
     */
    private Runnable syncStateRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isViewAlive()) return;
            final RemoteController rc = AppState.getRemoteService();
            if (rc != null) {
                applyGestureMode(rc);
            }
        }
    };

    /**
     * Used only for Android hosts, set in onStreamStarted. It forwards raw touches and keeps its
     * own scale factors. The SoftReference keeps the listener from holding the fragment strongly.
     */
    private static class TouchForwarder implements View.OnTouchListener {
        private SoftReference<MainFragment> mainRef;
        private float scaleX, scaleY;
        /**
         * Looked up lazily and cached on the first touch that finds a controller.
         */
        private RemoteController controller;
        /**
         * Captured at ACTION_DOWN, so toggling the brush mid-gesture takes effect only at the next
         * down.
         */
        private boolean drawing;
        /**
         * Set when a second finger lands during a drawn stroke. Later move and up events are then
         * ignored until the next ACTION_DOWN.
         */
        private boolean multiTouch;

        TouchForwarder(MainFragment main) {
            mainRef = new SoftReference<>(main);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (controller == null) {
                controller = AppState.getRemoteService();
            }
            final MainFragment fragment = mainRef.get();
            if (fragment != null && controller != null) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        multiTouch = false;

                        // Scale factors are worked out again at every down. A 1080 wide video on a
                        // 540 wide view gives scaleX 2, and an unmeasured view falls back to 1.
                        final int viewWidth = v.getWidth();
                        final int viewHeight = v.getHeight();
                        if (viewWidth > 0 && viewHeight > 0) {
                            scaleX = controller.getVideoWidth() / (float) viewWidth;
                            scaleY = controller.getVideoHeight() / (float) viewHeight;
                        } else {
                            scaleX = scaleY = 1F;
                        }
                        drawing = controller.isBrushEnabled();
                        if (drawing) {
                            final float x = event.getX();
                            final float y = event.getY();
                            fragment.pathView.setColor(controller.getBrushColor());
                            // The brush size is multiplied by screen density, so size 4 at density
                            // 2 draws an 8 px preview stroke.
                            fragment.pathView.setStrokeWidth(controller.getBrushSize() * fragment.getDensity());
                            fragment.pathView.setAlpha(255);
                            fragment.pathView.beginPath(x, y);

                            controller.send(null, new MsgMotionEvent(MotionEvent.ACTION_DOWN, x * scaleX, y * scaleY, true));
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Up and move reach the preview and the controller only while the stroke
                        // began as a drawing and no second finger has landed.
                        if (drawing && !multiTouch) {
                            final float x = event.getX();
                            final float y = event.getY();
                            fragment.pathView.finishPath(x, y);
                            controller.send(null, new MsgMotionEvent(MotionEvent.ACTION_UP, x * scaleX, y * scaleY, true));
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (drawing && !multiTouch) {
                            final float x = event.getX();
                            final float y = event.getY();
                            fragment.pathView.extendPath(x, y);
                            controller.send(null, new MsgMotionEvent(MotionEvent.ACTION_MOVE, x * scaleX, y * scaleY, true));
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    // A second finger ends the remote stroke with a cancel but keeps the local
                    // path on screen. A real cancel also wipes the local path.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        if (drawing && !multiTouch) {
                            final float x = event.getX();
                            final float y = event.getY();
                            controller.send(null, new MsgMotionEvent(MotionEvent.ACTION_CANCEL, x * scaleX, y * scaleY, true));
                            // 多指触摸时只停止绘制，取消时清除轨迹
                            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                                multiTouch = true;
                            } else {
                                fragment.pathView.clearPath();
                                fragment.pathView.invalidate();
                            }
                        }
                        break;
                }
                // When the touch is not a brush stroke, the whole event, every pointer included,
                // is forwarded with the current scale factors.
                if (!drawing) {
                    controller.send(null, new MsgMotionEventAndroid(event, scaleX, scaleY));
                }
            }
            // Every event is consumed, even when the fragment or controller is gone.
            return true;
        }
    }

    /**
     * Adds the amount to the height and to the top padding, so the content sits at the same place
     * inside a taller view. The caller passes a value already converted to pixels.
     */
    private void growView(View view, int dp) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height += dp;
        view.setLayoutParams(params);
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + dp, view.getPaddingRight(), view.getPaddingBottom());
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause released the renderer; the picture comes back while the surface is kept.
        final RemoteController rc = AppState.getRemoteService();
        if (rc != null && rc.isStreaming()) {
            createRenderer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the decoder stops here. The SurfaceTexture stays, so onResume can build a new
        // decoder on it.
        releaseRenderer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.rentevio__fragment_main, container, false);

        // Activity-level preferences that hold the floating toolbar's last position.
        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);

        rootLayout = (ViewGroup) view.findViewById(R.id.rootLayout);
        miracastHint = view.findViewById(R.id.miracastHint);

        recorderButton = view.findViewById(R.id.recorder);
        recorderButton.setOnClickListener(this);
        drawingBoardButton = view.findViewById(R.id.drawingBoard);
        drawingBoardButton.setOnClickListener(this);
        spotButton = view.findViewById(R.id.spot);
        spotButton.setOnClickListener(this);
        glassButton = view.findViewById(R.id.glass);
        glassButton.setOnClickListener(this);
        brushButton = view.findViewById(R.id.brush);
        brushButton.setOnClickListener(this);

        bottomController = view.findViewById(R.id.bottomController);
        pptButton = this.bottomController.findViewById(R.id.pptControl);
        pptButton.setOnClickListener(this);
        appButton = this.bottomController.findViewById(R.id.appControl);
        appButton.setOnClickListener(this);
        view.findViewById(R.id.resources).setOnClickListener(this);
        view.findViewById(R.id.camera).setOnClickListener(this);
        view.findViewById(R.id.live).setOnClickListener(this);
        view.findViewById(R.id.settings).setOnClickListener(this);

        final View controlButton = view.findViewById(R.id.controlPanel);
        controlButton.setOnClickListener(this);
        // A long press asks the host for a screenshot while streaming. Returning true consumes the
        // long press, so no click follows it.
        controlButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final RemoteController rc = AppState.getRemoteService();
                if (rc != null && rc.isStreaming()) {
                    sendMessage(new MsgScreenshot());
                    final View contentView = getView();
                    if (contentView != null) {
                        Snackbar.make(contentView, R.string.rentevio__screenshot_tip, Snackbar.LENGTH_LONG).show();
                    }
                }
                return true;
            }
        });

        // 16 dp in pixels, for example 32 at density 2. It is given to whichever top button
        // remains visible.
        final int extraHeight = Math.round(16 * getDensity());
        // With a fixed host the recorder is hidden, so the drawing board button takes the extra
        // height. Otherwise the recorder button gets it.
        if (hasHost()) {
            recorderButton.setVisibility(View.GONE);
            growView(drawingBoardButton, extraHeight);
            view.findViewById(R.id.live).setVisibility(View.GONE);
        } else {
            growView(recorderButton, extraHeight);
        }

        final RelativeLayout contentLayer = (RelativeLayout) view.findViewById(R.id.contentLayer);
        bindContent(contentLayer, savedInstanceState);

        // 浮动工具条
        floatingTools = (FloatFrameLayout) inflater.inflate(R.layout.rentevio__floating_tools, rootLayout, false);
        paletteButton = floatingTools.findViewById(R.id.palette);
        paletteButton.setOnClickListener(this);
        clearButton = floatingTools.findViewById(R.id.clear);
        clearButton.setOnClickListener(this);
        shapeButton = floatingTools.findViewById(R.id.shape);
        shapeButton.setOnClickListener(this);
        // The Rect starts all zero. Left and top stay 0 as the minimum, and right and bottom are
        // set from the layer size.
        floatingTools.setTag(new Rect());
        floatingTools.setOnUpdateViewPositionListener(new FloatFrameLayout.OnUpdatePositionListener() {
            @Override
            public void onUpdatePosition(View v, int x, int y) {
                final Rect bound = (Rect) floatingTools.getTag();
                // Clamps the dragged position into the bound. With bound.right 400, an x of 450
                // becomes 400.
                floatingTools.setX(Math.min(Math.max(bound.left, x), bound.right));
                floatingTools.setY(Math.min(Math.max(bound.top, y), bound.bottom));
                // The position is written on every update, so it returns after the view is
                // recreated.
                prefs.edit()
                        .putInt("floating_tools_x1", (int) floatingTools.getX())
                        .putInt("floating_tools_y1", (int) floatingTools.getY())
                        .apply();
            }
        });

        // 教师端查看图片
        if (AppState.isDebugMode() && AppState.getApplication().getPackageName().equals("com.rentevio.zdsm.teacher")) {
            final View imageButton = view.findViewById(R.id.image);
            imageButton.setVisibility(View.VISIBLE);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses request code 1 like the resources button, so its result goes through
                    // the same file-opening branch.
                    startActivityForResult(new Intent(v.getContext(), ImageViewer.class), 1);
                }
            });
        }

        return view;
    }

    /**
     * Restores the texture view's transform from the saved state, but only when exactly 9 matrix
     * values were stored.
     */
    private void bindContent(RelativeLayout contentLayer, Bundle savedInstanceState) {
        this.contentLayer = contentLayer;
        textureView = (GestureTextureView) contentLayer.findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(this);
        textureView.setOnGestureListener(this);
        textureView.setOnEraserListener(this);
        pathView = (MotionPathView) contentLayer.findViewById(R.id.pathView);

        if (savedInstanceState != null) {
            final float values[] = savedInstanceState.getFloatArray("matrix");
            if (values != null && values.length == 9) {
                final Matrix matrix = new Matrix();
                matrix.setValues(values);
                textureView.setTransform(matrix);
            }
        }
    }

    /**
     * Does nothing if a decoder already exists or no SurfaceTexture is available yet, so repeated
     * calls are harmless.
     */
    private void createRenderer() {
        if (renderer == null && surfaceTexture != null) {
            surface = new Surface(surfaceTexture);
            renderer = new LiveDecoder(surface);
            renderer.startLive();
            if (isViewAlive()) {
                scheduleResize();
            }
        }
    }

    private boolean hasRenderer() {
        return renderer != null;
    }

    /**
     * The decoder stops before the surface it draws to is released. A posted resize then lets an
     * idle view refill its container.
     */
    private void releaseRenderer() {
        if (renderer != null) {
            renderer.stopLive();
            renderer = null;
            surface.release();
            if (isViewAlive()) {
                scheduleResize();
            }
        }
    }

    /**
     * While streaming this does nothing, because onVideoSizeChanged drives resizing then. Removing
     * before posting keeps at most one resize pending. With no controller the resize runs at once,
     * and when connected but idle it runs after one second.
     */
    private void scheduleResize() {
        final RemoteController rc = AppState.getRemoteService();
        if (rc == null) {
            // 未连接的情况下，调整纵横比
            getHandler().removeCallbacks(resizeRunnable);
            getHandler().post(resizeRunnable);
        } else if (!rc.isStreaming()) {
            // 已连接，但没有播放内容的情况下，调整纵横比
            getHandler().removeCallbacks(resizeRunnable);
            getHandler().postDelayed(resizeRunnable, 1000);
        }
    }

    /**
     * Maps view coordinates to video coordinates. It falls back to 1 with no controller, an
     * unknown video size or an unmeasured view. A 1920x1080 video in a 960x540 view gives 2 for
     * both.
     */
    private void updateScale() {
        final RemoteController rc = AppState.getRemoteService();
        if (rc != null) {
            final float videoWidth = rc.getVideoWidth();
            final float videoHeight = rc.getVideoHeight();

            if (videoWidth > 0 && videoHeight > 0) {
                final float viewWidth = textureView.getWidth();
                final float viewHeight = textureView.getHeight();

                if (viewWidth > 0 && viewHeight > 0) {
                    scaleX = videoWidth / viewWidth;
                    scaleY = videoHeight / viewHeight;
                } else {
                    scaleX = scaleY = 1F;
                }
            } else {
                scaleX = scaleY = 1F;
            }
        } else {
            scaleX = scaleY = 1F;
        }
    }

    private boolean hasHost() {
        return host != null;
    }

    /**
     * The same tag string is used here, in isInputMethodShown and in onInputFinished, and all
     * three must stay identical.
     */
    private void showInputMethod() {
        getChildFragmentManager().beginTransaction()
                .add(rootLayout.getId(), new InputMethodFragment(), "inputmetod")
                .commit();
    }

    private boolean isInputMethodShown() {
        return getChildFragmentManager().findFragmentByTag("inputmetod") != null;
    }

    /**
     * Each dismiss helper nulls its field even when the popup was not showing, so the next show
     * always builds a fresh popup.
     */
    private void dismissPptPopup() {
        if (pptPopup != null && pptPopup.isShowing()) {
            pptPopup.dismiss();
        }
        pptPopup = null;
    }

    private void dismissControlPanel() {
        if (controlPanelPopup != null && controlPanelPopup.isShowing()) {
            controlPanelPopup.dismiss();
        }
        controlPanelPopup = null;
    }

    /**
     * Recording may have started or stopped from inside the popup, so the button is set again from
     * the controller's state.
     */
    private void dismissRecorder() {
        if (recorderPopup != null && recorderPopup.isShowing()) {
            recorderPopup.dismiss();
        }
        recorderPopup = null;
        final RemoteController rc = AppState.getRemoteService();
        recorderButton.setActivated(rc != null && rc.isRecording());
    }

    private void dismissPalette() {
        if (palettePopup != null && palettePopup.isShowing()) {
            palettePopup.dismiss();
        }
        palettePopup = null;
    }

    /**
     * Maps the controller's flags onto the buttons. Without a controller it only clears the
     * activated states and returns before posting the gesture sync.
     */
    private void refreshButtons() {
        final RemoteController rc = AppState.getRemoteService();
        if (rc == null) {
            brushButton.setActivated(false);
            spotButton.setActivated(false);
            glassButton.setActivated(false);
            drawingBoardButton.setActivated(false);
            recorderButton.setActivated(false);
            return;
        }

        // 笔刷
        if (rc.isBrushEnabled()) {
            brushButton.setActivated(true);
            paletteButton.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.VISIBLE);
        } else {
            brushButton.setActivated(false);
            paletteButton.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
        }

        // 聚光灯
        if (rc.isSpotlightEnabled()) {
            spotButton.setActivated(true);
            shapeButton.setVisibility(View.VISIBLE);
        } else {
            spotButton.setActivated(false);
            shapeButton.setVisibility(View.GONE);
        }

        // 毛玻璃
        if (rc.isGlassEnabled()) {
            // Glass mode turns off pinch scaling and resets any zoom or pan on the video.
            glassButton.setActivated(true);
            textureView.setScaleEnabled(false);
            textureView.resetTransform();
        } else {
            glassButton.setActivated(false);
            textureView.setScaleEnabled(true);
        }

        // 黑板
        if (rc.isDrawingBoardEnabled()) {
            drawingBoardButton.setActivated(true);
        } else {
            drawingBoardButton.setActivated(false);
        }

        // 投屏
        if (rc.isMirroring()) {
            contentLayer.setVisibility(View.INVISIBLE);
            miracastHint.setVisibility(View.VISIBLE);
        } else {
            contentLayer.setVisibility(View.VISIBLE);
            miracastHint.setVisibility(View.INVISIBLE);
        }

        if (rc.isRecording()) {
            recorderButton.setActivated(true);
        } else {
            recorderButton.setActivated(false);
        }

        // ppt控制
        if (rc.isPptShowing() && !rc.isDrawingBoardEnabled()) {
            pptButton.setVisibility(View.VISIBLE);
        } else {
            pptButton.setVisibility(View.GONE);
        }

        // 应用控制
        if (rc.isAppControlSupported() && AppState.isDebugMode()) {
            appButton.setVisibility(View.VISIBLE);
        } else {
            appButton.setVisibility(View.GONE);
        }

        // 同步手势模式
        getHandler().removeCallbacks(syncStateRunnable);
        getHandler().postDelayed(syncStateRunnable, 500);
    }

    private void clearGestureListeners() {
        textureView.setOnGestureListener(null);
        textureView.setOnScaleGestureListener(null);
        textureView.setOnRotateGestureListener(null);
    }

    /**
     * Mouse events stay on unless gesture paging is enabled and remote control is off. Pinch and
     * rotate listeners are attached only with remote control on and the brush off, or with the
     * brush on over the drawing board.
     */
    private void applyGestureMode(RemoteController rc) {
        if (rc.isDrawingBoardEnabled()) {
            textureView.resetTransform();
        }
        final boolean remoteEnabled = rc.isRemoteControlEnabled();
        textureView.setMouseEventEnabled(!SettingsActivity.isGesturePagingEnabled() || remoteEnabled);
        // 笔刷模式下（黑板除外）不响应缩放和旋转
        final boolean multiTouchEnabled = remoteEnabled && !(rc.isBrushEnabled() && !rc.isDrawingBoardEnabled());
        textureView.setOnScaleGestureListener(multiTouchEnabled ? this : null);
        textureView.setOnRotateGestureListener(multiTouchEnabled ? this : null);
    }

    @Override
    public void onScroll(float dx, float dy) {
        if (Math.abs(dy) > Math.abs(dx)) {
            final RemoteController rc = AppState.getRemoteService();
            if (rc != null && rc.isPptShowing()) {
                return;
            }
            final MsgMouseEvent msg = new MsgMouseEvent(5, 0.0F, dy * this.scaleY);
            sendMessage(msg);
        }
    }

    @Override
    public boolean onShowInputMethod() {
        dismissControlPanel();

        if (!isInputMethodShown()) {
            showInputMethod();
        }
        return true;
    }

    @Override
    public boolean onDismissControlPanel() {
        dismissControlPanel();
        return true;
    }

    /**
     * The palette closes even when there is no controller to take the color.
     */
    @Override
    public boolean onColorSelected(int color) {
        final RemoteController rc = AppState.getRemoteService();
        if (rc != null) {
            rc.setBrushColor(color);
        }
        dismissPalette();
        return true;
    }

    @Override
    public void onEraseBegin(float x, float y, float absoluteX, float absoluteY, float distance) {
        final RemoteController rc = AppState.getRemoteService();
        if (rc != null && rc.isBrushEnabled()) {
            isBrushing = true;
            brushWidth = distance;
            pathView.setColor(rc.getBrushColor());
            pathView.setStrokeWidth(brushWidth * textureView.getSurfaceScale() / this.scaleX);
            pathView.setAlpha(128);
        } else {
            isBrushing = false;
        }

        // The first point comes from the absolute position, scaled to video coordinates.
        if (isBrushing) {
            pathView.beginPath(x, y);
            points.clear();
            points.add(absoluteX * scaleX);
            points.add(absoluteY * scaleY);
        }
    }

    @Override
    public void onEraseMove(float x, float y, float dx, float dy) {
        if (isBrushing) {
            pathView.extendPath(x, y);
            points.add(dx * scaleX);
            points.add(dy * scaleY);
        }
    }

    @Override
    public void onEraseEnd(float x, float y, float dx, float dy) {
        if (isBrushing) {
            pathView.finishPath(x, y);
            points.add(dx * scaleX);
            points.add(dy * scaleY);

            final MsgBrush msg = new MsgBrush(MsgBrush.ACTION_ERASE);
            msg.pointList = points;
            msg.pointRadius = brushWidth / 2F;
            sendMessage(msg);
        }
    }

    @Override
    public void onPointerRelease(float x, float y, float dx, float dy) {
        final MsgMouseEvent msg = new MsgMouseEvent(2, dx * this.scaleX, dy * this.scaleY);
        msg.absolute = true;
        sendMessage(msg);
    }

    @Override
    public void onPointerClick(float x, float y, float dx, float dy) {
        final MsgMouseEvent msg = new MsgMouseEvent(3, dx * this.scaleX, dy * this.scaleY);
        msg.absolute = true;
        sendMessage(msg);
    }

    @Override
    public void onPointerMove(float x, float y, float dx, float dy) {
        // Moves are not sent while the view is in the middle of a pinch or pan transform.
        if (!textureView.isTransforming()) {
            final MsgMouseEvent msg = new MsgMouseEvent(1, dx * this.scaleX, dy * this.scaleY);
            msg.absolute = true;
            sendMessage(msg);
        }
    }

    @Override
    public void onTouchDown(float x, float y, float dx, float dy) {
        final RemoteController rc = AppState.getRemoteService();
        if (rc != null && rc.isBrushEnabled()) {
            isDrawing = true;
            pathView.setColor(rc.getBrushColor());
            pathView.setStrokeWidth(rc.getBrushSize() * textureView.getSurfaceScale() / this.scaleX);
            pathView.setAlpha(255);
            pathView.beginPath(x, y);
        } else {
            isDrawing = false;
        }
        final MsgMotionEvent msg = new MsgMotionEvent(MotionEvent.ACTION_DOWN, dx * this.scaleX, dy * this.scaleY);
        msg.absolute = true;
        sendMessage(msg);
    }

    @Override
    public void onTouchMove(float x, float y, float dx, float dy) {
        if (isDrawing) {
            pathView.extendPath(x, y);
        }
        final MsgMotionEvent msg = new MsgMotionEvent(MotionEvent.ACTION_MOVE, dx * this.scaleX, dy * this.scaleY);
        msg.absolute = true;
        sendMessage(msg);
    }

    @Override
    public void onTouchUp(float x, float y, float dx, float dy) {
        if (isDrawing) {
            pathView.finishPath(x, y);
        }
        final MsgMotionEvent msg = new MsgMotionEvent(MotionEvent.ACTION_UP, dx * this.scaleX, dy * this.scaleY);
        msg.absolute = true;
        sendMessage(msg);
    }

    @Override
    public boolean onBackPressed() {
        return onInputFinished() || super.onBackPressed();
    }

    @Override
    public void onInputClosed() {
        onInputFinished();
    }

    @Override
    public void onInputOpened() {
    }

    @Override
    public void onGestureCancel() {
        pathView.clearPath();
        pathView.invalidate();
    }

    @Override
    public void onNextPage() {
        // 下一页
        if (SettingsActivity.isGesturePagingEnabled() && !drawingBoardButton.isActivated()) {
            sendMessage(new MsgKeyEvent(MsgKeyEvent.KEYCODE_PAGE_DOWN));
        }
    }

    @Override
    public void onPreviousPage() {
        // 上一页
        if (SettingsActivity.isGesturePagingEnabled() && !drawingBoardButton.isActivated()) {
            sendMessage(new MsgKeyEvent(MsgKeyEvent.KEYCODE_PAGE_UP));
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        final RemoteController rc = AppState.getRemoteService();
        if (rc != null && rc.isDrawingBoardEnabled()) {
            textureView.setPivot(detector.getFocusX(), detector.getFocusY());
        }
        zoomStep = 10;
        zoom = 1.0F;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        zoom *= detector.getScaleFactor();
        zoom = Math.max(0.1F, Math.min(zoom, 10.0F));
        final int step = (int) (zoom / 0.1F);
        if (step != zoomStep) {
            // 放大 / 缩小
            if (step > zoomStep) {
                sendMessage(new MsgKeyEvent(MsgKeyEvent.KEYCODE_ZOOM_UP));
            } else {
                sendMessage(new MsgKeyEvent(MsgKeyEvent.KEYCODE_ZOOM_DOWN));
            }
            zoomStep = step;
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    // 旋转
    @Override
    public boolean onRotateBegin(RotateGestureDetector detector) {
        // Each rotate gesture starts counting from zero.
        rotateAccumulator = 0F;
        return true;
    }

    @Override
    public boolean onRotate(RotateGestureDetector detector) {
        // The whole sum is sent once its magnitude reaches 15 in either direction. Deltas of 6, 5
        // and 5 send 16 on the third call.
        rotateAccumulator += detector.getRotationDelta();
        if (Math.abs(rotateAccumulator) >= 15) {
            sendMessage(new MsgRotateEvent(rotateAccumulator));
            rotateAccumulator = 0F;
        }
        return true;
    }

    @Override
    public void onRotateEnd(RotateGestureDetector detector) {
    }
    // 旋转 OVER

    // ---------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the fixed host once per fragment instance, before the view is built.
        final Bundle args = getArguments();
        if (args != null) {
            host = args.getString("host", null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the 9 matrix values that bindContent restores.
        final Matrix matrix = new Matrix();
        textureView.getTransform(matrix);
        final float values[] = new float[9];
        matrix.getValues(values);
        outState.putFloatArray("matrix", values);
    }

    @Override
    protected void onConnectionChanged(boolean isConnected) {
        super.onConnectionChanged(isConnected);
        // Buttons are refreshed only when connecting. A disconnect adds nothing here beyond the
        // base class.
        if (isConnected) {
            refreshButtons();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.surfaceTexture = surface;
        final RemoteController rc = AppState.getRemoteService();
        if (rc != null && rc.isStreaming()) {
            createRenderer();
            resizeTexture(rc.getVideoWidth(), rc.getVideoHeight());
            updateScale();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        releaseRenderer();
        this.surfaceTexture = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        updateScale();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (contentLayer != null && hasRenderer()) {
            final int width = contentLayer.getWidth();
            final int height = contentLayer.getHeight();
            if (lastWidth != width || lastHeight != height) {
                lastWidth = width;
                lastHeight = height;

                final RemoteController rc = AppState.getRemoteService();
                if (rc != null) {
                    resizeTexture(rc.getVideoWidth(), rc.getVideoHeight());
                }

                final Rect bound = (Rect) floatingTools.getTag();
                // The toolbar stays 84 dp away from the right and bottom edges. With no saved
                // position it sits centered in the bound, at its bottom.
                final int margin = Math.round(getDensity() * 84);
                bound.right = lastWidth - margin;
                bound.bottom = lastHeight - margin;
                floatingTools.setX(prefs.getInt("floating_tools_x1", (bound.left + bound.right) / 2));
                floatingTools.setY(prefs.getInt("floating_tools_y1", bound.bottom));
                boolean attached = false;
                // Checks the children first, so the toolbar is added only once across later size
                // changes.
                for (int i = 0, count = rootLayout.getChildCount(); i < count; ++i) {
                    if (rootLayout.getChildAt(i) == floatingTools) {
                        attached = true;
                        break;
                    }
                }
                if (!attached) {
                    rootLayout.addView(floatingTools);
                }
            }
        }
    }

    @Override
    protected void onRemoteControllerReady(RemoteController remoteController) {
        super.onRemoteControllerReady(remoteController);
        remoteController.addConnectionListener(this);
        remoteController.addDataListener(this);
        remoteController.addTrafficListener(this);
        remoteController.addServiceListener(this);
        remoteController.addModeListener(this);
        remoteController.addTouchListener(this);
        remoteController.addLifecycleListener(this);
        remoteController.addModeChangeListener(modeChangeListener = new ModeChangeListener() {
            @Override
            public void onModeChanged() {
                final RemoteController rc = AppState.getRemoteService();
                if (rc != null && isViewAlive()) {
                    applyGestureMode(rc);
                }
            }
        });
        remoteController.addMuteListener(muteListener = new MuteListener() {
            @Override
            public void onMuteChanged(boolean muted) {
                if (isViewAlive()) {
                    refreshButtons();
                }
            }
        });
        refreshButtons();
        scheduleResize();

        if (hasHost()) {
            remoteController.setServerName(host);
        }
    }

    @Override
    public void onClick(View v) {
        final RemoteController rc = AppState.getRemoteService();
        if (rc == null || !rc.isStreaming()) {
            return;
        }
        final int id = v.getId();
        if (R.id.pptControl == id) {
            showPptController(v);
        } else if (R.id.controlPanel == id) {
            showControlPanel(v);
        } else if (R.id.recorder == id) {
            showRecorder(v);
        } else if (R.id.palette == id) {
            showPalette(v);
        } else if (R.id.resources == id) {
            startActivityForResult(new Intent(getActivity(), FileViewer.class), 1);
        } else if (R.id.camera == id) {
            // The camera result comes back as request code 2. pendingUri is static, so one value
            // is shared by all instances.
            pendingUri = CaptureActivityAnyOrientation.takePhoto(this, 2);
        } else if (R.id.live == id) {
            startActivity(new Intent(getActivity(), CameraLiveActivity.class));
        } else if (R.id.settings == id) {
            startActivityForResult(new Intent(getActivity(), SettingsActivity.class), 117);
        } else if (R.id.appControl == id) {
            CustomAppDialog.create(v.getContext(), getFragmentManager()).show();
        } else if (id == R.id.brush) {
            rc.toggleBrush();
        } else if (id == R.id.glass) {
            rc.toggleGlass();
        } else if (id == R.id.spot) {
            rc.toggleSpotlight();
        } else if (id == R.id.drawingBoard) {
            rc.toggleDrawingBoard();
        } else if (id == R.id.shape) {
            rc.switchSpotlightShape();
        } else if (id == R.id.clear) {
            rc.clearDrawing();
        }
    }

    /**
     * Slides the bottom bar down by its own height while the PPT popup shows. The old y is kept in
     * the tag and put back on dismiss, so y 1000 with height 120 becomes 1120, then 1000 again.
     */
    private void showPptController(View anchor) {
        final View content = LayoutInflater.from(anchor.getContext()).inflate(R.layout.rentevio__view_ppt_controller, null);
        pptPopup = new ArrowPopup(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pptPopup.setBackgroundRes(R.drawable.rentevio__bg_ppt_controller);
        pptPopup.showAtGravity(anchor, Gravity.START | Gravity.BOTTOM, 0, 0);
        bottomController.setTag(bottomController.getY());
        bottomController.setY(bottomController.getY() + bottomController.getHeight());
        pptPopup.setDismissListener(new ArrowPopup.DismissListener() {
            @Override
            public void onDismiss() {
                bottomController.setY((Float) bottomController.getTag());
            }
        });
    }

    // 显示控制面板
    private void showControlPanel(View anchor) {
        // The panel is 348 dp tall, or 100 dp for an Android host. The y offset centers it on the
        // anchor, so a 60 px anchor with a 348 px panel gives -144.
        final View content = LayoutInflater.from(anchor.getContext()).inflate(R.layout.rentevio__view_control_panel, null);
        int height = Math.round(348 * getDensity());
        final RemoteController rc = AppState.getRemoteService();
        if (rc != null && rc.isAndroidHost()) {
            height = Math.round(100 * getDensity());
        }
        controlPanelPopup = new ArrowPopup(
                content,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                height
        );
        controlPanelPopup.setBackgroundRes(R.drawable.rentevio__bg_control_panel);
        controlPanelPopup.setArrowDirection(ArrowPopup.ArrowDirection.RIGHT);
        controlPanelPopup.showAtGravity(anchor, Gravity.END | Gravity.TOP, anchor.getWidth() - controlPanelPopup.getArrowSize(), (anchor.getHeight() - height) / 2);
    }

    private void showRecorder(View anchor) {
        final View content = LayoutInflater.from(anchor.getContext()).inflate(R.layout.rentevio__view_media_recorder, null);
        recorderPopup = new ArrowPopup(
                content,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        recorderPopup.setBackgroundRes(R.drawable.rentevio__bg_recorder);
        recorderPopup.setArrowDirection(ArrowPopup.ArrowDirection.RIGHT);
        recorderPopup.showAtGravity(anchor, Gravity.END | Gravity.TOP, anchor.getWidth() - recorderPopup.getArrowSize(), anchor.getTop());
    }

    /**
     * The slider runs from 0 to 24, but on release it is raised to at least 2. The brush size is
     * sent only when the finger lifts.
     */
    private void showPalette(View anchor) {
        final View content = LayoutInflater.from(anchor.getContext()).inflate(R.layout.rentevio__view_palette, null);

        final SeekBar seekBar = (SeekBar) content.findViewById(R.id.seekBar);
        seekBar.setMax(24);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                final int progress = Math.max(2, seekBar.getProgress());
                seekBar.setProgress(progress);
                final RemoteController rc = AppState.getRemoteService();
                if (rc != null) {
                    rc.setBrushSize(progress);
                }
            }
        });
        final RemoteController rc = AppState.getRemoteService();
        if (rc != null) {
            seekBar.setProgress(rc.getBrushSize());
        }

        // The 320x256 dp popup is centered over the anchor and placed above it by its height plus
        // the arrow size.
        final int width = Math.round(320 * getDensity());
        final int height = Math.round(256 * getDensity());
        palettePopup = new ArrowPopup(
                content,
                width,
                height
        );
        palettePopup.setBackgroundRes(R.drawable.rentevio__bg_palette);
        palettePopup.setArrowDirection(ArrowPopup.ArrowDirection.BOTTOM);
        palettePopup.showAt(anchor, (anchor.getWidth() - width) / 2, -height - palettePopup.getArrowSize());
    }

    @Override
    public void onGlassStateChanged(RemoteController remoteController) {
        if (isViewAlive()) {
            refreshButtons();
        }
    }

    @Override
    public void onStreamStarted(RemoteController remoteController) {
        createRenderer();
        if (remoteController.isAndroidHost()) {
            textureView.resetTransform();
            textureView.setOnTouchListener(new TouchForwarder(this));
        } else {
            textureView.setOnTouchListener(null);
        }
        // Children are clipped only when the layer is a GestureTextureContainer, and only for
        // Android hosts.
        if (contentLayer instanceof GestureTextureContainer) {
            contentLayer.setClipChildren(remoteController.isAndroidHost());
        }
    }

    @Override
    public void onStreamStopped(RemoteController remoteController) {
        releaseRenderer();
    }

    /**
     * Gesture listeners are detached, the controller lets go of this fragment's listeners and
     * every popup is closed. The connection is dropped only when a fixed host was given.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearGestureListeners();
        final RemoteController controller = AppState.getRemoteService();
        if (controller != null) {
            controller.removeListener(this);
            controller.removeListener(modeChangeListener);
            controller.removeListener(muteListener);
        }
        dismissPalette();
        dismissRecorder();
        dismissControlPanel();
        dismissPptPopup();

        if (hasHost()) {
            final RemoteController rc = AppState.getRemoteService();
            if (rc != null) {
                rc.disconnect();
            }
        }
    }

    @Override
    public void onSpotShapeChanged(RemoteController remoteController) {
        if (isViewAlive()) {
            refreshButtons();
        }
    }

    @Override
    public void onRecordingStateChanged(RemoteController remoteController) {
        if (isViewAlive()) {
            refreshButtons();
        }
    }

    @Override
    public void onMirroringStateChanged(RemoteController remoteController) {
        if (isViewAlive()) {
            refreshButtons();
        }
    }

    @Override
    public void onDrawingBoardStateChanged(RemoteController remoteController) {
        if (isViewAlive()) {
            refreshButtons();
        }
    }

    @Override
    public void onSpotlightStateChanged(RemoteController remoteController) {
        if (isViewAlive()) {
            refreshButtons();
        }
    }

    @Override
    public void onBrushStateChanged(RemoteController remoteController) {
        if (isViewAlive()) {
            refreshButtons();
        }
    }

    @Override
    public void onControllerStateChanged(RemoteController remoteController) {
        if (isViewAlive()) {
            refreshButtons();
        }
    }

    @Override
    public void onAppControlStateChanged(RemoteController remoteController) {
        if (isViewAlive()) {
            refreshButtons();
        }
    }

    @Override
    public void onCapabilitiesChanged(RemoteController remoteController) {
        if (isViewAlive()) {
            refreshButtons();
        }
    }

    @Override
    public void onSettingsChanged(RemoteController remoteController) {
        if (isViewAlive()) {
            refreshButtons();
        }
    }

    @Override
    public void onPptStateChanged(RemoteController remoteController) {
        if (isViewAlive()) {
            dismissPptPopup();
            refreshButtons();
        }
    }

    @Override
    public void onPptEvent(RemoteController remoteController, int event) {
        if (isViewAlive()) {
            dismissPptPopup();
        }
    }

    /**
     * The controller's service, traffic, lifecycle, touch and frame events change nothing here.
     */
    @Override
    public void onServiceStarted(RemoteController remoteService) {
    }

    @Override
    public void onServiceStopped(RemoteController remoteService) {
    }

    @Override
    public void onTrafficStarted(RemoteController remoteService) {
    }

    @Override
    public void onTrafficStopped(RemoteController remoteService) {
    }

    @Override
    public void onOpened(RemoteController remote) {
    }

    @Override
    public void onClosed(RemoteController remote) {
    }

    @Override
    public void onTouchDown(RemoteController remote) {
    }

    @Override
    public void onTouchUp(RemoteController remote) {
    }

    @Override
    public void onTouch(RemoteController remote, int temperature, int pressure) {
    }

    @Override
    public void onFrameReceived(RemoteController remote, int frameSize) {
    }

    @Override
    public void onVideoSizeChanged(RemoteController remoteController, int videoWidth, int videoHeight) {
        if (isViewAlive()) {
            textureView.invalidate();
            resizeTexture(videoWidth, videoHeight);
            updateScale();
        }
    }

    /**
     * Animates the texture view back to fill its container when there is no video. It skips the
     * animation until both sizes are positive, since MATCH_PARENT and WRAP_CONTENT are negative.
     * The transform is reset either way.
     */
    private Runnable resizeRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isViewAlive()) {
                return;
            }
            final int containerWidth = contentLayer.getWidth();
            final int containerHeight = contentLayer.getHeight();
            final ViewGroup.LayoutParams params = textureView.getLayoutParams();

            if (containerWidth > 0 && containerHeight > 0 && params.width > 0 && params.height > 0) {
                if (params.width != containerWidth || params.height != containerHeight) {
                    final ViewSizeWrapper wrapper = new ViewSizeWrapper(textureView);
                    final ObjectAnimator a1 = ObjectAnimator.ofInt(wrapper, "width", params.width, containerWidth);
                    final ObjectAnimator a2 = ObjectAnimator.ofInt(wrapper, "height", params.height, containerHeight);
                    final AnimatorSet set = new AnimatorSet();
                    set.setDuration(150);
                    set.playTogether(a1, a2);
                    set.start();
                }
            }

            textureView.resetTransform();// 重置变换矩阵
        }
    };

    private void resizeTexture(float videoWidth, float videoHeight) {
        // A pending fill-the-container resize is cancelled first, so it cannot undo the fitted
        // size set here.
        getHandler().removeCallbacks(resizeRunnable);

        if (SettingsActivity.isKeepAspectRatio()) {
            final int width = contentLayer.getWidth();
            final int height = contentLayer.getHeight();

            if (width > 0 && height > 0 && videoWidth > 0.0F && videoHeight > 0.0F) {
                final float aspectRatio = videoWidth / videoHeight;
                final float containerRatio = (float) width / height;

                int childWidth, childHeight;
                // Letterboxes the video inside the container. A 1000x500 container holding
                // 1280x720 video is wider, so the view becomes 888x500.
                if (containerRatio > aspectRatio) {
                    childWidth = (int) (height * aspectRatio);
                    childHeight = height;
                } else {
                    childWidth = width;
                    childHeight = (int) (width / aspectRatio);
                }

                final ViewGroup.LayoutParams params = textureView.getLayoutParams();

                if (params.width != childWidth || params.height != childHeight) {
                    Log.i("窗口大小调整", String.format("%dx%d->%dx%d", width, height, childWidth, childHeight));

                    final ViewSizeWrapper wrapper = new ViewSizeWrapper(textureView);
                    // Non-positive layout params mean the view has no fixed size yet, so the
                    // animation starts from the container size.
                    final ObjectAnimator a1 = ObjectAnimator.ofInt(wrapper, "width", params.width > 0 ? params.width : width, childWidth);
                    final ObjectAnimator a2 = ObjectAnimator.ofInt(wrapper, "height", params.height > 0 ? params.height : height, childHeight);
                    final AnimatorSet set = new AnimatorSet();
                    set.setDuration(150);
                    set.playTogether(a1, a2);
                    set.start();
                }
            }
        } else {
            // 不调整了
            final ViewGroup.LayoutParams params = textureView.getLayoutParams();
            // Without aspect keeping, the view simply fills the container and the video stretches.
            params.width = params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            textureView.setLayoutParams(params);
        }
    }

    private static Uri pendingUri;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // One file comes back as "uri", a selection of several as "uris".
                final Parcelable[] uris = data.hasExtra("uris") ? data.getParcelableArrayExtra("uris") : new Parcelable[]{data.getParcelableExtra("uri")};
                for (Parcelable uri : uris) {
                    Log.d("file", uri.toString());
                    FileViewer.openUri((Uri) uri);
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK && pendingUri != null) {
                MediaScanner.scanUri(AppState.getApplication(), pendingUri);
                final File photo = new File(pendingUri.getPath());
                if (photo.exists()) {
                    final String photoPath = photo.getAbsolutePath();
                    // With a non-zero rotation, the photo is rotated and saved as a JPEG under
                    // .temp in the data directory. pendingUri moves to that file only if the save
                    // produced an existing file.
                    final int rotate = BitmapUtils.getRotation(photoPath);
                    if (rotate != 0) {
                        Log.e("图片旋转了", rotate + "度");
                        final Bitmap src = BitmapUtils.decode(AppState.getApplication(), photo);
                        if (src != null) {
                            final Bitmap north = BitmapUtils.rotate(src, rotate);
                            if (north != null && src != north) {
                                final File rotatedFile = BitmapUtils.save(north, new File(AppState.getDataDir(), ".temp"), String.valueOf(System.nanoTime()), Bitmap.CompressFormat.JPEG);
                                if (rotatedFile != null && rotatedFile.exists()) {
                                    pendingUri = Uri.fromFile(rotatedFile);
                                }
                            }
                            BitmapUtils.recycle(north);
                            BitmapUtils.recycle(src);
                        }
                    }
                }

                final RemoteController rc = AppState.getRemoteService();
                // Direct photo mode opens the photo at once. Otherwise it goes to the cropper,
                // writing into a Crop directory under its own file name, and nothing opens if that
                // directory cannot be created.
                if (rc != null && rc.isDirectPhotoMode()) {
                    FileViewer.openUri(pendingUri);
                } else {
                    final File photoDir = new File(AppState.getDataDir(), "Crop");
                    if (!photoDir.isDirectory() && !photoDir.mkdirs()) {
                        return;
                    }
                    final File outFile = new File(photoDir, pendingUri.getLastPathSegment());
                    Crop
                            .of(pendingUri, Uri.fromFile(outFile))
                            .start(getActivity(), MainFragment.this);
                }
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            // 裁剪结果
            if (resultCode == Activity.RESULT_OK) {
                // The cropped file is scanned into the media store before it is opened.
                final Uri output = data.getParcelableExtra("output");
                if (output != null) {
                    Log.d("photo", output.toString());
                    final File path = new File(output.getPath());
                    MediaScanner.scanFile(AppState.getApplication(), path);
                    FileViewer.openUri(output);
                }
            } else if (resultCode == Crop.RESULT_ERROR) {
                Log.e("Crop photo", data.toString());
            }
        }
    }

    @Override
    public boolean onInputFinished() {
        // The removal is posted to the UI thread, but true is returned as soon as the fragment is
        // found, so a back press is consumed before the removal commits.
        final Fragment ime = getChildFragmentManager().findFragmentByTag("inputmetod");
        if (ime != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getChildFragmentManager().beginTransaction().remove(ime).commit();
                }
            });
            return true;
        }
        return false;
    }

}
