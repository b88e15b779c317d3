package it.sauronsoftware.ftp4j;

/**
 * Stand-in for the transfer listener of the FTP library ftp4j, which no registry
 * serves: FTPClient calls it while it moves a file.
 */
public interface FTPDataTransferListener {
    /**
     * That many more bytes went over the data connection.
     */
    void transferred(int length);

    /**
     * The transfer started.
     */
    void started();

    /**
     * The transfer completed.
     */
    void completed();

    /**
     * The transfer was aborted by FTPClient.abortCurrentDataTransfer(boolean).
     */
    void aborted();

    /**
     * The transfer failed.
     */
    void failed();
}
