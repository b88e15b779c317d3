package com.rentevio.ik.filemanager;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Ftp操作基类
 */
abstract class FtpTask extends BaseTask implements a.a.a.j
{
    private static final a.a.a.p listParser;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy hh:mma", Locale.US);

    static
    {
        // 解析DOS格式的目录列表: 日期 时间 <DIR>或大小 名称
        listParser = new a.a.a.p()
        {
            @Override
            public a.a.a.m[] a(String[] lines)
            {
                a.a.a.m[] files = new a.a.a.m[lines.length];
                for (int i = 0; i < lines.length; i++)
                {
                    files[i] = new a.a.a.m();
                    String str = lines[i].trim().replaceFirst("\\s+", " ");
                    int j = str.indexOf(" ", str.indexOf(" ") + 1);
                    try
                    {
                        // 格式对象不是线程安全的
                        synchronized (dateFormat)
                        {
                            files[i].a(dateFormat.parse(str.substring(0, j)));
                        }
                    } catch (ParseException e)
                    {
                    }
                    str = str.substring(j).trim();
                    j = str.indexOf(" ");
                    String token = str.substring(0, j);
                    if ("<DIR>".equals(token))
                    {
                        files[i].a(1);
                    } else
                    {
                        files[i].a(0);
                        files[i].a(Long.parseLong(token));
                    }
                    files[i].a(str.substring(j + 1).trim());
                }
                return files;
            }
        };
    }

    private a.a.a.b_2 client;
    private Object lock = new Object();

    public static long fileSize(Uri uri)
    {
        return fileSize(uri, "UTF-8");
    }

    public static long fileSize(Uri uri, String encoding)
    {
        long r = 0;
        a.a.a.b_2 ftpClient;
        ftpClient = newClient(encoding);
        ftpClient.a(2);
        try
        {
            connect(ftpClient, uri);
            r = ftpClient.c(uri.getPath());
            disconnect(ftpClient);
        } catch (Exception e)
        {
            e.printStackTrace();
            abort(ftpClient);
        }
        return r;
    }

