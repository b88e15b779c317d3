/*
 * Stand-in for the AgentWeb downloader (com.download.library), which no registry serves: one
 * download over okhttp into a part file that becomes the target when complete. The listener
 * hears on the main thread.
 */
package com.download.library;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadTask extends Extra implements Callback {
    private final DownloadImpl downloader;
    private final Handler handler;
    File file;
    boolean uniquePath, force;
    DownloadListenerAdapter listener;
    private Call call;

    DownloadTask(DownloadImpl downloader, Context context) {
        this.downloader = downloader;
        this.handler = new Handler(context.getMainLooper());
    }

    void start(OkHttpClient client) {
        if (file.exists() && !force) {
            finish(null, file);
            return;
        }
        if (file.exists() && uniquePath) {
            file = freeFile(file);
        }
        call = client.newCall(new Request.Builder().url(url).build());
        call.enqueue(this);
    }

    void cancel() {
        if (call != null) call.cancel();
    }

    private static File freeFile(File file) {
        final String name = file.getName();
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        File free = file;
        for (int i = 1; free.exists(); i++) {
            free = new File(file.getParentFile(), base + "(" + i + ")" + ext);
        }
        return free;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        finish(e, null);
    }

    @Override
    public void onResponse(Call call, Response response) {
        final File part = new File(file.getPath() + ".part");
        try {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            final ResponseBody body = response.body();
            final long length = body.contentLength(), started = SystemClock.elapsedRealtime();
            long downloaded = 0, reported = started;
            final File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot create " + parent);
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    downloaded += n;
                    final long now = SystemClock.elapsedRealtime();
                    if (now - reported >= 200) {
                        reported = now;
                        progress(downloaded, length, downloaded * 1000 / Math.max(1, now - started));
                    }
                }
            }
            if (file.exists() && !file.delete() || !part.renameTo(file)) throw new IOException("cannot write " + file);
            finish(null, file);
        } catch (IOException e) {
            part.delete();
            finish(e, null);
        } finally {
            response.close();
        }
    }

    private void progress(final long downloaded, final long length, final long speed) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(url, downloaded, length, speed);
            }
        });
    }

    private void finish(final Throwable throwable, final File result) {
        downloader.finished(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(throwable, result != null ? Uri.fromFile(result) : null, url, DownloadTask.this);
            }
        });
    }
}
