package it.sauronsoftware.ftp4j;

/**
 * Stand-in for an exception of the FTP library ftp4j, which no registry serves:
 * a listing is not in the parser's format.
 */
public class FTPListParseException extends Exception {
}
