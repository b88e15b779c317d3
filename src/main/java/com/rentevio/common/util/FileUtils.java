package com.rentevio.common.util;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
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

    /**
     * The file's whole content; null when it can't be read.
     */
    public static byte[] readBytes(File file) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            final byte[] bytes = new byte[(int) file.length()];
            in.readFully(bytes);
            return bytes;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
