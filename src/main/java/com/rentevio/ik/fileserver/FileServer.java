package com.rentevio.ik.fileserver;

import android.text.TextUtils;

import com.rentevio.remote.AppState;
import com.evtavia.NetworkUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FileServer extends HttpServer {

    private static final File rootDir;

    static {
        rootDir = new File(File.separator);
    }

    public FileServer() {
        super(8009, rootDir);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
    }

    public static String buildUrl(File file) {
        String ip = NetworkUtils.getLocalIp(AppState.getApplication());
        if (ip == null) {
            return null;
        }
        String absolutePath = file.getAbsolutePath();
        String rootPath = rootDir.getAbsolutePath();
        if (!rootPath.equals(File.separator) && absolutePath.startsWith(rootPath)) {
            absolutePath = absolutePath.substring(rootPath.length());
        }
        String url = String.format("http://%s:%d", ip, 8009);
        String[] parts = absolutePath.split(File.separator);
        StringBuilder builder = new StringBuilder();
        try {
            for (String s : parts) {
                if (!TextUtils.isEmpty(s)) {
                    builder.append(File.separator).append(URLEncoder.encode(s, "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        url = url + builder.toString();
        return url;
    }
}
