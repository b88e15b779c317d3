/*
 * Shows a draggable overlay window above other apps that collapses to one square button or expands
 * to a column eight buttons tall. The constructor builds the window parameters and wires each
 * button to the remote mirroring controller, the teacher session or the review screen.
 * layoutParams is the shared state that expanding, collapsing, dragging and edge snapping all edit
 * and then push to the WindowManager. show() adds the window, listens for mirroring broadcasts and
 * refreshes button states, and hide() undoes both; window updates only reach the WindowManager
 * between those two calls.
 */
package com.rentevio.smartclass.teacher;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.rentevio.common.widget.ArrowPopup;
import com.rentevio.common.widget.FloatFrameLayout;
import com.rentevio.common.widget.ViewSizeWrapper;
import com.rentevio.remote.AppState;
import com.rentevio.remote.DrawingToolbar;
import com.rentevio.remote.RemoteController;
import com.rentevio.skyworthled.teacher.R;

final class FloatingToolbar {
    /**
     * Main-looper handler, used only to delay the edge snap after a drag ends.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final View rootView;
    private final View toolsView;
    private final int collapsedSize;
    private final int expandedSize;
    private final ImageView originButton;
    private final ImageView brushButton;
    private final ImageView miracastButton;
    private final ImageView broadcastButton;
    private final ImageView testButton;
    private final ImageView raceButton;
    private final ImageView randomButton;
    private final ImageView lockButton;
    private final WindowManager.LayoutParams layoutParams;

    private boolean expanded;
    /**
     * True only after show() has added the window and until hide() removes it; window updates and
     * button refreshes are skipped while it is false.
     */
    private boolean attached;

    /**
     * Created on the first brush click and cleared when its popup is dismissed, so each opening
     * builds a fresh panel.
     */
    private DrawingToolbar brushPanel;

