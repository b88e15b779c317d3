/*
 * Uploads a list of entries, whose Uris hold local file paths, under a remote root, optionally
 * below each entry's remote path. It totals local sizes first so transferred can report a
 * whole-task percentage, and checks for cancellation between entries. It replaces the inherited
 * start, complete, abort and fail hooks with log lines.
 */
package com.rentevio.ik.filemanager;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * FTP 上传任务
 * @see FtpTask
 */
public final class FtpUploadTask extends FtpTask
{
    private List<FtpEntry> items;
    private boolean overwrite;
    private Uri remoteRoot;
    private long totalBytes;
    private long bytesDone;

    public FtpUploadTask(List<FtpEntry> items, Uri remoteRoot, boolean overwriteExists)
    {
        super();
        this.items = items;
        this.remoteRoot = remoteRoot;
        this.overwrite = overwriteExists;
    }

    /**
     * Example: 500,000 of 2,000,000 bytes gives 25; setProgress runs only when the whole percent
     * changes.
     */
    @Override
    public void transferred(int increased)
    {
        bytesDone += increased;
        int percent = (int) ((bytesDone * 100) / totalBytes);
        if (getProgress() != percent)
        {
            setProgress(percent);
        }
    }

    @Override
    public void execute()
    {
        // 统计全部字节数
        bytesDone = 0;
        totalBytes = 0;
        for (FtpEntry item : items)
        {
            totalBytes += FileUtils.getTotalSize(new File(item.getUri().getPath()));
        }
        for (FtpEntry item : items)
        {
            // Checked only between entries; during an entry, cancel aborts the attached transfer
            // instead.
            if (isCancelled()) return;

            // 这里的Uri是本地文件Uri，需构造为remote uri
            Uri uri;
            if (item.getRemotePath() != null)
            {
                // withAppendedPath treats the remote path as already encoded, so it must be passed
                // in encoded form.
                uri = Uri.withAppendedPath(remoteRoot, item.getRemotePath());
            } else
            {
                uri = remoteRoot;
            }
            if (item.isDirectory())
            {
                uploadDirectory(uri, new File(item.getUri().getPath()), this);
            } else
            {
                uploadFile(uri, new File(item.getUri().getPath()), this);
            }
        }
    }

    /**
     * 返回上传到远程根目录下的文件路径，包含目录时返回null
     * @return 文件路径
     */
    public String[] getRemoteFiles()
    {
        // Example: root R with files a.txt and b.txt and no remote paths yields R/a.txt and
        // R/b.txt, joined with the platform separator. Entries that have a remote path add
        // nothing.
        String remoteRoot = this.remoteRoot.toString();
        List<String> coveredList = new ArrayList<String>();
        String missing;
        for (FtpEntry file : items)
        {
            if (file.isDirectory())
            {
                return null;
            }
            if (file.getRemotePath() == null)
            {
                missing = remoteRoot + File.separator + file.getName();
                coveredList.add(missing);
            }
        }
        if (coveredList.size() > 0)
        {
            String[] s = new String[coveredList.size()];
            coveredList.toArray(s);
            return s;
        }
        return null;
    }

    @Override
    public void started()
    {
        // Logs only at zero progress, which marks the start of the task's first file; onStart is
        // not called from here.
        if (getProgress() == 0) Log.d("FtpUploadTask", "started");
    }

    @Override
    public void completed()
    {
        if (getProgress() == 100) Log.d("FtpUploadTask", "completed");
    }

    @Override
    public void aborted()
    {
        Log.d("FtpUploadTask", "aborted");
    }

    @Override
    public void failed()
    {
        Log.d("FtpUploadTask", "failed");
    }
}
