/*
 * Stand-in for the AgentWeb downloader (com.download.library), which no registry serves: what to
 * download and where to.
 */
package com.download.library;

import android.content.Context;

import java.io.File;

public final class ResourceRequest {
    private final DownloadImpl downloader;
    private final DownloadTask task;

    ResourceRequest(DownloadImpl downloader, Context context) {
        this.downloader = downloader;
        this.task = new DownloadTask(downloader, context);
    }

    public ResourceRequest target(File file) {
        task.file = file;
        return this;
    }

    /**
     * With true, an existing file is kept and the download gets a free name beside it.
     */
    public ResourceRequest setUniquePath(boolean uniquePath) {
        task.uniquePath = uniquePath;
        return this;
    }

    /**
     * With false, an existing target counts as downloaded.
     */
    public ResourceRequest setForceDownload(boolean force) {
        task.force = force;
        return this;
    }

    public ResourceRequest url(String url) {
        task.url = url;
        return this;
    }

    public void enqueue(DownloadListenerAdapter listener) {
        task.listener = listener;
        downloader.start(task);
    }

    public DownloadTask getDownloadTask() {
        return task;
    }
}
