package com.rentevio.ik.frame;

import com.rentevio.ik.msg.MsgMediaPlayer;
import com.evtavia.ServiceHost;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Streams one file in chunks over the connection, tagging every message with the session taken at
 * open(). Every call before open(), or after close(), is ignored.
 */
public class FileStreamer {

    public static enum SeekOrigin {
        SET, CURRENT, END
    }

    private File file;
    private RandomAccessFile reader;
    private long session;
    private byte[] buffer;
    private ServiceHost connection;

    public FileStreamer(ServiceHost service, File file) {
        this.connection = service;
        this.file = file;
    }

    public long getSession() {
        return session;
    }

    /**
     * The buffer only grows and is reused for later chunks. At end of file, a reply with length -1
     * is sent, followed by an action 3 message.
     */
    public synchronized void sendChunk(int chunkSize) {
        if (reader != null) {
            // 分配缓存
            if (this.buffer == null || this.buffer.length < chunkSize) {
                this.buffer = new byte[chunkSize];
            }

            try {
                MsgMediaPlayer reply = new MsgMediaPlayer();
                reply.action = MsgMediaPlayer.PLAYER_RESPONSE_DATA;
                reply.session = session;
                int numRead = reader.read(buffer, 0, chunkSize);
                if (numRead == -1) {
                    reply.offset = 0;
                    reply.length = -1;
                    connection.send(null, reply);

                    MsgMediaPlayer stop = new MsgMediaPlayer();
                    stop.action = MsgMediaPlayer.PLAYER_RESPONSE_EOF;
                    stop.session = session;
                    connection.send(null, stop);
                } else {
                    reply.setBuffer(this.buffer, 0, numRead);
                    reply.offset = 0;
                    reply.length = numRead;
                    connection.send(null, reply);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With END, the offset is added to the file length. The action 5 message reports the position
     * that results.
     */
    public synchronized void seek(long offset, SeekOrigin origin) {
        if (reader != null) {
            try {
                if (origin == SeekOrigin.END) {
                    reader.seek(reader.length() + offset);
                } else if (origin == SeekOrigin.CURRENT) {
                    reader.seek(reader.getFilePointer() + offset);
                } else {
                    reader.seek(offset);
                }

                MsgMediaPlayer mp = new MsgMediaPlayer();
                mp.action = MsgMediaPlayer.PLAYER_RESPONSE_SEEK;
                mp.offset = reader.getFilePointer();
                mp.session = session;
                connection.send(null, mp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void open() {
        if (reader == null) {
            try {
                reader = new RandomAccessFile(file, "r");
                // A failed open leaves reader null and keeps the old session.
                session = System.nanoTime();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void close() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            reader = null;
        }
    }
}
