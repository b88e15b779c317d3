package com.rentevio.ik.filemanager;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 后台任务: TaskManager runs it on its own thread and finds it by its id (always > 0), while
 * TaskProgressDialog polls its progress (0..100) until it is cancelled or finished.
 */
public abstract class BaseTask implements Runnable
{
    private static final AtomicLong lastId = new AtomicLong();

    private final long id = lastId.incrementAndGet();
    private volatile boolean cancelled;
    private volatile boolean finished;
    private volatile int progress;

    /**
     * The task's work, run once on its thread.
     */
    protected abstract void execute();

    @Override
    public void run()
    {
        try
        {
            execute();
        } finally
        {
            finished = true;
        }
    }

    public long getId()
    {
        return id;
    }

    public void cancel()
    {
        cancelled = true;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public boolean isFinished()
    {
        return finished;
    }

    public int getProgress()
    {
        return progress;
    }

    protected void setProgress(int progress)
    {
        this.progress = progress;
    }

    public void onStart()
    {
    }

    public void onComplete()
    {
    }

    public void onAbort()
    {
    }

    public void onFail()
    {
    }

    public void onProgress(int transferred)
    {
    }
}
