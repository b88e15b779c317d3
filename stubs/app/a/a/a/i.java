package a.a.a;

/**
 * Stand-in for an exception of the obfuscated FTP library a.a.a, which no registry serves: a
 * data transfer failed.
 */
public class i extends Exception {
    public i(Throwable cause) {
        super(cause);
    }
}
