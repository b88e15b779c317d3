/*
 * Stand-in for the AgentWeb downloader (com.download.library), which no registry serves: starts
 * downloads over okhttp and cancels them by URL.
 */
package com.download.library;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

public final class DownloadImpl {
    private static final DownloadImpl instance = new DownloadImpl();
    final OkHttpClient client = new OkHttpClient();
    private final Map<String, DownloadTask> tasks = new HashMap<>();

    public static DownloadImpl getInstance() {
        return instance;
    }

    public ResourceRequest with(Context context) {
        return new ResourceRequest(this, context);
    }

    /**
     * @return whether a download of that URL was running
     */
    public boolean cancel(String url) {
        final DownloadTask task;
        synchronized (tasks) {
            task = tasks.remove(url);
        }
        if (task != null) task.cancel();
        return task != null;
    }

    void start(DownloadTask task) {
        synchronized (tasks) {
            tasks.put(task.url, task);
        }
        task.start(client);
    }

    void finished(DownloadTask task) {
        synchronized (tasks) {
            if (tasks.get(task.url) == task) tasks.remove(task.url);
        }
    }
}
