package com.rentevio.ik.filemanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Locale;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPFile;

public class DosListParserTest {
    private static final String LISTING = "01-15-2020  02:30PM       <DIR>          Snapshot\r\n"
            + "03-02-2021 11:05AM            1024   board 1.jpg\r\n";

    @Test
    public void listingInDosFormatWithFourDigitYearsIsRead() throws Exception {
        final ServerSocket control = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final ServerSocket data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final Thread server = new Thread(() -> serve(control, data));
        server.start();

        final FTPClient client = FtpTask.newClient("UTF-8");
        client.connect("127.0.0.1", control.getLocalPort());
        client.login("teacher", "secret");
        final FTPFile[] files = client.list();
        client.disconnect(true);
        server.join();

        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        assertEquals(1, files[0].getType());
        assertEquals("Snapshot", files[0].getName());
        assertEquals("2020-01-15 14:30", format.format(files[0].getModifiedDate()));
        assertEquals(0, files[1].getType());
        assertEquals(1024, files[1].getSize());
        assertEquals("board 1.jpg", files[1].getName());
        assertEquals("2021-03-02 11:05", format.format(files[1].getModifiedDate()));
    }

    /**
     * A server that calls itself Unix but lists in DOS format.
     */
    private static void serve(ServerSocket control, ServerSocket data) {
        try (Socket socket = control.accept()) {
            final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            final OutputStream out = socket.getOutputStream();
            out.write("220 ready\r\n".getBytes());
            for (String line; (line = in.readLine()) != null; ) {
                final String command = line.split(" ")[0];
                String reply = "200 ok";
                if (command.equals("USER")) reply = "331 password";
                if (command.equals("PASS")) reply = "230 logged in";
                if (command.equals("SYST")) reply = "215 UNIX Type: L8";
                if (command.equals("QUIT")) reply = "221 bye";
                if (command.equals("PASV")) {
                    reply = "227 Entering Passive Mode (127,0,0,1," + data.getLocalPort() / 256 + "," + data.getLocalPort() % 256 + ")";
                }
                if (command.equals("LIST")) {
                    out.write("150 listing\r\n".getBytes());
                    try (Socket connection = data.accept()) {
                        connection.getOutputStream().write(LISTING.getBytes());
                    }
                    reply = "226 done";
                }
                out.write((reply + "\r\n").getBytes());
                if (command.equals("QUIT")) return;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
