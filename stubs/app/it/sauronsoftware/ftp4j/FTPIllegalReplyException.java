package it.sauronsoftware.ftp4j;

/**
 * Stand-in for an exception of the FTP library ftp4j, which no registry serves:
 * the server sent a reply that is not FTP.
 */
public class FTPIllegalReplyException extends Exception {
}