    public static a.a.a.b_2 newClient(String encoding)
    {
        a.a.a.b_2 ftp = new a.a.a.b_2();
        ftp.a(listParser);
        ftp.a(encoding);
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

    private void attachClient(a.a.a.b_2 client)
    {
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

    private static void connect(a.a.a.b_2 ftpClient, Uri ftpUri) throws a.a.a.l, a.a.a.n, IOException
    {
        int port = ftpUri.getPort();
        if (port == -1)
        {
            port = 21;
        }
        ftpClient.a(ftpUri.getHost(), port);
        String userInfo = ftpUri.getEncodedUserInfo();
        String[] authInfo = userInfo.split(":");
        ftpClient.a(Uri.decode(authInfo[0]), Uri.decode(authInfo[1]));
    }

    private static boolean containsDirectory(a.a.a.b_2 ftpClient, String directory) throws a.a.a.a_2, a.a.a.i, a.a.a.l, a.a.a.n, a.a.a.o, IOException
    {
        for (a.a.a.m f : ftpClient.e())
        {
            // 类型 1: 目录, 0: 文件
            if (f.c() == 1
                    && directory.equals(f.b()))
            {
                return true;
            }
        }
        return false;
    }

    private static long remoteSize(a.a.a.b_2 ftp, Uri remoteDirectory) throws a.a.a.a_2,
            a.a.a.i, a.a.a.l, a.a.a.n, a.a.a.o, IOException
    {
        ftp.b(remoteDirectory.getPath());
        long size = 0;
        for (a.a.a.m f : ftp.e())
        {
            if (f.c() == 0)
            {
                size += f.d();
            } else if (f.c() == 1)
            {
                size += remoteSize(ftp, Uri.withAppendedPath(remoteDirectory, Uri.encode(f.b())));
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
        a.a.a.b_2 ftpClient;
        ftpClient = newClient(encoding);
        ftpClient.a(2);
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

    private static void uploadTree(a.a.a.b_2 ftpClient, Uri remote, File local, FtpTask observer) throws a.a.a.a_2, a.a.a.i, a.a.a.l, a.a.a.n, a.a.a.o, IOException
    {
        ftpClient.b(remote.getPath());
        if (!containsDirectory(ftpClient, local.getName()))
        {
            ftpClient.d(local.getName());
        }
        ftpClient.b(local.getName());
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
                ftpClient.b(remote.getPath());
                ftpClient.b(local.getName());
                ftpClient.a(child, observer);
            }
        }
    }

    private static void downloadTree(a.a.a.b_2 ftpClient, Uri remote, File local, FtpTask observer) throws a.a.a.a_2, a.a.a.i, a.a.a.l, a.a.a.n, a.a.a.o, IOException
    {
        ftpClient.b(remote.getPath());
        a.a.a.m[] ftpFiles = ftpClient.e();
        if (!local.exists())
        {
            local.mkdirs();
        }
        for (a.a.a.m f : ftpFiles)
        {
            String name = f.b();
            File target = new File(local, name);
            if (!isWithin(local, target))
            {
                continue;
            }
            if (f.c() == 0)
            {
                ftpClient.b(remote.getPath());
                File file = target;
                try
                {
                    ftpClient.a(name, file, observer);
                } catch (Exception e)
                {
                    file.delete();
                    throw e;
                }
            } else if (f.c() == 1)
            {
                downloadTree(ftpClient, Uri.withAppendedPath(remote, Uri.encode(name)), target, observer);
            }
        }
    }

    private static boolean isWithin(File directory, File file) throws IOException
    {
        String base = directory.getCanonicalPath();
        if (!base.endsWith(File.separator))
        {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    private static void disconnect(a.a.a.b_2 ftpClient) throws a.a.a.l, a.a.a.n, IOException
    {
        ftpClient.a(true);
    }

    private static void abort(a.a.a.b_2 ftp)
    {
        try
        {
            ftp.a(false);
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
        a.a.a.b_2 ftpClient;
        ftpClient = newClient(encoding);
        ftpClient.a(2);
        try
        {
            connect(ftpClient, remote);
            for (String p : remote.getPathSegments())
            {
                if (!containsDirectory(ftpClient, p))
                {
                    ftpClient.d(p);
                }
                ftpClient.b(p);
            }
            if (observer != null)
            {
                observer.attachClient(ftpClient);
                ftpClient.a(local, observer);
                observer.detachClient();
            } else
            {
                ftpClient.a(local);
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
        a.a.a.b_2 ftpClient;
        ftpClient = newClient(encoding);
        ftpClient.a(2);
        try
        {
            connect(ftpClient, remote);
            for (String p : remote.getPathSegments())
            {
                if (!containsDirectory(ftpClient, p))
                {
                    ftpClient.d(p);
                }
                ftpClient.b(p);
            }
            if (observer != null)
            {
                observer.attachClient(ftpClient);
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
        a.a.a.b_2 ftpClient;
        ftpClient = newClient(encoding);
        ftpClient.a(2);
        try
        {
            connect(ftpClient, remote);
            if (observer != null)
            {
                observer.attachClient(ftpClient);
                ftpClient.a(remote.getPath(), local, observer);
                observer.detachClient();
            } else
            {
                ftpClient.a(remote.getPath(), local);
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
        a.a.a.b_2 ftpClient;
        ftpClient = newClient(encoding);
        ftpClient.a(2);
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

    public static a.a.a.b_2 defaultClient()
    {
        return newClient("UTF-8");
    }

    @Override
    public void a(int paramInt)
    {
        onProgress(paramInt);
    }

    @Override
    public void b()
    {
        onStart();
    }

    @Override
    public void c()
    {
        onComplete();
    }

    @Override
    public void d()
    {
        onAbort();
    }

    @Override
    public void e()
    {
        onFail();
    }

    @Override
    public void cancel()
    {
        synchronized (lock)
        {
            super.cancel();
            if (client != null)
            {
                try
                {
                    client.b(true);
                } catch (Exception e)
                {
                    e.printStackTrace();
                    try
                    {
                        client.b(false);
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
        synchronized (lock)
        {
            return super.isCancelled();
        }
    }
}