    /**
     * Fires for the two mirroring actions registered in show() and re-reads every button's state.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshButtons();
        }
    };

    FloatingToolbar(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 56 dp converted to pixels: at density 2.0 this is 112 px, which makes expandedSize 896
        // px, eight buttons tall.
        collapsedSize = Math.round(56 * metrics.density);
        expandedSize = collapsedSize * 8;

        layoutParams = new WindowManager.LayoutParams();
        // From Android 8.0 an overlay must use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_SYSTEM_ALERT.
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.alpha = 1.0f;
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = 0;
        // Centres the expanded height along the screen's shorter side: on 1080 x 1920 at density
        // 2.0, (1080 - 896) / 2 = 92. On a screen shorter than expandedSize the result is
        // negative.
        layoutParams.y = (Math.min(metrics.widthPixels, metrics.heightPixels) - expandedSize) / 2;
        layoutParams.width = collapsedSize;
        // expanded is still false at this point, so the window always starts collapsed, one button
        // square.
        layoutParams.height = expanded ? expandedSize : collapsedSize;
        // Not focusable, so key input and focus stay with the app underneath while touches on the
        // toolbar still arrive.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.view_stools, null);
        toolsView = rootView.findViewById(R.id.tools);
        // The background starts transparent to match the collapsed state; expand and collapse fade
        // it in step with their animations.
        toolsView.getBackground().setAlpha(expanded ? 255 : 0);

        originButton = (ImageView) rootView.findViewById(R.id.origin);
        originButton.setImageResource(expanded ? R.mipmap.ic_menu_origin_collapse : R.mipmap.ic_menu_origin);
        originButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    collapse();
                } else {
                    expand();
                }
            }
        });

        brushButton = (ImageView) rootView.findViewById(R.id.brush);
        brushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (brushPanel == null) {
                    brushPanel = new DrawingToolbar(v.getContext());
                }
                // The tool column is hidden while the brush panel is open; the dismiss callback
                // shows it again and drops the panel reference.
                brushPanel.show(new ArrowPopup.DismissListener() {
                    @Override
                    public void onDismiss() {
                        toolsView.setVisibility(View.VISIBLE);
                        brushPanel = null;
                    }
                });
                toolsView.setVisibility(View.INVISIBLE);
            }
        });

        miracastButton = (ImageView) rootView.findViewById(R.id.miracast);
        miracastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops mirroring and does nothing when no remote service is available.
                final RemoteController rs = AppState.getRemoteService();
                if (rs != null) {
                    rs.stopMirroring();
                }
            }
        });

        broadcastButton = (ImageView) rootView.findViewById(R.id.broadcast);
        broadcastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each session button below does nothing when there is no current session.
                TeacherSession session = App.getSession();
                if (session != null) {
                    session.toggleDesktopLive();
                }
            }
        });

        testButton = (ImageView) rootView.findViewById(R.id.test);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeacherSession session = App.getSession();
                if (session != null) {
                    session.toggleTest();
                }
            }
        });

        rootView.findViewById(R.id.fromGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeacherSession session = App.getSession();
                if (session != null) {
                    session.openGallery();
                }
            }
        });

        raceButton = (ImageView) rootView.findViewById(R.id.race);
        // Race and random start hidden, and nothing here shows them, yet refreshButtons still
        // updates their activated state.
        raceButton.setVisibility(View.GONE);
        raceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeacherSession session = App.getSession();
                if (session != null) {
                    session.toggleRace();
                }
            }
        });

        randomButton = (ImageView) rootView.findViewById(R.id.random);
        randomButton.setVisibility(View.GONE);
        randomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeacherSession session = App.getSession();
                if (session != null) {
                    session.toggleRandom();
                }
            }
        });

        lockButton = (ImageView) rootView.findViewById(R.id.lock);
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeacherSession session = App.getSession();
                if (session != null) {
                    session.toggleLock();
                }
            }
        });

        rootView.findViewById(R.id.review).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, ReviewActivity.class);
                // NEW_TASK lets the launch work from a context that is not an activity; SINGLE_TOP
                // reuses the review screen when it is already on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
            }
        });

        FloatFrameLayout floatFrameLayout = (FloatFrameLayout) rootView.findViewById(R.id.floatingView);

        // Each drag step reports the new top-left corner, which is stored in layoutParams and
        // applied to the window at once.
        floatFrameLayout.setOnUpdateViewPositionListener(new FloatFrameLayout.OnUpdatePositionListener() {
            @Override
            public void onUpdatePosition(View parent, int x, int y) {
                updateWindowPosition(x, y);
            }
        });
        floatFrameLayout.setOnTouchOverListener(new FloatFrameLayout.OnTouchOverListener() {
            @Override
            public void onTouchOver(int x, int y) {
                // After a drag ends, wait 300 ms and then jump to the nearer side edge.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        snapToEdge();
                    }
                }, 300);
            }
        });
    }

    /**
     * The height is always stored so a later show() adds the window at that size, but
     * updateViewLayout is only called while attached, since the WindowManager rejects updates for
     * a view it does not hold.
     */
    private void setWindowHeight(int newHeight) {
        layoutParams.height = newHeight;
        final Context context = rootView.getContext();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null && attached) {
            windowManager.updateViewLayout(rootView, layoutParams);
        }
    }

    /**
     * Same pattern as setWindowHeight, for the window's x and y.
     */
    private void updateWindowPosition(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        final Context context = rootView.getContext();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null && attached) {
            windowManager.updateViewLayout(rootView, layoutParams);
        }
    }

    // 展开
    private void expand() {
        // Ignored when already expanded. The tool column grows from the current window height to
        // expandedSize over 150 ms while its background fades in; halfway, alpha is round(0.5 *
        // 255) = 128.
        if (!expanded) {
            expanded = true;
            final int startHeight = layoutParams.height;
            int endHeight = expandedSize;
            ValueAnimator animator = ObjectAnimator.ofInt(new ViewSizeWrapper(toolsView), "height", startHeight, endHeight);
            animator.setDuration(150);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = animation.getAnimatedFraction();
                    toolsView.getBackground().setAlpha(Math.round(fraction * 255.0f));
                }
            });
            animator.start();
            // The window grows at once, before the animation advances, so the growing column
            // always has room.
            setWindowHeight(endHeight);
            originButton.setImageResource(R.mipmap.ic_menu_origin_collapse);
        }
    }

    // 收回
    private void collapse() {
        // Reverse of expand: the height returns to collapsedSize and alpha falls from 255 to 0,
        // e.g. 255 - 128 = 127 halfway.
        if (expanded) {
            expanded = false;
            final int startHeight = layoutParams.height;
            final int endHeight = collapsedSize;
            ValueAnimator animator = ObjectAnimator.ofInt(new ViewSizeWrapper(toolsView), "height", startHeight, endHeight);
            animator.setDuration(150);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = animation.getAnimatedFraction();
                    toolsView.getBackground().setAlpha(255 - Math.round(fraction * 255.0f));
                }
            });
            // The window shrinks only after the animation ends or is cancelled, so the shrinking
            // toolbar stays visible until then. Both paths leave alpha 0 and the collapsed height,
            // unless the toolbar was expanded again meanwhile.
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    // expand() may have run while this animation was going; the window must then
                    // keep its expanded height.
                    if (expanded) {
                        return;
                    }
                    toolsView.getBackground().setAlpha(0);
                    setWindowHeight(endHeight);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (expanded) {
                        return;
                    }
                    toolsView.getBackground().setAlpha(0);
                    setWindowHeight(endHeight);
                }

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
            // The icon switches at once even though the window shrinks only when the animation
            // finishes.
            originButton.setImageResource(R.mipmap.ic_menu_origin);
        }
    }

    // 贴到边缘
    private void snapToEdge() {
        // 屏幕宽度
        final int screenWidth = rootView.getResources().getDisplayMetrics().widthPixels;
        // Keeps y and moves x to the nearer side: on a 1920 px wide screen with collapsedSize 112,
        // x = 700 snaps to 0 and x = 1000 snaps to 1920 - 112 = 1808.
        updateWindowPosition(layoutParams.x < screenWidth / 2 ? 0 : screenWidth - collapsedSize, layoutParams.y);
    }

    // 设置按钮状态
    void refreshButtons() {
        // Skipped while detached; show() calls it right after attaching.
        if (attached) {
            final RemoteController rs = AppState.getRemoteService();
            miracastButton.setActivated(rs != null && rs.isMirroring());
            // Brush drawing is enabled only while mirroring is active, and an open brush panel is
            // closed as soon as mirroring stops.
            brushButton.setEnabled(miracastButton.isActivated());
            if (!brushButton.isEnabled() && brushPanel != null) {
                brushPanel.hide();
            }
            final TeacherSession session = App.getSession();
            // Without a session every session button shows as inactive.
            broadcastButton.setActivated(session != null && session.isDesktopLiveActive());
            testButton.setActivated(session != null && session.isTestActive());
            raceButton.setActivated(session != null && session.isRaceActive());
            randomButton.setActivated(session != null && session.isRandomActive());
            lockButton.setActivated(session != null && session.isLockActive());
        }
    }

    // 显示
    void show() {
        if (!attached) {
            final Context context = rootView.getContext();
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                try {
                    // If the window cannot be added, attached stays false and no receiver is
                    // registered, so a later show() can try again.
                    windowManager.addView(rootView, layoutParams);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }
            attached = true;
            // 注册广播接收器
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.rentevio.ik.Miracast.opened");
            filter.addAction("com.rentevio.ik.Miracast.closed");
            // This registration pairs with unregisterReceiver in hide(); both run only on the
            // attached side of the flag, so the receiver is never registered or removed twice.
            context.registerReceiver(receiver, filter);
            // 手动刷新一次
            refreshButtons();
            // 贴到边缘
            snapToEdge();
        }
    }

    // 隐藏
    void hide() {
        // Does nothing when not shown; otherwise the receiver is dropped before the view is
        // removed.
        if (attached) {
            final Context context = rootView.getContext();
            context.unregisterReceiver(receiver);
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                windowManager.removeView(rootView);
            }
            attached = false;
        }
    }
}
