package com.rentevio.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

public final class ResourceUtils {

    /**
     * The android.resource Uri of the app's resource, which image loaders open like a file.
     */
    public static Uri getResource(Context context, int resId) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getPackageName()).appendPath(String.valueOf(resId)).build();
    }
}
