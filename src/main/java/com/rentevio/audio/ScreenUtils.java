package com.rentevio.audio;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * The device screen as the recorder needs it.
 */
public final class ScreenUtils {

    /**
     * The display's rotation as a Surface.ROTATION_* index.
     */
    public static int getRotation(Context context) {
        return display(context).getRotation();
    }

    /**
     * The display's real size in pixels, system bars included.
     */
    public static Point getScreenSize(Context context) {
        final Point size = new Point();
        display(context).getRealSize(size);
        return size;
    }

    public static boolean isLandscape(Context context) {
        final Point size = getScreenSize(context);
        return size.x > size.y;
    }

    private static android.view.Display display(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
}
