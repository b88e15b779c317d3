/*
 * Shows a caller-supplied view in its own floating window added straight to the WindowManager,
 * with an optional arrow image on one side. The constructor builds the view tree once: a
 * PopupContainer root holding a frame for the content and a hidden arrow ImageView.
 * setArrowDirection later rearranges margins and gravity inside that tree. showAtGravity adds the
 * root with the stored size, window type and system UI flags, and wires touch and back-key
 * handlers that both lead to dismiss, which removes the window and notifies the DismissListener.
 * The showing flag keeps show and dismiss paired, so a repeated call of either does nothing.
 */
package com.rentevio.common.widget;

import android.app.Service;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentevio.common.R;

@SuppressWarnings("WeakerAccess,unused")
public class ArrowPopup {
    /**
     * Root view of the popup window; children get first claim on each key event, and an unhandled
     * back release becomes a callback.
     */
    public static class PopupContainer extends FrameLayout {

        public interface BackKeyListener {
            void onBackKey();
        }

        private BackKeyListener backKeyListener;


        public PopupContainer(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // The back key counts only when no child consumed the event and a listener is set; it
            // fires on ACTION_UP, so the matching down press passes on unhandled.
            boolean dispatched = super.dispatchKeyEvent(event);
            if (!dispatched && backKeyListener != null) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    backKeyListener.onBackKey();
                    dispatched = true;
                }
            }
            return dispatched;
        }

        public void setListener(BackKeyListener listener) {
            backKeyListener = listener;
        }
    }

    public enum ArrowDirection {
        NONE, LEFT, TOP, RIGHT, BOTTOM
    }

    public interface DismissListener {
        void onDismiss();
    }

    private PopupContainer rootLayout;
    private ImageView arrowView;
    private FrameLayout contentFrame;

    private int arrowSize;
    private int width;
    private int height;
    private int windowType;

    /**
     * True from the add to the WindowManager until the matching removal; it guards both
     * showAtGravity and dismiss.
     */
    private boolean showing;

    /**
     * Read only when the window is shown, so changing these flags affects the next show, not a
     * popup already on screen.
     */
    private int systemUiFlags;
    private DismissListener dismissListener;

    public ArrowPopup(View contentView, int width, int height) {
        Context context = contentView.getContext();
        contentFrame = new FrameLayout(context);
        contentFrame.addView(contentView);
        // The params are read after addView, which gives the child FrameLayout.LayoutParams if it
        // had none or another kind, so this cast holds.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        lp.gravity = Gravity.CENTER;
        contentView.setLayoutParams(lp);
        windowType = WindowManager.LayoutParams.TYPE_APPLICATION;
        this.width = width;
        this.height = height;
        rootLayout = new PopupContainer(context);
        rootLayout.setClickable(true);
        rootLayout.setFocusable(true);
        rootLayout.addView(contentFrame);
        arrowView = new ImageView(context);
        arrowView.setVisibility(View.GONE);
        rootLayout.addView(arrowView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The inset is five sixths of the left arrow drawable's width, rounded: a 24 px arrow
        // gives 20, so the arrow overlaps the content's edge by 4 px.
        arrowSize = Math.round(context.getResources().getDrawable(R.drawable.ic_popup_arrow_left).getIntrinsicWidth() / 6f * 5f);
        enableSystemUiFlag();
    }

    public int getArrowSize() {
        return arrowSize;
    }

    public void setWindowType(int type) {
        this.windowType = type;
    }

    public void showAt(View anchor, int x, int y) {
        showAtGravity(anchor, Gravity.TOP | Gravity.START, x, y);
    }

    public void showAtGravity(View anchor, int gravity, int x, int y) {
        // A call while already showing does nothing, so a caller must dismiss before showing again
        // at a new position.
        if (!showing) {
            int[] windowLoc = new int[2];
            if (anchor != null) anchor.getLocationOnScreen(windowLoc);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.type = windowType;
            lp.systemUiVisibility = systemUiFlags;
            lp.format = PixelFormat.RGBA_8888;
            lp.alpha = 1.0f;
            lp.gravity = gravity;
            // Offsets along left/start and top edges are relative to the anchor's screen position
            if ((gravity & Gravity.LEFT) == Gravity.LEFT ||
                    (gravity & Gravity.START) == Gravity.START) {
                // Example: with the default TOP|START gravity, an anchor at screen (100, 200) and
                // offsets (10, -5) place the window at (110, 195); with no anchor the location
                // stays (0, 0) and the offsets are used as given.
                lp.x = windowLoc[0] + x;
            } else {
                lp.x = x;
            }
            if ((gravity & Gravity.TOP) == Gravity.TOP) {
                lp.y = windowLoc[1] + y;
            } else {
                lp.y = y;
            }
            lp.width = width;
            lp.height = height;
            // No FLAG_NOT_FOCUSABLE is set, so the window can take focus; with the focusable root
            // and requestFocus below, this lets the back key reach dispatchKeyEvent.
            lp.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            lp.windowAnimations = android.R.style.Animation_Dialog;
            rootLayout.setOnTouchListener(new View.OnTouchListener() {
                private Rect rect = new Rect();

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A down press whose view-local point lies outside the rectangle from
                    // getGlobalVisibleRect dismisses the popup and is consumed; every other event
                    // falls through to the children.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.getGlobalVisibleRect(rect);
                        if (!rect.contains((int) event.getX(), (int) event.getY())) {
                            dismiss();
                            return true;
                        }
                    }
                    return false;
                }
            });
            rootLayout.setListener(new PopupContainer.BackKeyListener() {
                @Override
                public void onBackKey() {
                    dismiss();
                }
            });
            WindowManager wm = (WindowManager) rootLayout.getContext().getSystemService(Service.WINDOW_SERVICE);
            wm.addView(rootLayout, lp);
            rootLayout.requestFocus();
            showing = true;
        }
    }

    /**
     * Every margin is reset first, so switching sides never leaves the previous inset behind; NONE
     * or null hides the arrow and leaves no inset. It can be called before or after showing.
     */
    public void setArrowDirection(ArrowDirection direction) {
        FrameLayout.LayoutParams arrowLayoutParams = (FrameLayout.LayoutParams) arrowView.getLayoutParams();
        FrameLayout.LayoutParams contentLayoutParams = (FrameLayout.LayoutParams) contentFrame.getLayoutParams();
        int visibility = View.VISIBLE;
        contentLayoutParams.leftMargin = 0;
        contentLayoutParams.topMargin = 0;
        contentLayoutParams.rightMargin = 0;
        contentLayoutParams.bottomMargin = 0;
        if (ArrowDirection.LEFT == direction) {
            contentLayoutParams.leftMargin = arrowSize;
            arrowLayoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            arrowView.setImageResource(R.drawable.ic_popup_arrow_left);
        } else if (ArrowDirection.TOP == direction) {
            contentLayoutParams.topMargin = arrowSize;
            arrowLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            arrowView.setImageResource(R.drawable.ic_popup_arrow_top);
        } else if (ArrowDirection.RIGHT == direction) {
            contentLayoutParams.rightMargin = arrowSize;
            arrowLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            arrowView.setImageResource(R.drawable.ic_popup_arrow_right);
        } else if (ArrowDirection.BOTTOM == direction) {
            contentLayoutParams.bottomMargin = arrowSize;
            arrowLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            arrowView.setImageResource(R.drawable.ic_popup_arrow_bottom);
        } else {
            visibility = View.GONE;
        }
        arrowView.setVisibility(visibility);
        arrowView.setLayoutParams(arrowLayoutParams);
        contentFrame.setLayoutParams(contentLayoutParams);
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    public void enableSystemUiFlag() {
        systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
    }

    public void setBackgroundRes(int res) {
        contentFrame.setBackgroundResource(res);
    }

    public void disableSystemUiFlag() {
        systemUiFlags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
    }

    public boolean isShowing() {
        return showing;
    }

    public void dismiss() {
        if (showing) {
            // Handlers are cleared before removal so no later touch or back event calls dismiss
            // again; showing is reset before the listener runs, so the listener may show the popup
            // again.
            rootLayout.setOnTouchListener(null);
            rootLayout.setListener(null);
            WindowManager wm = (WindowManager) rootLayout.getContext().getSystemService(Service.WINDOW_SERVICE);
            wm.removeView(rootLayout);
            showing = false;
            if (dismissListener != null) dismissListener.onDismiss();
        }
    }
}
