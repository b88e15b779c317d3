package a.a.a;

import java.util.Date;

/**
 * Stand-in for a file entry of the obfuscated FTP library a.a.a, which no registry serves: one
 * entry of a listing. Types: 0 file, 1 directory, 2 link.
 */
public class m {
    private String name;
    private int type;
    private long size;
    private Date modifiedDate;

    public Date a() {
        return modifiedDate;
    }

    public void a(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void a(int type) {
        this.type = type;
    }

    public void a(long size) {
        this.size = size;
    }

    public void a(String name) {
        this.name = name;
    }

    public String b() {
        return name;
    }

    public int c() {
        return type;
    }

    public long d() {
        return size;
    }
}
