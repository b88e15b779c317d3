package com.rentevio.common.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * Gives a view "width" and "height" properties for ObjectAnimator: each set resizes the view
 * through its layout params.
 */
public class ViewSizeWrapper {
    private final View view;

    public ViewSizeWrapper(View view) {
        this.view = view;
    }

    public void setWidth(int width) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }

    public void setHeight(int height) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }
}
