package com.rentevio.ik.fileserver;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Serves the files under its root by GET, one request per connection. Each path segment is
 * decoded as URLEncoder encodes it (FileServer.buildUrl), so "+" is a space.
 */
public class HttpServer {
    private final int port;
    private final File rootDir;
    private ServerSocket serverSocket;

    public HttpServer(int port, File rootDir) {
        this.port = port;
        this.rootDir = rootDir;
    }

    /**
     * Listens on every interface; a server already started is left as it is.
     */
    public synchronized void start() {
        if (serverSocket != null) {
            return;
        }
        try {
            final ServerSocket socket = new ServerSocket(port);
            serverSocket = socket;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    accept(socket);
                }
            }).start();
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "cannot listen on port " + port, e);
        }
    }

    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket = null;
        }
    }

    private void accept(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            final String request = reader.readLine();
            // the headers are not needed
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
            }
            final OutputStream out = client.getOutputStream();
            final String[] parts = request == null ? new String[0] : request.split(" ");
            if (parts.length < 2 || !"GET".equals(parts[0])) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            final File file = resolve(parts[1]);
            if (!file.isFile()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            if (type == null) {
                type = "application/octet-stream";
            }
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + file.length()
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            try (InputStream in = new FileInputStream(file)) {
                final byte[] buffer = new byte[16 * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private File resolve(String path) throws IOException {
        File file = rootDir;
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                file = new File(file, URLDecoder.decode(segment, "UTF-8"));
            }
        }
        return file;
    }
}
