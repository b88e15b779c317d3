/*
 * Maps file extensions to type icons and MIME types, and offers file helpers: recursive size
 * totals, media-scanner broadcasts, a digest through a shared helper, and opening a file in
 * another app. getExtension feeds both iconForItem and getMimeType, and the four extension arrays
 * serve as fallbacks in both. openPath and openLocalFile wrap a file as a file URI and hand it to
 * openUri, which builds the view intent.
 */
package com.rentevio.ik.filemanager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.rentevio.skyworthled.teacher.R;

import java.io.File;

/**
 * 文件工具类
 */
public final class FileUtils {

    public static final String[] imageExtensions = {"jpg", "png", "bmp", "gif"};
    public static final String[] audioExtensions = {"aac", "m4a", "mp3", "wav", "flac", "amr", "ogg", "wma", "ape"};
    public static final String[] videoExtensions = {"mp4", "avi", "mkv", "mov", "rmvb", "flv", "wmv", "mpg", "vob", "3gp"};
    public static final String[] documentExtensions = {"txt", "html", "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "rtf", "xps"};

    /**
     * Case-sensitive exact match, so callers pass lower-case extensions as getExtension returns
     * them; a null value matches nothing.
     */
    public static boolean contains(String[] list, String val) {
        for (String str : list) {
            if (str.equals(val)) return true;
        }
        return false;
    }

    /**
     * Checks run in order: apk, ppt-prefixed, doc-prefixed, pdf, txt, mp3 and mp4 get their own
     * icons before the video, audio, image and document lists are tried. So "pptx" and "docx" get
     * the ppt and doc icons, and "mp4" never falls to the generic video icon. A path with no dot
     * gives an empty extension and the default icon.
     */
    public static int iconForItem(FolderItem item) {
        if (item.isDirectory()) return R.drawable.rentevio__icon_folder;

        String extension = FileUtils.getExtension(item.getUri().getPath());
        if (extension.equals("apk")) {
            return R.drawable.rentevio__icon_apk;
        } else if (extension.startsWith("ppt")) {
            return R.drawable.rentevio__icon_ppt;
        } else if (extension.startsWith("doc")) {
            return R.drawable.rentevio__icon_doc;
        } else if (extension.equals("pdf")) {
            return R.drawable.rentevio__icon_pdf;
        } else if (extension.equals("txt")) {
            return R.drawable.rentevio__icon_txt;
        } else if (extension.equals("mp3")) {
            return R.drawable.rentevio__icon_mp3;
        } else if (extension.equals("mp4")) {
            return R.drawable.rentevio__icon_mp4;
        } else if (contains(videoExtensions, extension)) {
            return R.drawable.rentevio__icon_video;
        } else if (contains(audioExtensions, extension)) {
            return R.drawable.rentevio__icon_audio;
        } else if (contains(imageExtensions, extension)) {
            return R.drawable.rentevio__icon_image;
        } else if (contains(documentExtensions, extension)) {
            return R.drawable.rentevio__icon_document;
        }

        return R.drawable.rentevio__icon_default;
    }

    /**
     * Same order and results as iconForItem, for callers that already hold a lower-case, non-null
     * extension.
     */
    public static int getIconForExtension(String extension) {
        if (extension.equals("apk")) {
            return R.drawable.rentevio__icon_apk;
        } else if (extension.startsWith("ppt")) {
            return R.drawable.rentevio__icon_ppt;
        } else if (extension.startsWith("doc")) {
            return R.drawable.rentevio__icon_doc;
        } else if (extension.equals("pdf")) {
            return R.drawable.rentevio__icon_pdf;
        } else if (extension.equals("txt")) {
            return R.drawable.rentevio__icon_txt;
        } else if (extension.equals("mp3")) {
            return R.drawable.rentevio__icon_mp3;
        } else if (extension.equals("mp4")) {
            return R.drawable.rentevio__icon_mp4;
        } else if (contains(videoExtensions, extension)) {
            return R.drawable.rentevio__icon_video;
        } else if (contains(audioExtensions, extension)) {
            return R.drawable.rentevio__icon_audio;
        } else if (contains(imageExtensions, extension)) {
            return R.drawable.rentevio__icon_image;
        } else if (contains(documentExtensions, extension)) {
            return R.drawable.rentevio__icon_document;
        }
        return R.drawable.rentevio__icon_default;
    }

    /**
     * Sums file lengths through all subdirectories; a missing path gives 0, and a directory whose
     * listing returns null adds nothing.
     */
    public static long getTotalSize(File src) {
        long size = 0;
        if (src.isFile()) {
            size += src.length();
        } else if (src.isDirectory()) {
            File[] sub = src.listFiles();
            if (sub != null) {
                for (int i = 0; i < sub.length; i++) {
                    if (sub[i].isFile()) {
                        size += sub[i].length();
                    } else if (sub[i].isDirectory()) {
                        size += getTotalSize(sub[i]);
                    }
                }
            }
        }
        return size;
    }

    public static String getFileDigest(File file) {
        return com.rentevio.common.util.FileHelper.digest(file);
    }

    /**
     * Takes everything after the last dot, lower-cased: "Notes.Final.PDF" gives "pdf", while
     * "name.", a name with no dot, and null all give "".
     */
    public static String getExtension(String s) {
        if (s == null) return "";
        int dot = s.lastIndexOf('.');
        if (dot != -1) {
            return s.substring(dot + 1).toLowerCase();
        }
        return "";
    }

    /**
     * Sends a scan request for each file found; directories are only walked, not sent.
     */
    public static void scanFileRecursively(Context context, File src) {
        if (src.isFile()) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(src)));
        } else if (src.isDirectory()) {
            File[] sub = src.listFiles();
            if (sub != null) {
                for (int i = 0; i < sub.length; i++) {
                    scanFileRecursively(context, sub[i]);
                }
            }
        }
    }

    public static void openPath(Context context, String path) {
        openLocalFile(context, new File(path));
    }

    public static void openLocalFile(Context context, File file) {
        Uri uri = Uri.fromFile(file);
        openUri(context, uri);
    }

    public static void openUri(Context context, Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);

        // The type is chosen from the extension of the URI's last path segment.
        final String mimeType = getMimeType(uri.getLastPathSegment());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(uri, mimeType);

        // From Android 7.0 on, file URIs may not be passed to other apps. So a file URI is swapped
        // for a FileProvider content URI under the package name plus ".fileprovider", and the
        // receiving app is granted read access; other schemes pass unchanged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && "file".equals(uri.getScheme())) {
            // 7.0，重新设置 intent data
            uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", new File(uri.getPath()));
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // Starting an activity from a non-Activity context requires a new task.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.rentevio__toast_cannot_open, Toast.LENGTH_SHORT).show();
        }
    }

    public static String getMimeType(String path) {
        final String ext = getExtension(path);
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
