/*
 * Stand-in for the AgentWeb downloader (com.download.library), which no registry serves: a
 * download's listener, called on the main thread.
 */
package com.download.library;

import android.net.Uri;

public class DownloadListenerAdapter {

    public void onProgress(String url, long downloaded, long length, long speed) {
    }

    /**
     * The saved file, or the throwable that ended the download.
     *
     * @return whether the listener handled the result
     */
    public boolean onResult(Throwable throwable, Uri path, String url, Extra extra) {
        return false;
    }
}
