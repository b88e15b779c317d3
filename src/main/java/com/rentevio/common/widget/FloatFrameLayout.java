/*
 * Lets the user drag this layout. It takes a gesture away from its children once the finger moves
 * past the system touch slop, then reports screen-based offsets to two listeners: one on each move
 * and one when the gesture ends or is cancelled. onInterceptTouchEvent records the down point and
 * decides when to intercept, and onTouchEvent only reports.
 */
package com.rentevio.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class FloatFrameLayout extends FrameLayout
{
    private float downX, downY;
    private float touchSlop;
    /**
     * Id of the gesture's first pointer, so later moves are measured from the same finger even if
     * others touch down.
     */
    private int pointerId;
    private boolean dragging;

    private OnTouchOverListener touchOverListener;
    private OnUpdatePositionListener updatePositionListener;


    public FloatFrameLayout(Context context)
    {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public FloatFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public FloatFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                pointerId = ev.getPointerId(0);
                dragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Start intercepting once the pointer has moved beyond the touch slop
                int pointIndex = ev.findPointerIndex(pointerId);
                // The tracked pointer is no longer in this event, so the move is ignored.
                if (pointIndex == -1) break;
                float x = ev.getX(pointIndex);
                float y = ev.getY(pointIndex);
                if (!dragging && (Math.abs(downX - x) > touchSlop || Math.abs(downY - y) > touchSlop))
                {
                    dragging = true;
                }
                break;
        }
        // Once this is true, the children receive a cancel and the rest of the gesture goes to
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_MOVE:
                if (updatePositionListener != null)
                {
                    float upX = ev.getRawX();
                    float upY = ev.getRawY();
                    // Offsets are raw screen coordinates minus the local down point. A grab at
                    // (30, 40) with the finger at screen (500, 600) gives (470, 560), the screen
                    // position for the view's top-left corner that keeps the grabbed point under
                    // the finger.
                    updatePositionListener.onUpdatePosition(this, (int) (upX - downX), (int) (upY - downY));
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (touchOverListener != null)
                {
                    float upX = ev.getRawX();
                    float upY = ev.getRawY();
                    touchOverListener.onTouchOver((int) (upX - downX), (int) (upY - downY));
                }
                break;
        }
        // A down press that no child consumed arrives here with dragging false, so that gesture
        // ends without any drag.
        return dragging;
    }

    public void setOnTouchOverListener(OnTouchOverListener l)
    {
        this.touchOverListener = l;
    }

    public void setOnUpdateViewPositionListener(OnUpdatePositionListener l)
    {
        this.updatePositionListener = l;
    }

    public interface OnUpdatePositionListener
    {
        void onUpdatePosition(View view, int dx, int dy);
    }

    public interface OnTouchOverListener
    {
        void onTouchOver(int dx, int dy);
    }
}
