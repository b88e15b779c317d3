/*
 * Shared singleton that starts FTP transfer tasks and file-send operations. `download` and
 * `upload` check URI schemes, wrap the sources in a task and hand it to `submitTask`. `submitTask`
 * first drops finished tasks, refuses an id that is already listed, and runs each accepted task on
 * a new thread. `enqueueFile` keeps its own list of send operations and stops any unfinished one
 * for the same file id before starting the new one. `sendFile` and `sendFileAnimated` call
 * `FileSendThread.send` directly and skip that list.
 */
package com.rentevio.ik.filemanager;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class TaskManager {
    private static final String TAG = "TaskManager";
    /**
     * Created lazily by `getInstance` under a class lock.
     */
    private static TaskManager instance;
    /**
     * Finished tasks stay here until the next submit prunes them, so `findTask` can still return
     * them until then.
     */
    private List<BaseTask> tasks;

    private List<FileSendThread> pendingOps;
    /**
     * Scratch list: items to drop are collected during iteration and removed afterwards, because
     * removing inside the for-each loop would throw a `ConcurrentModificationException`.
     */
    private List<FileSendThread> removedOps;
    private List<BaseTask> finishedTasks;

    private TaskManager() {
        pendingOps = new ArrayList<>();
        removedOps = new ArrayList<>();
        tasks = new LinkedList<>();
        finishedTasks = new ArrayList<>(4);
    }

    public static TaskManager getInstance() {
        if (instance == null) {
            synchronized (TaskManager.class) {
                if (instance == null) {
                    instance = new TaskManager();
                }
            }
        }
        return instance;
    }

    private void submitTask(BaseTask task) {
        // 移除已完成的任务
        for (BaseTask t1 : tasks) {
            if (t1.isFinished()) {
                finishedTasks.add(t1);
            }
        }

        if (finishedTasks.size() > 0) {
            tasks.removeAll(finishedTasks);
            finishedTasks.clear();
        }

        // A task whose id is already listed is only logged and never started.
        if (findTask(task.getId()) == null) {
            tasks.add(task);
            new Thread(task).start();
        } else {
            Log.e(getClass().getSimpleName(), String.format("任务(id = %s)重复提交!", task.getId()));
        }
    }

    public long download(List<FtpEntry> sources, FtpEntry target) {
        // Only the first source's scheme is checked, and an empty list fails at `get(0)`. The
        // target must be a `file` URI. The method returns 0 whenever no task is started.
        if (!"ftp".equals(sources.get(0).getUri().getScheme())) {
            Log.e(TAG, "数据源无效!");
        } else {
            Uri destUri = target.getUri();
            if ("file".equals(destUri.getScheme())) {
                FtpDownloadTask task = new FtpDownloadTask(sources, new File(destUri.getPath()), false);
                submitTask(task);

                return task.getId();
            } else {
                Log.e(TAG, "下载目录无效!");
                Log.e(TAG, destUri.toString());
            }
        }

        return 0;
    }

    public BaseTask findTask(long id) {
        for (BaseTask task : tasks) {
            if (task.getId() == id) {
                return task;
            }
        }

        return null;
    }

    public synchronized void sendFile(File file) {
        FileSendThread.send(file, false);
    }

    public synchronized void enqueueFile(File file, boolean animate) {
        if (!file.exists()) {
            return;
        }

        final FileSendThread newOp = new FileSendThread(file, animate);

        // 从列表中移除已完成或重复的操作
        for (FileSendThread op : pendingOps) {
            if (op.isFinished()) {
                removedOps.add(op);
            } else if (op.getFileId() == newOp.getFileId()) {
                op.stopAndWait();
                removedOps.add(op);
            }
        }

        if (removedOps.size() > 0) {
            pendingOps.removeAll(removedOps);
            removedOps.clear();
        }

        pendingOps.add(newOp);

        // 开始新的操作
        newOp.begin();
    }

    public long upload(List<FtpEntry> sources, FtpEntry target) {
        // Mirrors `download`: local `file` sources, an `ftp` target, and 0 when nothing starts.
        if (!"file".equals(sources.get(0).getUri().getScheme())) {
            Log.e(TAG, "数据源无效!");
        } else {
            Uri destUri = target.getUri();
            if ("ftp".equals(destUri.getScheme())) {
                FtpUploadTask task = new FtpUploadTask(sources, destUri, false);
                submitTask(task);

                return task.getId();
            } else {
                Log.e(TAG, "上传目录无效!");
                Log.e(TAG, destUri.toString());
            }
        }

        return 0;
    }

    public synchronized void sendFileAnimated(File file) {
        FileSendThread.send(file, true);
    }
}
