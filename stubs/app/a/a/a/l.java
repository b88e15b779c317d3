package a.a.a;

/**
 * Stand-in for an exception of the obfuscated FTP library a.a.a, which no registry serves: the
 * server refused a command; the message is its reply.
 */
public class l extends Exception {
    public l(String reply) {
        super(reply != null ? reply.trim() : null);
    }
}
