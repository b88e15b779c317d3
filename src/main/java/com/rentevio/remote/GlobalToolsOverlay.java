/*
 * Keeps a small always-on-top window holding a mirroring button and a brush button, added directly
 * to the WindowManager rather than inside an activity. attach() and detach() add and remove the
 * window and create or drop the DrawingToolbar, which exists only while attached.
 * refreshVisibility() recomputes both buttons from the remote service's mirroring state and the
 * toolbar, and must be called again when either changes. Dragging the floating child moves the
 * whole window through onUpdatePosition.
 */
package com.rentevio.remote;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.rentevio.audio.ScreenUtils;
import com.rentevio.common.widget.ArrowPopup;
import com.rentevio.common.widget.FloatFrameLayout;

final class GlobalToolsOverlay implements View.OnClickListener, FloatFrameLayout.OnUpdatePositionListener {
    private boolean attached;

    private final View rootView;
    private final WindowManager.LayoutParams layoutParams;

    private final ImageView miracastButton;
    private final View brushButton;
    private DrawingToolbar menu;

    GlobalToolsOverlay() {
        final Context context = AppState.getApplication();
        layoutParams = new WindowManager.LayoutParams();
        Point screenSize = ScreenUtils.getScreenSize(context);
        // From Android O on, overlay windows need TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_SYSTEM_ALERT. Either type needs the draw-over-other-apps permission.
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.alpha = 1.f;

        layoutParams.gravity = Gravity.START | Gravity.TOP;
        // Starts near the right edge at mid height. With a 1080x1920 screen and a 48 px button
        // size, x = 1080 - 96 = 984 and y = 960.
        layoutParams.x = screenSize.x - context.getResources().getDimensionPixelSize(R.dimen.rentevio__menu_button_size) * 2;
        layoutParams.y = screenSize.y / 2;

        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // NOT_FOCUSABLE leaves key input with the window beneath, so the overlay never takes the
        // keyboard.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        rootView = LayoutInflater.from(context).inflate(R.layout.rentevio__view_global_tools, null);

        miracastButton = (ImageView) rootView.findViewById(R.id.miracast);
        miracastButton.setOnClickListener(this);

        brushButton = rootView.findViewById(R.id.brush);
        brushButton.setOnClickListener(this);

        final View floatingView = rootView.findViewById(R.id.floatingView);
        if (floatingView != null && floatingView instanceof FloatFrameLayout) {
            ((FloatFrameLayout) floatingView).setOnUpdateViewPositionListener(this);
        }
    }

    /**
     * Does nothing while already attached. attached is set even if no WindowManager was returned,
     * and a new toolbar is made on each attach.
     */
    void attach() {
        if (!attached) {
            Context context = AppState.getApplication();
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                windowManager.addView(rootView, layoutParams);
            }
            attached = true;

            menu = new DrawingToolbar(context);
            refreshVisibility();
        }
    }

    /**
     * Called with the dragged position. Storing it in layoutParams keeps a later re-attach at the
     * same place.
     */
    @Override
    public void onUpdatePosition(View view, int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        final WindowManager windowManager = (WindowManager) AppState.getApplication().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.updateViewLayout(rootView, layoutParams);
        }
    }

    /**
     * Later assignments override earlier ones, so the order matters. While mirroring, both buttons
     * show, or go INVISIBLE and keep their space while the toolbar is open. When not mirroring,
     * brush is gone, the toolbar closes, and miracast is gone only if the service is enabled and
     * AppState.connected is false. Outside debug mode, miracast ends up gone in every case, and
     * without a remote service only that last rule applies.
     */
    void refreshVisibility() {
        if (attached) {
            final RemoteController remoteService = AppState.getRemoteService();
            if (remoteService != null) {
                if (remoteService.isMirroring()) {
                    miracastButton.setActivated(true);
                    if (menu.isShowing()) {
                        miracastButton.setVisibility(View.INVISIBLE);
                        brushButton.setVisibility(View.INVISIBLE);
                    } else {
                        miracastButton.setVisibility(View.VISIBLE);
                        brushButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    miracastButton.setActivated(false);
                    miracastButton.setVisibility(remoteService.isEnabled() ? View.GONE : View.VISIBLE);
                    brushButton.setVisibility(View.GONE);
                    menu.hide();
                    if (AppState.connected) {
                        miracastButton.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (!AppState.isDebugMode()) {
                miracastButton.setVisibility(View.GONE);
            }
        }
    }

    void detach() {
        if (attached) {
            final WindowManager windowManager = (WindowManager) AppState.getApplication().getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                windowManager.removeView(rootView);
            }
            attached = false;

            menu.hide();
            menu = null;
        }
    }

    /**
     * Brush opens the toolbar and refreshes visibility both now and when the toolbar is dismissed,
     * so the buttons are re-evaluated as it opens and closes.
     */
    @Override
    public void onClick(View v) {
        if (v == brushButton) {
            menu.show(new ArrowPopup.DismissListener() {
                @Override
                public void onDismiss() {
                    refreshVisibility();
                }
            });
            refreshVisibility();
        } else if (v == miracastButton) {
            final RemoteController remoteService = AppState.getRemoteService();
            if (remoteService != null) {
                if (remoteService.isMirroring()) {
                    Context context = v.getContext().getApplicationContext();
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    }
                }
                remoteService.stopMirroring();
            }
        }
    }
}
