/*
 * Base for FTP transfer tasks built on ftp4j. Each static helper makes its own client in binary
 * mode with the given charset and logs in with credentials from the Uri. It then runs one size
 * query, or one upload or download of a file or tree, and disconnects; on any exception it prints
 * the trace, drops the connection and returns its failure value. A task passed as observer gets
 * ftp4j's transfer callbacks, which forward to BaseTask's hooks. It is also attached as the
 * current client for the transfer, so cancel can abort it. One lock covers both the attached
 * client and the cancelled state.
 */
package com.rentevio.ik.filemanager;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPListParseException;
import it.sauronsoftware.ftp4j.FTPListParser;

/**
 * Ftp操作基类
 */
abstract class FtpTask extends BaseTask implements FTPDataTransferListener
{
    /**
     * Added to every client made by newClient so that DOS-style listings can be parsed.
     */
    private static final FTPListParser listParser;
    /**
     * Month-day-year with a 12-hour clock and an AM/PM marker; the US locale makes the marker
     * parse in English. One static instance serves every parse call, hence the lock below.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy hh:mma", Locale.US);

    static
    {
        // 解析DOS格式的目录列表: 日期 时间 <DIR>或大小 名称
        listParser = new FTPListParser()
        {
            @Override
            public FTPFile[] parse(String[] lines)
            {
                FTPFile[] files = new FTPFile[lines.length];
                for (int i = 0; i < lines.length; i++)
                {
                    files[i] = new FTPFile();
                    // Only the first whitespace run is collapsed, so date and time end at the
                    // second space. Tracing "D  T   1234 my file.txt" gives date part "D T", token
                    // "1234" and name "my file.txt", with inner spaces kept.
                    String str = lines[i].trim().replaceFirst("\\s+", " ");
                    int j = str.indexOf(" ", str.indexOf(" ") + 1);
                    // An unparsable date only leaves the modified date unset. A line without the
                    // expected spaces, or with a non-numeric size token, throws out of parse
                    // instead.
                    try
                    {
                        // 格式对象不是线程安全的
                        synchronized (dateFormat)
                        {
                            files[i].setModifiedDate(dateFormat.parse(str.substring(0, j)));
                        }
                    } catch (ParseException e)
                    {
                    }
                    str = str.substring(j).trim();
                    j = str.indexOf(" ");
                    String token = str.substring(0, j);
                    if ("<DIR>".equals(token))
                    {
                        files[i].setType(FTPFile.TYPE_DIRECTORY);
                    } else
                    {
                        files[i].setType(FTPFile.TYPE_FILE);
                        files[i].setSize(Long.parseLong(token));
                    }
                    files[i].setName(str.substring(j + 1).trim());
                }
                return files;
            }
        };
    }

    /**
     * Client of the transfer now running, set by attachClient and cleared by detachClient; read
     * and written only under lock.
     */
    private FTPClient client;
    private Object lock = new Object();

    public static long fileSize(Uri uri)
    {
        return fileSize(uri, "UTF-8");
    }

    /**
     * Returns 0 on any failure, so a failed query looks the same as an empty file.
     */
    public static long fileSize(Uri uri, String encoding)
    {
        long r = 0;
        FTPClient ftpClient;
        ftpClient = newClient(encoding);
        ftpClient.setType(FTPClient.TYPE_BINARY);
        try
        {
            connect(ftpClient, uri);
            r = ftpClient.fileSize(uri.getPath());
            disconnect(ftpClient);
        } catch (Exception e)
        {
            e.printStackTrace();
            abort(ftpClient);
        }
        return r;
    }

    public static FTPClient newClient(String encoding)
    {
        FTPClient ftp = new FTPClient();
        ftp.addListParser(listParser);
        ftp.setCharset(encoding);
        return ftp;
    }

    /**
     * 传输结束后解除与客户端的关联
     */
    private void detachClient()
    {
        synchronized (lock)
        {
            client = null;
        }
    }

