/*
 * Offers or streams a single local file to the remote controller over the legacy connection. The
 * static send offers a file by path, size and digest, remembers the path and registers an
 * interceptor. When the controller replies that an offered path was not found, the interceptor
 * hands that file to TaskManager's enqueueFile, with the animation flag of the last image offered.
 * A thread instance streams one file as a create message, data messages of up to 16 KiB and a
 * verify message. It adds an open message only when every byte went out without a stop.
 */
package com.rentevio.ik.filemanager;

import com.rentevio.remote.AppState;
import com.rentevio.remote.RemoteController;
import com.rentevio.ik.msg.MsgFile;
import com.evtavia.ServiceHost;
import com.evtavia.MessageService.MessageInterceptor;
import com.evtavia.core.message.Message2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 文件发送线程(发送单个文件)
 */
final class FileSendThread extends Thread
{

    // 文件id
    private long id;
    // 文件
    private File file;
    // 动画
    private boolean animate;
    // 发送结束标志
    private volatile boolean finished;
    // 关闭信号
    private volatile boolean stopRequested;
    // 最近一次发送图片时的动画设置
    private static boolean animateLast;
    // 已提供给控制端、可以重发的文件路径
    private static final Set<String> offeredPaths = ConcurrentHashMap.newKeySet();

    /**
     * Returns true for every MsgFile, whatever its action, and false for any other message. A
     * not-found reply re-queues only a path that was offered here and still names an existing
     * regular file.
     */
    private static final MessageInterceptor replyListener = new MessageInterceptor()
    {
        @Override
        public boolean intercept(ServiceHost host, String senderId, Message2 msg)
        {
            if (msg instanceof MsgFile)
            {
                MsgFile msgFile = (MsgFile) msg;
                if (msgFile.action == MsgFile.ACTION_FILE_NOT_FOUND)
                {
                    if (msgFile.filePath != null && offeredPaths.contains(msgFile.filePath))
                    {
                        File file = new File(msgFile.filePath);
                        if (file.exists() && file.isFile())
                        {
                            TaskManager.getInstance().enqueueFile(file, animateLast);
                        }
                    }
                }
                return true;
            }
            return false;
        }
    };

    /**
     * The id is the File hash widened to long, the same value send uses as its message id, so both
     * paths label a given file alike.
     */
    public FileSendThread(File file, boolean animate)
    {
        super();
        this.file = file;
        this.id = file.hashCode();
        this.animate = animate;
    }

    /**
     * Audio and video are tested first, so an extension listed there and among images counts as
     * media; any unlisted extension is a document.
     */
    private static int resourceType(File file)
    {
        // 图片、音频、视频
        String ext = FileUtils.getExtension(file.getName());
        if (FileUtils.contains(FileUtils.audioExtensions, ext)
                || FileUtils.contains(FileUtils.videoExtensions, ext))
        {
            return MsgFile.RES_TYPE_MEDIA;
        }
        if (FileUtils.contains(FileUtils.imageExtensions, ext))
        {
            return MsgFile.RES_TYPE_IMAGE;
        }
        return MsgFile.RES_TYPE_DOCUMENT;
    }

    public static void send(File file, boolean animate)
    {
        ServiceHost host = AppState.getLegacyConnection();
        if (host != null)
        {
            host.addInterceptor(replyListener);
            String md5 = FileUtils.getFileDigest(file);
            // 无法计算文件摘要时不发送
            if (md5 != null)
            {
                MsgFile msgFile = new MsgFile(file.hashCode(), MsgFile.ACTION_FILE_CHECK_AND_OPEN);
                msgFile.filePath = file.getAbsolutePath();
                msgFile.fileName = file.getName();
                msgFile.fileSize = file.length();
                msgFile.resType = resourceType(file);
                msgFile.md5 = md5;
                msgFile.anim = animate ? 1 : 0;
                offeredPaths.add(msgFile.filePath);
                host.send(null, msgFile);
                // Only image offers update animateLast, so a re-queued file of any type takes the
                // flag of the latest image offer.
                if (msgFile.resType == MsgFile.RES_TYPE_IMAGE)
                {
                    animateLast = animate;
                }
            }
        }
    }

