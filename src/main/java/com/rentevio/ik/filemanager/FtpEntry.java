/*
 * Holds one listing entry keyed by its Uri, with a name taken from the Uri's last path segment, a
 * directory flag, and a remote path and tag set later. A nested comparator sorts directories
 * before files and then by name.
 */
package com.rentevio.ik.filemanager;

import android.net.Uri;

import java.util.Comparator;

/**
 * Ftp条目
 */
public final class FtpEntry
{
    public long size;
    public int index;
    private Uri uri;
    private String remotePath;
    private String name;
    private boolean directory;
    private Object tag;

    public FtpEntry(Uri uri, boolean directory)
    {
        super();
        this.uri = uri;
        this.name = uri.getLastPathSegment();
        this.directory = directory;
    }

    public Uri getUri()
    {
        return uri;
    }

    public void setRemotePath(String remotePath)
    {
        this.remotePath = remotePath;
    }

    public String getName()
    {
        return name;
    }

    public boolean isDirectory()
    {
        return directory;
    }

    public String getRemotePath()
    {
        return remotePath;
    }

    public Object getTag()
    {
        return tag;
    }

    public void setTag(Object tag)
    {
        this.tag = tag;
    }

    /**
     * 目录排在文件之前，同类按名称排序
     */
    public static class EntryComparator implements Comparator<FtpEntry>
    {

        /**
         * Only the sign of the ±1000 results matters to sorting. Same-kind names use
         * String.compareTo, which is case-sensitive, so "B.txt" sorts before "a.txt".
         */
        public int compareEntries(FtpEntry lp, FtpEntry rp)
        {
            if (lp.directory && !rp.directory)
            {
                return -1000;
            }
            if (!lp.directory && rp.directory)
            {
                return 1000;
            }
            return lp.name.compareTo(rp.name);
        }

        @Override
        public int compare(FtpEntry lp, FtpEntry rp)
        {
            return compareEntries(lp, rp);
        }

    }

    /**
     * Matches another entry with an equal Uri, or a bare Uri equal to this entry's own; anything
     * else falls back to identity.
     */
    public boolean equals(Object o)
    {
        if (o instanceof FtpEntry)
        {
            return ((FtpEntry) o).uri.equals(this.uri);
        } else if (o instanceof Uri)
        {
            return o.equals(this.uri);
        } else
        {
            return super.equals(o);
        }
    }

}
