package com.rentevio.common.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public final class FileUtils {

    /**
     * Makes sure an (empty) file of that name exists in the folder.
     */
    public static File prepareFile(Context context, File dir, String name) {
        File file = new File(dir, name);
        try {
            if (!file.exists()) file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Replaces the file's content; false when it can't be written.
     */
    public static boolean writeBytes(File file, byte[] bytes) {
        return FileHelper.write(file, bytes, 0, bytes.length);
    }
}
