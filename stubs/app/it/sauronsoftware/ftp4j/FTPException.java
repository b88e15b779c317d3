package it.sauronsoftware.ftp4j;

/**
 * Stand-in for an exception of the FTP library ftp4j, which no registry serves: the
 * server refused a command; the message is its reply.
 */
public class FTPException extends Exception {
    public FTPException(String reply) {
        super(reply != null ? reply.trim() : null);
    }
}
