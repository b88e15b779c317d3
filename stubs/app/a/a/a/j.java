package a.a.a;

/**
 * Stand-in for the transfer listener of the obfuscated FTP library a.a.a, which no registry
 * serves: b_2 calls it while it moves a file.
 */
public interface j {
    /**
     * That many more bytes went over the data connection.
     */
    void a(int transferred);

    /**
     * The transfer started.
     */
    void b();

    /**
     * The transfer completed.
     */
    void c();

    /**
     * The transfer was aborted by b_2.b(boolean).
     */
    void d();

    /**
     * The transfer failed.
     */
    void e();
}
