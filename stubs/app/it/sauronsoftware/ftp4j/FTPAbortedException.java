package it.sauronsoftware.ftp4j;

/**
 * Stand-in for an exception of the FTP library ftp4j, which no registry serves:
 * a data transfer was aborted.
 */
public class FTPAbortedException extends Exception {
}
