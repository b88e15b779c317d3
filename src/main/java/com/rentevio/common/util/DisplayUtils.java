package com.rentevio.common.util;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public final class DisplayUtils {

    /**
     * The real size of the default display in pixels, system bars included.
     */
    public static Point getScreenSize(Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        return size;
    }
}
