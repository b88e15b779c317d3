package com.rentevio.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileHelper {

    /**
     * Replaces the file's content with the given bytes; false when it can't be written.
     */
    public static boolean write(File file, byte[] data, int offset, int length) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data, offset, length);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The file's MD5 as 32 lower-case hex digits, or null when it can't be read.
     */
    public static String digest(File file) {
        try (InputStream in = new FileInputStream(file)) {
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            final byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md5.update(buffer, 0, read);
            }
            return String.format("%032x", new BigInteger(1, md5.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
