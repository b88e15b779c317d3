/*
 * A RelativeLayout that lets an outside listener decide, event by event, whether to take a touch
 * gesture away from its children.
 */
package com.rentevio.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class InterceptTouchEventRelativeLayout extends RelativeLayout {
    public InterceptTouchEventRelativeLayout(Context context) {
        super(context);
    }

    public InterceptTouchEventRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptTouchEventRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface OnInterceptTouchListener {
        boolean onIntercept(MotionEvent event);
    }

    private OnInterceptTouchListener interceptListener;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A true answer takes the gesture, so children get a cancel and later events go to this
        // layout's onTouchEvent; otherwise the default RelativeLayout rule applies.
        if (interceptListener != null && interceptListener.onIntercept(ev))
            return true;
        return super.onInterceptTouchEvent(ev);
    }

    public void setOnInterceptTouchEvent(OnInterceptTouchListener interceptTouchListener) {
        this.interceptListener = interceptTouchListener;
    }

}
