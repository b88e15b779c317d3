package com.rentevio.common.util;

import android.content.Context;

public final class ResUtils {

    /**
     * The id of the app's resource of that name and type, or 0 if there is none.
     */
    public static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
