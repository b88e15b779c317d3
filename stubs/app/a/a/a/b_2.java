package a.a.a;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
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
 * Stand-in for the FTP client of the obfuscated library a.a.a, which no registry serves: only the
 * members the app calls, handing on to commons-net's FTPClient (passive mode). A listing is read
 * by commons-net's parser for the server's system type; when it can't read every line, the
 * parsers added with a(p) are tried in order. Transfers report to a j listener as they go.
 */
public class b_2 {
    private final FTPClient ftp = new FTPClient();
    private final List<p> parsers = new ArrayList<>();
    private int type;
    private volatile Closeable dataStream;
    private volatile boolean aborted;

    public b_2() {
        // An empty system key lets commons-net ask the server (SYST); lines its parser can't
        // read are kept raw.
        final FTPClientConfig config = new FTPClientConfig("");
        config.setUnparseableEntries(true);
        ftp.configure(config);
    }

    /**
     * Adds a parser for listings commons-net can't read.
     */
    public void a(p parser) {
        parsers.add(parser);
    }

    /**
     * The charset of commands, replies and listings; set before connecting.
     */
    public void a(String charset) {
        ftp.setControlEncoding(charset);
    }

    /**
     * The transfer type: 1 text, 2 binary.
     */
    public void a(int type) {
        this.type = type;
    }

    public boolean a() {
        return ftp.isConnected();
    }

    public void a(String host, int port) throws IOException, l {
        ftp.connect(host, port);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            final String reply = ftp.getReplyString();
            ftp.disconnect();
            throw new l(reply);
        }
        ftp.enterLocalPassiveMode();
    }

    public void a(String user, String password) throws IOException, l {
        if (!ftp.login(user, password)) {
            throw new l(ftp.getReplyString());
        }
    }

    /**
     * Closes the connection, saying QUIT first when sendQuit is set.
     */
    public void a(boolean sendQuit) throws IOException {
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
     * later one: they throw a_2. The server's reply is left for the disconnect that follows.
     */
    public void b(boolean sendAbort) throws IOException {
        aborted = true;
        final Closeable stream = dataStream;
        if (stream != null) {
            stream.close();
        }
    }

    public void b(String path) throws IOException, l {
        if (!ftp.changeWorkingDirectory(path)) {
            throw new l(ftp.getReplyString());
        }
    }

    /**
     * The file's size by SIZE, in the transfer type.
     */
    public long c(String path) throws IOException, l {
        ftp.setFileType(fileType());
        final String size = ftp.getSize(path);
        if (size == null) {
            throw new l(ftp.getReplyString());
        }
        return Long.parseLong(size.trim());
    }

    public void d(String directory) throws IOException, l {
        if (!ftp.makeDirectory(directory)) {
            throw new l(ftp.getReplyString());
        }
    }

    /**
     * Lists the current directory.
     */
    public m[] e() throws IOException, l, o {
        final FTPFile[] files = ftp.listFiles();
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            throw new l(ftp.getReplyString());
        }
        final String[] lines = new String[files.length];
        boolean parsed = true;
        for (int k = 0; k < files.length; k++) {
            lines[k] = files[k].getRawListing();
            parsed &= files[k].isValid();
        }
        if (!parsed) {
            for (p parser : parsers) {
                try {
                    return parser.a(lines);
                } catch (o e) {
                    // the next parser may read it
                }
            }
            throw new o();
        }
        final m[] entries = new m[files.length];
        for (int k = 0; k < files.length; k++) {
            entries[k] = new m();
            entries[k].a(files[k].getName());
            entries[k].a(files[k].getType());
            entries[k].a(files[k].getSize());
            if (files[k].getTimestamp() != null) {
                entries[k].a(files[k].getTimestamp().getTime());
            }
        }
        return entries;
    }

    /**
     * Stores the file under its own name in the current directory.
     */
    public void a(File file, j listener) throws IOException, l, i, a_2 {
        ftp.setFileType(fileType());
        final InputStream in = new FileInputStream(file);
        try {
            final OutputStream out = ftp.storeFileStream(file.getName());
            if (out == null) {
                throw new l(ftp.getReplyString());
            }
            transfer(in, out, out, listener);
        } finally {
            in.close();
        }
    }

    public void a(File file) throws IOException, l, i, a_2 {
        a(file, null);
    }

    /**
     * Retrieves the remote file into the local one.
     */
    public void a(String remote, File local, j listener) throws IOException, l, i, a_2 {
        ftp.setFileType(fileType());
        final InputStream in = ftp.retrieveFileStream(remote);
        if (in == null) {
            throw new l(ftp.getReplyString());
        }
        final OutputStream out = new FileOutputStream(local);
        try {
            transfer(in, out, in, listener);
        } finally {
            out.close();
        }
    }

    public void a(String remote, File local) throws IOException, l, i, a_2 {
        a(remote, local, null);
    }

    private int fileType() {
        return type == 1 ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE;
    }

    /**
     * Copies in to out; data is the side on the data connection, closed at the end.
     */
    private void transfer(InputStream in, OutputStream out, Closeable data, j listener) throws IOException, l, i, a_2 {
        dataStream = data;
        if (listener != null) {
            listener.b();
        }
        try {
            final byte[] buffer = new byte[16 * 1024];
            int count;
            while (!aborted && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                if (listener != null) {
                    listener.a(count);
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
                    listener.d();
                }
                throw new a_2();
            }
            if (listener != null) {
                listener.e();
            }
            throw new i(e);
        } finally {
            dataStream = null;
        }
        if (!ftp.completePendingCommand()) {
            if (listener != null) {
                listener.e();
            }
            throw new l(ftp.getReplyString());
        }
        if (listener != null) {
            listener.c();
        }
    }
}
