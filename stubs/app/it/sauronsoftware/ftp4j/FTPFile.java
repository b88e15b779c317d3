package it.sauronsoftware.ftp4j;

import java.util.Date;

/**
 * Stand-in for a file entry of the FTP library ftp4j, which no registry serves: one
 * entry of a listing. Types: TYPE_FILE, TYPE_DIRECTORY, TYPE_LINK.
 */
public class FTPFile {
    public static final int TYPE_FILE = 0;
    public static final int TYPE_DIRECTORY = 1;
    public static final int TYPE_LINK = 2;

    private String name;
    private int type;
    private long size;
    private Date modifiedDate;

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public long getSize() {
        return size;
    }
}
