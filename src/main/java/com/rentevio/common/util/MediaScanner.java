package com.rentevio.common.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Makes new files known to the media store, so that galleries list them.
 */
public final class MediaScanner {

    public static void scanFile(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    public static void scanUri(Context context, Uri uri) {
        scanFile(context, new File(uri.getPath()));
    }
}