    public long getFileId()
    {
        return id;
    }

    public boolean isFinished()
    {
        return finished;
    }

    public void begin()
    {
        this.start();
    }

    /**
     * Must follow begin, because finished is set only at the end of run; on a thread never started
     * this loop does not return. Interrupts are swallowed and the wait goes on.
     */
    public void stopAndWait()
    {
        this.stopRequested = true;
        while (!this.finished)
        {
            try
            {
                Thread.sleep(5);
            } catch (InterruptedException e)
            {
            }
        }
    }

    @Override
    public void run()
    {
        // 文件大小
        long totalSize = 0;
        // 已发送字节数
        long totalBytes = 0;
        // When the connection or controller is missing or not ready, nothing is sent and run only
        // sets finished.
        ServiceHost host = AppState.getLegacyConnection();
        RemoteController controller = AppState.getRemoteService();
        // 连接就绪时才发送
        if (host != null
                && controller != null
                && controller.isReady())
        {
            FileInputStream fin = null;
            byte[] buffer;
            long readCount;
            String title = file.getName();
            // 文件大小
            totalSize = file.length();
            // 已发送字节数
            totalBytes = 0;
            try
            {
                fin = new FileInputStream(file);
                // 告诉控制端开始传输文件数据
                MsgFile msgFile = new MsgFile(id, MsgFile.ACTION_FILE_CREATE);
                msgFile.fileName = title;
                msgFile.fileSize = totalSize;
                host.send(null, msgFile);
                // 文件传输
                buffer = new byte[16 * 1024];
                // Ends when the expected size is reached, a stop is requested or read reports end
                // of file; a zero-byte read just retries. Example: a 40,000-byte file gives reads
                // of 16,384, 16,384 and 7,232 bytes.
                while (totalBytes < totalSize && !stopRequested)
                {
                    // 读取数据
                    if ((readCount = fin.read(buffer)) > 0)
                    {
                        totalBytes += readCount;
                        // 当循环末尾时可能不足一个缓冲区...
                        byte[] data;
                        // A short read is copied into an exact-size array so the message carries
                        // no leftover buffer bytes; in the example only the final 7,232-byte chunk
                        // is copied.
                        if (readCount != buffer.length)
                        {
                            data = new byte[(int) readCount];
                            System.arraycopy(buffer, 0, data, 0, data.length);
                        } else
                        {
                            data = buffer;
                        }
                        msgFile = new MsgFile(id, MsgFile.ACTION_FILE_DATA);
                        msgFile.setData(data);
                        host.send(null, msgFile);
                    } else if (readCount < 0)
                    {
                        // 文件在传输中变短
                        break;
                    }
                    // 降低请求数
                    if (host.getPendingCount() > 10)
                    {
                        // While more than ten messages are pending on the host, each pass waits
                        // 100 ms, which paces reading to the link.
                        try
                        {
                            Thread.sleep(100);
                        } catch (InterruptedException e)
                        {
                        }
                    }
                }
                // 文件传输完成
            } catch (Exception e)
            {
            } finally
            {
                // Runs after success, a stop or any swallowed exception, so the stream is closed
                // and the verify message goes out in every case.
                if (fin != null)
                {
                    try
                    {
                        fin.close();
                    } catch (IOException e)
                    {
                    }
                }
                // 告诉控制端文件传输结束
                MsgFile msgFile = new MsgFile(id, MsgFile.ACTION_FILE_VERIFY);
                msgFile.fileName = title;
                msgFile.fileSize = totalSize;
                host.send(null, msgFile);
                // An empty file passes with 0 == 0. A file that grew during the transfer can
                // overshoot the size on its last read and then gets no open message.
                if (!stopRequested && totalBytes == totalSize)
                {
                    // 告知控制端开始处理文件
                    msgFile = new MsgFile(id, MsgFile.ACTION_FILE_OPEN);
                    msgFile.resType = resourceType(file);
                    msgFile.anim = animate ? 1 : 0;
                    host.send(null, msgFile);
                }
            }
        }
        finished = true;
    }
}
