package it.sauronsoftware.ftp4j;

/**
 * Stand-in for the list parser of the FTP library ftp4j, which no registry serves:
 * reads the lines of a LIST reply, or throws FTPListParseException when they are not in its format.
 */
public interface FTPListParser {
    FTPFile[] parse(String[] lines) throws FTPListParseException;
}
