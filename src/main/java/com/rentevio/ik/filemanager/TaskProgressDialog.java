/*
 * Shows a progress dialog for a task looked up by id in TaskManager. The builder puts the id in
 * the fragment arguments, build resolves it and sets the view, and a handler then polls the task
 * every 100 ms while the dialog is shown and resumed, copying its progress to the bar. When the
 * task is gone, cancelled or finished, the poll dismisses the dialog. Before that it tells a
 * TaskListener activity of completion if progress reached 100. Cancelling by button or back
 * cancels the task and reports the cancel to the activity.
 */
package com.rentevio.ik.filemanager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ProgressBar;

import com.rentevio.skyworthled.teacher.R;

import java.lang.ref.SoftReference;

public class TaskProgressDialog extends com.avast.android.dialogs.fragment.SimpleDialogFragment
{
    /**
     * Holds the dialog through a soft reference so queued messages do not keep it strongly
     * reachable.
     */
    private static class ProgressHandler extends Handler
    {
        private SoftReference<TaskProgressDialog> ref;

        ProgressHandler(TaskProgressDialog dialog)
        {
            ref = new SoftReference<TaskProgressDialog>(dialog);
        }

        public void handleMessage(Message msg)
        {
            TaskProgressDialog dialog = ref.get();
            if (dialog != null)
            {
                if (dialog.closed)
                {
                    return;
                }
                // Without a view the polling chain just stops; onResume or onShow starts it again.
                if (dialog.getView() == null)
                {
                    return;
                }
                // task is null after cancelTask or when no task was found, and the dialog is then
                // dismissed without any callback.
                if (dialog.task == null
                        || dialog.task.isCancelled() || dialog.task.isFinished())
                {
                    // 传输完成，通知Activity
                    if (dialog.task != null && dialog.task.getProgress() == 100)
                    {
                        FragmentActivity activity = dialog.getActivity();
                        if (activity != null && (activity instanceof TaskListener))
                        {
                            TaskListener l = (TaskListener) activity;
                            if (dialog.task instanceof FtpDownloadTask)
                            {
                                l.onDownloadComplete(dialog.task);
                            } else if (dialog.task instanceof FtpUploadTask)
                            {
                                l.onUploadComplete(dialog.task);
                            }
                        }
                    }
                    dialog.dismiss();
                } else
                {
                    if (dialog.task != null)
                    {
                        dialog.progressBar.setProgress(dialog.task.getProgress());
                        // Reposts the same message, which keeps the 100 ms poll going until a stop
                        // condition holds.
                        sendEmptyMessageDelayed(msg.what, 100);
                    }
                }
            }
        }

    }

    /**
     * Only an activity implementing this is told of completion or cancel; others get no callback.
     */
    public interface TaskListener
    {

        void onDownloadComplete(BaseTask task);

        void onUploadComplete(BaseTask task);

        void onDownloadCancel(BaseTask task);

        void onUploadCancel(BaseTask task);

    }

    /**
     * Adds the task id to the arguments, as 0 when never set. The self overrides keep chained
     * setters returning this builder type.
     */
    public static class TaskDialogBuilder extends com.avast.android.dialogs.fragment.SimpleDialogFragment.SimpleDialogBuilder
    {

        private long taskId;

        protected TaskDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends com.avast.android.dialogs.fragment.SimpleDialogFragment> dialogClass)
        {
            super(context, fragmentManager, dialogClass);
        }

        @Override
        protected com.avast.android.dialogs.core.BaseDialogBuilder baseSelf()
        {
            return self();
        }

        public TaskDialogBuilder setTaskId(long taskId)
        {
            this.taskId = taskId;
            return this;
        }

        @Override
        protected Bundle prepareArguments()
        {
            Bundle b = super.prepareArguments();
            b.putLong("task_id", taskId);
            return b;
        }

        @Override
        protected com.avast.android.dialogs.fragment.SimpleDialogFragment.SimpleDialogBuilder simpleSelf()
        {
            return self();
        }

        protected TaskDialogBuilder self()
        {
            return this;
        }

    }

    private ProgressBar progressBar;
    private BaseTask task;
    /**
     * Set once dismissed, so later poll messages return at once.
     */
    private boolean closed;

    private final Handler handler = new ProgressHandler(this);

    @Override
    public void onResume()
    {
        super.onResume();
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pausing removes the pending poll; the next resume posts a new one.
        handler.removeMessages(1);
    }

    @Override
    protected com.avast.android.dialogs.core.BaseDialogFragment.Builder build(com.avast.android.dialogs.core.BaseDialogFragment.Builder builder)
    {
        com.avast.android.dialogs.core.BaseDialogFragment.Builder b = super.build(builder);
        Bundle args = getArguments();
        if (args != null)
        {
            task = TaskManager.getInstance().findTask(args.getLong("task_id", 0L));
        }
        // For a missing, cancelled or finished task no progress view is built and progressBar
        // stays null; the first poll then dismisses before touching it.
        if (task == null || task.isCancelled())
        {
            return b;
        }
        if (task.isFinished())
        {
            return b;
        }
        // title
        if (task instanceof FtpDownloadTask)
        {
            b.setTitle(R.string.rentevio__downloading);
        } else if (task instanceof FtpUploadTask)
        {
            b.setTitle(R.string.rentevio__uploading);
        }
        View v = getActivity().getLayoutInflater().inflate(R.layout.rentevio__dialog_task, null);
        progressBar = (ProgressBar) v.findViewById(R.id.progress);
        progressBar.setMax(100);
        progressBar.setProgress(task.getProgress());
        b.setView(v);
        b.setPositiveButton(android.R.string.cancel, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancelTask();
            }
        });
        return b;
    }

    /**
     * Clearing task afterwards makes the next poll dismiss, and turns a second call, such as
     * onCancel after the button, into a no-op.
     */
    public void cancelTask()
    {
        if (task != null)
        {
            task.cancel();
            FragmentActivity activity = getActivity();
            if (activity != null && (activity instanceof TaskListener))
            {
                TaskListener l = (TaskListener) activity;
                if (task instanceof FtpDownloadTask)
                {
                    l.onDownloadCancel(task);
                } else if (task instanceof FtpUploadTask)
                {
                    l.onUploadCancel(task);
                }
            }
            task = null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // Touches outside do not close the dialog; back still reaches onCancel, which cancels the
        // task.
        d.setCanceledOnTouchOutside(false);
        return d;
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
        closed = true;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        cancelTask();
    }

    @Override
    public void onShow(DialogInterface dialog)
    {
        super.onShow(dialog);
        handler.sendEmptyMessage(1);
    }

    public static TaskDialogBuilder newBuilder(Context context, FragmentManager fragmentManager)
    {
        return new TaskDialogBuilder(context, fragmentManager, TaskProgressDialog.class);
    }
}