    private void attachClient(FTPClient client)
    {
        // Because this lock is also held in cancel, either cancel sees this client and aborts its
        // transfer, or the task is already cancelled and this throws before the transfer starts.
        // The calling helper catches the exception and aborts the connection.
        synchronized (lock)
        {
            if (isCancelled())
            {
                throw new RuntimeException(String.format("Task (%s) canceled!", getId()));
            }
            if (client == null)
            {
                throw new RuntimeException(String.format("Task (%s) attached!", getId()));
            }
            this.client = client;
        }
    }

    /**
     * A Uri without a port gives -1, mapped to 21. User info must read user:password in encoded
     * form, and each half is decoded after the split, so a colon encoded as %3A in the password
     * survives. With no user info or no colon the lookup throws and the caller aborts.
     */
    private static void connect(FTPClient ftpClient, Uri ftpUri) throws FTPException, FTPIllegalReplyException, IOException
    {
        int port = ftpUri.getPort();
        if (port == -1)
        {
            port = 21;
        }
        ftpClient.connect(ftpUri.getHost(), port);
        String userInfo = ftpUri.getEncodedUserInfo();
        String[] authInfo = userInfo.split(":");
        ftpClient.login(Uri.decode(authInfo[0]), Uri.decode(authInfo[1]));
    }

