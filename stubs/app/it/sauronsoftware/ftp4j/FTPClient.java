package it.sauronsoftware.ftp4j;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPReply;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the FTP client of the library ftp4j, which no registry serves: only the
 * members the app calls, handing on to commons-net's FTPClient (passive mode). A listing is read
 * by commons-net's parser for the server's system type; when it can't read every line, the
 * parsers added with addListParser are tried in order. Transfers report to an
 * FTPDataTransferListener as they go.
 */
public class FTPClient {
    public static final int TYPE_TEXTUAL = 1;
    public static final int TYPE_BINARY = 2;

    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
    private final List<FTPListParser> parsers = new ArrayList<>();
    private int type;
    private volatile Closeable dataStream;
    private volatile boolean aborted;

    public FTPClient() {
        // An empty system key lets commons-net ask the server (SYST); lines its parser can't
        // read are kept raw.
        final FTPClientConfig config = new FTPClientConfig("");
        config.setUnparseableEntries(true);
        ftp.configure(config);
    }

    /**
     * Adds a parser for listings commons-net can't read.
     */
    public void addListParser(FTPListParser parser) {
        parsers.add(parser);
    }

    /**
     * The charset of commands, replies and listings; set before connecting.
     */
    public void setCharset(String charset) {
        ftp.setControlEncoding(charset);
    }

    /**
     * The transfer type: TYPE_TEXTUAL or TYPE_BINARY.
     */
    public void setType(int type) {
        this.type = type;
    }

    public boolean isConnected() {
        return ftp.isConnected();
    }

    public void connect(String host, int port) throws IOException, FTPException {
        ftp.connect(host, port);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            final String reply = ftp.getReplyString();
            ftp.disconnect();
            throw new FTPException(reply);
        }
        ftp.enterLocalPassiveMode();
    }

    public void login(String user, String password) throws IOException, FTPException {
        if (!ftp.login(user, password)) {
            throw new FTPException(ftp.getReplyString());
        }
    }

    /**
     * Closes the connection, saying QUIT first when sendQuit is set.
     */
    public void disconnect(boolean sendQuit) throws IOException {
        try {
            if (sendQuit) {
                ftp.logout();
            }
        } finally {
            ftp.disconnect();
        }
    }

    /**
     * Aborts the transfer running on another thread by closing its data connection, and any
     * later one: they throw FTPAbortedException. The server's reply is left for the disconnect that follows.
     */
    public void abortCurrentDataTransfer(boolean sendAbort) throws IOException {
        aborted = true;
        final Closeable stream = dataStream;
        if (stream != null) {
            stream.close();
        }
    }

    public void changeDirectory(String path) throws IOException, FTPException {
        if (!ftp.changeWorkingDirectory(path)) {
            throw new FTPException(ftp.getReplyString());
        }
    }

    /**
     * The file's size by SIZE, in the transfer type.
     */
    public long fileSize(String path) throws IOException, FTPException {
        ftp.setFileType(fileType());
        final String size = ftp.getSize(path);
        if (size == null) {
            throw new FTPException(ftp.getReplyString());
        }
        return Long.parseLong(size.trim());
    }

    public void createDirectory(String directory) throws IOException, FTPException {
        if (!ftp.makeDirectory(directory)) {
            throw new FTPException(ftp.getReplyString());
        }
    }

    /**
     * Lists the current directory.
     */
    public FTPFile[] list() throws IOException, FTPException, FTPListParseException {
        final org.apache.commons.net.ftp.FTPFile[] files = ftp.listFiles();
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            throw new FTPException(ftp.getReplyString());
        }
        final String[] lines = new String[files.length];
        boolean parsed = true;
        for (int k = 0; k < files.length; k++) {
            lines[k] = files[k].getRawListing();
            parsed &= files[k].isValid();
        }
        if (!parsed) {
            for (FTPListParser parser : parsers) {
                try {
                    return parser.parse(lines);
                } catch (FTPListParseException e) {
                    // the next parser may read it
                }
            }
            throw new FTPListParseException();
        }
        final FTPFile[] entries = new FTPFile[files.length];
        for (int k = 0; k < files.length; k++) {
            entries[k] = new FTPFile();
            entries[k].setName(files[k].getName());
            entries[k].setType(files[k].getType());
            entries[k].setSize(files[k].getSize());
            if (files[k].getTimestamp() != null) {
                entries[k].setModifiedDate(files[k].getTimestamp().getTime());
            }
        }
        return entries;
    }

    /**
     * Stores the file under its own name in the current directory.
     */
    public void upload(File file, FTPDataTransferListener listener)
            throws IOException, FTPException, FTPDataTransferException, FTPAbortedException {
        ftp.setFileType(fileType());
        final InputStream in = new FileInputStream(file);
        try {
            final OutputStream out = ftp.storeFileStream(file.getName());
            if (out == null) {
                throw new FTPException(ftp.getReplyString());
            }
            transfer(in, out, out, listener);
        } finally {
            in.close();
        }
    }

    public void upload(File file) throws IOException, FTPException, FTPDataTransferException, FTPAbortedException {
        upload(file, null);
    }

    /**
     * Retrieves the remote file into the local one.
     */
    public void download(String remote, File local, FTPDataTransferListener listener)
            throws IOException, FTPException, FTPDataTransferException, FTPAbortedException {
        ftp.setFileType(fileType());
        final InputStream in = ftp.retrieveFileStream(remote);
        if (in == null) {
            throw new FTPException(ftp.getReplyString());
        }
        final OutputStream out = new FileOutputStream(local);
        try {
            transfer(in, out, in, listener);
        } finally {
            out.close();
        }
    }

    public void download(String remote, File local)
            throws IOException, FTPException, FTPDataTransferException, FTPAbortedException {
        download(remote, local, null);
    }

    private int fileType() {
        return type == TYPE_TEXTUAL ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE;
    }

    /**
     * Copies in to out; data is the side on the data connection, closed at the end.
     */
    private void transfer(InputStream in, OutputStream out, Closeable data, FTPDataTransferListener listener)
            throws IOException, FTPException, FTPDataTransferException, FTPAbortedException {
        dataStream = data;
        if (listener != null) {
            listener.started();
        }
        try {
            final byte[] buffer = new byte[16 * 1024];
            int count;
            while (!aborted && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                if (listener != null) {
                    listener.transferred(count);
                }
            }
            if (aborted) {
                throw new IOException("aborted");
            }
            data.close();
        } catch (IOException e) {
            try {
                data.close();
            } catch (IOException ignored) {
            }
            if (aborted) {
                if (listener != null) {
                    listener.aborted();
                }
                throw new FTPAbortedException();
            }
            if (listener != null) {
                listener.failed();
            }
            throw new FTPDataTransferException(e);
        } finally {
            dataStream = null;
        }
        if (!ftp.completePendingCommand()) {
            if (listener != null) {
                listener.failed();
            }
            throw new FTPException(ftp.getReplyString());
        }
        if (listener != null) {
            listener.completed();
        }
    }
}
