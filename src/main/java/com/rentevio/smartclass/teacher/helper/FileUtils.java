/*
 * Opens files in other apps by turning their extension into a MIME type and firing an ACTION_VIEW
 * intent, and names the app's fixed directories under the root dir. openFile(File) becomes a file
 * Uri; the last path segment's extension goes through getMimeTypeByExtension, and startViewIntent
 * sends the intent. On newer Android, file URIs are rewritten to FileProvider content URIs with
 * read permission. If no app can handle the intent, a toast is shown instead of an exception.
 */
package com.rentevio.smartclass.teacher.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.rentevio.skyworthled.teacher.R;
import com.rentevio.smartclass.teacher.App;

import java.io.File;

public final class FileUtils {

    /**
     * These are only path objects; nothing here creates the directories.
     */
    public static final File screenRecordsDir = new File(App.getRootDir(), "ScreenRecords");
    public static final File drawingsDir = new File(App.getRootDir(), "Drawings");
    public static final File downloadDir = new File(App.getRootDir(), "Download");
    public static final File avatarDir = new File(App.getRootDir(), "Avatar");
    public static final File tempDir = new File(App.getRootDir(), ".temp");
    public static final File uuidFile = new File(App.getRootDir(), ".uuid");

    private static final String[] imageExtensions = {"jpg", "png", "bmp", "gif"};
    private static final String[] audioExtensions = {"aac", "m4a", "mp3", "wav", "flac", "amr", "ogg", "wma", "ape"};
    private static final String[] videoExtensions = {"mp4", "avi", "mkv", "mov", "rmvb", "flv", "wmv", "mpg", "vob", "3gp"};
    private static final String[] documentExtensions = {"txt", "html", "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "rtf", "xps"};

    public static String getMimeType(Uri uri) {
        // Only the last path segment counts, so ".../Report.PDF" gives "pdf" and then
        // "application/pdf".
        final String ext = getExtension(uri.getLastPathSegment());
        return getMimeTypeByExtension(ext);
    }

    private static String getExtension(String path) {
        if (path != null) {
            int i = path.lastIndexOf('.');
            if (i != -1) {
                return path.substring(++i).toLowerCase();
            }
        }
        return "";
    }

    public static void openFile(Context context, Uri uri) {
        final String ext = getExtension(uri.getLastPathSegment());
        final String mimeType = getMimeTypeByExtension(ext);
        startViewIntent(context, uri, mimeType);
    }

    private static void startViewIntent(Context context, Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(uri, mimeType);
        // 适配 Android 7.0 以上版本
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            Uri contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", new File(uri.getPath()));
            intent.setDataAndType(contentUri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The ActivityNotFoundException is thrown when no installed app accepts this URI and
            // type.
            Toast.makeText(context, R.string.file_is_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    public static void openFile(Context context, File file) {
        openFile(context, Uri.fromFile(file));
    }

    private static boolean contains(String[] extensions, String ext) {
        for (String e : extensions) {
            if (e.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    private static String getMimeTypeByExtension(String ext) {
        if (ext.equals("apk")) {
            return "application/vnd.android.package-archive";
        } else if (ext.equals("zip")) {
            return "application/zip";
        } else if (ext.equals("rar")) {
            return "application/x-rar-compressed";
        } else if (ext.equals("pdf")) {
            return "application/pdf";
        } else if (ext.equals("xps")) {
            return "application/vnd.ms-xpsdocument";
        } else if (ext.equals("doc") || ext.equals("docx")) {
            return "application/msword";
        } else if (ext.equals("ppt") || ext.equals("pptx")) {
            return "application/mspowerpoint";
        } else if (ext.equals("xls") || ext.equals("xlsx")) {
            return "application/vnd.ms-excel";
        } else if (ext.equals("txt") || ext.equals("html")) {
            return "text/plain";
        } else if (ext.equals("rtf")) {
            return "text/rtf";
        } else if (ext.equals("swf")) {
            return "application/x-shockwave-flash";
        } else if (contains(videoExtensions, ext)) {
            return "video/*";
        } else if (contains(audioExtensions, ext)) {
            return "audio/*";
        } else if (contains(imageExtensions, ext)) {
            return "image/*";
        }
        return "*/*";
    }
}
