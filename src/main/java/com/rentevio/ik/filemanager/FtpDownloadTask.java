/*
 * Downloads a list of FTP entries into a local folder as one task with a single percentage.
 * execute first measures every entry to get a byte total, then downloads each entry in turn, and
 * onProgress turns the running byte count into a percentage. After each entry finishes, its local
 * copy is posted to the main thread and handed to the media scanner. Cancellation is checked only
 * between entries, and the task stops at the first entry that fails.
 */
package com.rentevio.ik.filemanager;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.rentevio.remote.AppState;

import java.io.File;
import java.util.List;

public final class FtpDownloadTask extends FtpTask {
    private List<FtpEntry> items;
    private File targetDir;
    private boolean overwrite;
    private long totalBytes;
    private long downloadedBytes;

    /**
     * 文件下载任务
     *
     * @param items     待下载内容
     * @param targetDir 本地目标位置
     */
    public FtpDownloadTask(List<FtpEntry> items, File targetDir, boolean overwrite) {
        this.items = items;
        this.targetDir = targetDir;
        this.overwrite = overwrite;
    }

    @Override
    public void execute() {
        // Counters are reset so each run starts from fresh totals.
        downloadedBytes = 0;
        totalBytes = 0;

        // Every entry is measured before any download, giving the denominator that onProgress
        // needs.
        for (FtpEntry e : items) {
            if (e.isDirectory()) {
                totalBytes += directorySize(e.getUri());
            } else {
                totalBytes += fileSize(e.getUri());
            }
        }
        // Bound to the main looper, so media scans run on the main thread whatever thread execute
        // runs on.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // 扫描下载结果
                if (msg.obj != null && msg.obj instanceof File) {
                    FileUtils.scanFileRecursively(AppState.getApplication(), (File) msg.obj);
                }
            }
        };
        for (FtpEntry e : items) {
            // An entry already downloading is not interrupted here; the check only skips entries
            // not yet started.
            if (isCancelled()) return;
            File target;
            boolean done;
            if (e.isDirectory()) {
                Uri uri = e.getUri();
                // The local copy keeps the entry's own name inside targetDir, which getResultFile
                // relies on.
                target = new File(targetDir, e.getName());
                done = downloadDirectory(uri, target, this);
            } else {
                Uri uri = e.getUri();
                target = new File(targetDir, e.getName());
                done = download(uri, target, this);
            }
            // A failed item ends the task short of 100, so it is not reported as downloaded.
            if (!done) {
                setProgress(0);
                return;
            }
            // 下载完成后
            Message msg = Message.obtain();
            msg.obj = target;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onProgress(int readSize) {
        downloadedBytes += readSize;
        // For example, 30 MB done of 120 MB gives 25. setProgress is called only when the whole
        // percent changes. Bytes beyond the measured total (a size that could not be measured)
        // count as done.
        int progress = (int) (downloadedBytes * 100 / Math.max(totalBytes, downloadedBytes));
        if (getProgress() != progress) {
            setProgress(progress);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getProgress() == 0) {
            Log.d("FtpDownloadTask", "started");
        }
    }

    @Override
    public void onComplete() {
        super.onComplete();
        // Logs only when progress reached 100, which a failed entry prevents by resetting progress
        // to 0.
        if (getProgress() == 100) {
            Log.d("FtpDownloadTask", "completed");
        }
    }

    @Override
    public void onAbort() {
        super.onAbort();
        Log.d("FtpDownloadTask", "aborted");
    }

    @Override
    public void onFail() {
        super.onFail();
        Log.d("FtpDownloadTask", "failed");
    }

    /**
     * 返回下载结果：只有一项时为该项对应的本地文件，否则为目标目录
     */
    public File getResultFile() {
        if (items.size() == 1) {
            return new File(targetDir, items.get(0).getName());
        }
        return targetDir;
    }
}
