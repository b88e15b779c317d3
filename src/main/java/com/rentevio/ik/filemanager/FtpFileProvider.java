/*
 * Browses an FTP server inside the shared file browser fragment. setConnection stores the server
 * details and builds the ftp URL that prefixes every item's URI. loadFiles connects on demand,
 * lists the requested directory and turns each entry into a FolderItem. One FTPClient is kept
 * across listings and is closed on new settings, on a failed attempt and on destroy. An optional
 * base URI gives files a display URI, which the adapter loads for image and video thumbnails.
 */
package com.rentevio.ik.filemanager;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPFile;

/**
 * FTP 文件浏览器
 */
public final class FtpFileProvider extends FileBrowserFragment {
    private String host;
    private int port;
    private String username;
    private String password;
    private String ftpUrl;
    private Uri baseUri;

    private FTPClient client = FtpTask.defaultClient();

    public void setBaseUri(String givenUri) {
        try {
            this.baseUri = givenUri != null ? Uri.parse(givenUri) : null;
        } catch (Exception e) {
            this.baseUri = null;
        }
    }

    public void setConnection(String host, int port, String username, String password) {
        // Any missing value clears the whole connection; disconnect runs first, while the client
        // still holds the old session.
        if (host == null || port <= 0 || username == null || password == null) {
            disconnect();
            this.host = null;
            this.port = 0;
            this.username = null;
            this.password = null;
            this.ftpUrl = null;
        } else if (!host.equals(this.host) || port != this.port ||
                !username.equals(this.username) || !password.equals(this.password)) {
            disconnect();
            this.host = host;
            this.port = port;
            this.username = username;
            this.password = password;
            // User name and password are URI-encoded, so a user "a b" appears as "a%20b".
            this.ftpUrl = String.format("ftp://%s:%s@%s:%d", Uri.encode(username), Uri.encode(password), host, port);
            if (isAdded()) {
                refresh();
            }
        }
    }

    @Override
    protected List<FolderItem> loadFiles(String path) {
        List<FolderItem> items = null;
        // Allows two attempts, with the counter reading 2 and then 1. connect runs only while
        // attempts remain, so a failed connect ends the loop at once and null is returned.
        int retryTimes = 2;
        while (retryTimes-- > 0 && connect()) {
            try {
                client.changeDirectory(path);
                FTPFile[] files = client.list();
                items = new ArrayList<>(files.length);
                if (!path.endsWith("/")) {
                    path = path + "/";
                }
                Uri baseUri = this.baseUri;
                for (FTPFile f : files) {
                    String name = f.getName();
                    if (name.startsWith(".")) continue; // 隐藏文件
                    // Encodes the path with "/" kept, so "/docs/" plus "My File.pdf" becomes
                    // "/docs/My%20File.pdf" after ftpUrl.
                    FolderItem item = new FolderItem(Uri.parse(ftpUrl + Uri.encode(path + f.getName(), "/")), f.getType() == FTPFile.TYPE_DIRECTORY);
                    item.size = f.getSize();
                    if (!item.isDirectory() && f.getModifiedDate() != null) {
                        item.lastModified = f.getModifiedDate().getTime();
                    }
                    if (!item.isDirectory() && baseUri != null) {
                        item.setDisplayUri(Uri.withAppendedPath(baseUri, item.getUri().getEncodedPath()));
                    }
                    items.add(item);
                }
                Collections.sort(items, new FolderItem.FolderComparator());
                // Success leaves the loop; on an exception the connection is dropped so the next
                // attempt reconnects from scratch.
                break;
            } catch (Exception e) {
                e.printStackTrace();
                disconnect();
            }
        }
        if (items != null) {
            Collections.sort(items, new FolderItem.FolderComparator());
        }
        return items;
    }

    private boolean connect() {
        if (client.isConnected()) {
            // An already connected client is reused without logging in again.
            return true;
        }
        try {
            Log.d("ftp", "connect");
            client.connect(host, port);
            client.login(username, password);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void disconnect() {
        if (client.isConnected()) {
            Log.d("ftp", "disconnect");
            try {
                // First tries disconnect(true), then disconnect(false) if that throws; errors from
                // the second call are ignored.
                client.disconnect(true);
            } catch (Exception e) {
                try {
                    client.disconnect(false);
                } catch (Exception ignore) {
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disconnect();
    }
}