    /**
     * Lists the current working directory and matches the name exactly, case included.
     */
    private static boolean containsDirectory(FTPClient ftpClient, String directory) throws FTPAbortedException, FTPDataTransferException, FTPException, FTPIllegalReplyException, FTPListParseException, IOException
    {
        for (FTPFile f : ftpClient.list())
        {
            // 类型 1: 目录, 0: 文件
            if (f.getType() == FTPFile.TYPE_DIRECTORY
                    && directory.equals(f.getName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks depth first, changing into each subdirectory by its absolute path; this level's
     * listing is already in hand, so leaving the client deeper does not upset the loop. Example: a
     * 100-byte file plus a subdirectory holding a 50-byte file gives 150.
     */
    private static long remoteSize(FTPClient ftp, Uri remoteDirectory) throws FTPAbortedException,
            FTPDataTransferException, FTPException, FTPIllegalReplyException, FTPListParseException, IOException
    {
        ftp.changeDirectory(remoteDirectory.getPath());
        long size = 0;
        for (FTPFile f : ftp.list())
        {
            if (f.getType() == FTPFile.TYPE_FILE)
            {
                size += f.getSize();
            } else if (f.getType() == FTPFile.TYPE_DIRECTORY)
            {
                size += remoteSize(ftp, Uri.withAppendedPath(remoteDirectory, Uri.encode(f.getName())));
            }
        }
        return size;
    }

    public static long directorySize(Uri uri)
    {
        return directorySize(uri, "UTF-8");
    }

    public static long directorySize(Uri uri, String encoding)
    {
        long size = 0;
        FTPClient ftpClient;
        ftpClient = newClient(encoding);
        ftpClient.setType(FTPClient.TYPE_BINARY);
        try
        {
            connect(ftpClient, uri);
            size = remoteSize(ftpClient, uri);
            disconnect(ftpClient);
        } catch (Exception e)
        {
            e.printStackTrace();
            abort(ftpClient);
        }
        return size;
    }

    /**
     * Creates remote/<local name> when missing and mirrors the local tree into it. When the local
     * listing fails, only that directory is made.
     */
    private static void uploadTree(FTPClient ftpClient, Uri remote, File local, FtpTask observer) throws FTPAbortedException, FTPDataTransferException, FTPException, FTPIllegalReplyException, FTPListParseException, IOException
    {
        ftpClient.changeDirectory(remote.getPath());
        if (!containsDirectory(ftpClient, local.getName()))
        {
            ftpClient.createDirectory(local.getName());
        }
        ftpClient.changeDirectory(local.getName());
        String[] nameList = local.list();
        if (nameList == null)
        {
            return;
        }
        for (String name : nameList)
        {
            File child = new File(local, name);
            if (child.isDirectory())
            {
                uploadTree(ftpClient, Uri.withAppendedPath(remote, Uri.encode(local.getName())), child, observer);
            } else if (child.isFile())
            {
                // Changes back first, because a preceding recursive call leaves the working
                // directory deeper.
                ftpClient.changeDirectory(remote.getPath());
                ftpClient.changeDirectory(local.getName());
                ftpClient.upload(child, observer);
            }
        }
    }

    private static void downloadTree(FTPClient ftpClient, Uri remote, File local, FtpTask observer) throws FTPAbortedException, FTPDataTransferException, FTPException, FTPIllegalReplyException, FTPListParseException, IOException
    {
        ftpClient.changeDirectory(remote.getPath());
        FTPFile[] ftpFiles = ftpClient.list();
        if (!local.exists())
        {
            local.mkdirs();
        }
        for (FTPFile f : ftpFiles)
        {
            String name = f.getName();
            File target = new File(local, name);
            // Skips any listed name whose canonical local target falls outside the local
            // directory, such as one containing "..", so every written file stays under it.
            if (!isWithin(local, target))
            {
                continue;
            }
            if (f.getType() == FTPFile.TYPE_FILE)
            {
                // Changes back first, since a preceding subdirectory download moved the working
                // directory.
                ftpClient.changeDirectory(remote.getPath());
                File file = target;
                try
                {
                    ftpClient.download(name, file, observer);
                } catch (Exception e)
                {
                    // The failed file is deleted and the error rethrown, which ends the whole tree
                    // download; files already fetched stay on disk.
                    file.delete();
                    throw e;
                }
            } else if (f.getType() == FTPFile.TYPE_DIRECTORY)
            {
                downloadTree(ftpClient, Uri.withAppendedPath(remote, Uri.encode(name)), target, observer);
            }
        }
    }

    private static boolean isWithin(File directory, File file) throws IOException
    {
        // The trailing separator keeps a sibling such as /data/dl2 from matching the base
        // /data/dl. Canonical paths resolve ".." and symbolic links before the prefix test.
        String base = directory.getCanonicalPath();
        if (!base.endsWith(File.separator))
        {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    private static void disconnect(FTPClient ftpClient) throws FTPException, FTPIllegalReplyException, IOException
    {
        // Passing true has ftp4j send QUIT first; abort passes false to just drop the connection,
        // and ignores its errors because the operation has already failed.
        ftpClient.disconnect(true);
    }

    private static void abort(FTPClient ftp)
    {
        try
        {
            ftp.disconnect(false);
        } catch (Exception e)
        {
        }
    }

    public static void uploadFile(Uri remote, File local, FtpTask observer)
    {
        uploadFile(remote, "UTF-8", local, observer);
    }

    public static void uploadFile(Uri remote, String encoding, File local, FtpTask observer)
    {
        FTPClient ftpClient;
        ftpClient = newClient(encoding);
        ftpClient.setType(FTPClient.TYPE_BINARY);
        try
        {
            connect(ftpClient, remote);
            // Each decoded path segment is looked up from the login directory down, created when
            // missing and entered. The file then lands at the full remote path under its own local
            // name. Nothing is returned, so a failure shows only as a printed trace.
            for (String p : remote.getPathSegments())
            {
                if (!containsDirectory(ftpClient, p))
                {
                    ftpClient.createDirectory(p);
                }
                ftpClient.changeDirectory(p);
            }
            if (observer != null)
            {
                observer.attachClient(ftpClient);
                ftpClient.upload(local, observer);
                observer.detachClient();
            } else
            {
                ftpClient.upload(local);
            }
            disconnect(ftpClient);
        } catch (Exception e)
        {
            e.printStackTrace();
            abort(ftpClient);
        }
    }

    public static void uploadDirectory(Uri remote, File local, FtpTask observer)
    {
        uploadDirectory(remote, "UTF-8", local, observer);
    }

    public static void uploadDirectory(Uri remote, String encoding, File local, FtpTask observer)
    {
        FTPClient ftpClient;
        ftpClient = newClient(encoding);
        ftpClient.setType(FTPClient.TYPE_BINARY);
        try
        {
            connect(ftpClient, remote);
            for (String p : remote.getPathSegments())
            {
                if (!containsDirectory(ftpClient, p))
                {
                    ftpClient.createDirectory(p);
                }
                ftpClient.changeDirectory(p);
            }
            if (observer != null)
            {
                observer.attachClient(ftpClient);
                // uploadTree then changes to the remote absolute path and places the tree in a
                // subdirectory named after the local directory.
                uploadTree(ftpClient, remote, local, observer);
                observer.detachClient();
            } else
            {
                uploadTree(ftpClient, remote, local, null);
            }
            disconnect(ftpClient);
        } catch (Exception e)
        {
            e.printStackTrace();
            abort(ftpClient);
        }
    }

    public static boolean download(Uri remote, File local, FtpTask observer)
    {
        return download(remote, "UTF-8", local, observer);
    }

    /**
     * @return false if the transfer failed; the local file is then deleted
     */
    public static boolean download(Uri remote, String encoding, File local, FtpTask observer)
    {
        // The remote Uri's path is fetched as an absolute path straight into local.
        FTPClient ftpClient;
        ftpClient = newClient(encoding);
        ftpClient.setType(FTPClient.TYPE_BINARY);
        try
        {
            connect(ftpClient, remote);
            if (observer != null)
            {
                observer.attachClient(ftpClient);
                ftpClient.download(remote.getPath(), local, observer);
                observer.detachClient();
            } else
            {
                ftpClient.download(remote.getPath(), local);
            }
            disconnect(ftpClient);
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            abort(ftpClient);
            local.delete();
            return false;
        }
    }

    public static boolean downloadDirectory(Uri remote, File local, FtpTask observer)
    {
        return downloadDirectory(remote, "UTF-8", local, observer);
    }

    /**
     * @return false if the transfer failed
     */
    public static boolean downloadDirectory(Uri remote, String encoding, File local, FtpTask observer)
    {
        // Returns false if any step throws; files downloaded before the failure remain.
        FTPClient ftpClient;
        ftpClient = newClient(encoding);
        ftpClient.setType(FTPClient.TYPE_BINARY);
        try
        {
            connect(ftpClient, remote);
            if (observer != null)
            {
                observer.attachClient(ftpClient);
                downloadTree(ftpClient, remote, local, observer);
                observer.detachClient();
            } else
            {
                downloadTree(ftpClient, remote, local, null);
            }
            disconnect(ftpClient);
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            abort(ftpClient);
            return false;
        }
    }

    public static FTPClient defaultClient()
    {
        return newClient("UTF-8");
    }

    /**
     * Each ftp4j listener callback maps onto one BaseTask hook; subclasses such as FtpUploadTask
     * override them.
     */
    @Override
    public void transferred(int length)
    {
        onProgress(length);
    }

    @Override
    public void started()
    {
        onStart();
    }

    @Override
    public void completed()
    {
        onComplete();
    }

    @Override
    public void aborted()
    {
        onAbort();
    }

    @Override
    public void failed()
    {
        onFail();
    }

    @Override
    public void cancel()
    {
        // Marks the task cancelled and, if a transfer is attached, aborts it: first with an ABOR
        // command, and when that fails by closing the data connection without one. Doing this
        // under the lock keeps attachClient from slipping a client in between.
        synchronized (lock)
        {
            super.cancel();
            if (client != null)
            {
                try
                {
                    client.abortCurrentDataTransfer(true);
                } catch (Exception e)
                {
                    e.printStackTrace();
                    try
                    {
                        client.abortCurrentDataTransfer(false);
                    } catch (Exception e2)
                    {
                    }
                }
            }
        }
    }

    @Override
    public boolean isCancelled()
    {
        // Read under the same lock, so attachClient sees any cancel that has completed.
        synchronized (lock)
        {
            return super.isCancelled();
        }
    }
}
