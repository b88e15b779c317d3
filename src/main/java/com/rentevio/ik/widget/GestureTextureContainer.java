package com.rentevio.ik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The layer that holds the big screen's picture (a GestureTextureView) and its stroke preview.
 */
public class GestureTextureContainer extends RelativeLayout {

    public GestureTextureContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
