package com.rentevio.remote;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.File;

/**
 * The QR code scanner, in whatever orientation the device is held.
 */
public class CaptureActivityAnyOrientation extends CaptureActivity {

    /**
     * Asks the camera app for a photo into the app's Camera folder; the result comes to the
     * fragment under the request code.
     *
     * @return the photo's file:// Uri, or null when the folder can't be made
     */
    public static Uri takePhoto(Fragment fragment, int requestCode) {
        final File dir = new File(AppState.getDataDir(), "Camera");
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        final File photo = new File(dir, System.currentTimeMillis() + ".jpg");
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(fragment.getContext(), fragment.getContext().getPackageName() + ".fileprovider", photo));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        fragment.startActivityForResult(intent, requestCode);
        return Uri.fromFile(photo);
    }
}
