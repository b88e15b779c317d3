package com.evtavia.core.message;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Base of every message on a TcpClient link. The body is a 4-byte little-endian header length,
 * the UTF-8 JSON header {"type": class name, "msg": public fields} and then the binary part.
 */
public class Message2 {
    private static final Gson gson = new Gson();

    public transient byte[] data;
    public transient int dataOffset, dataLength;

    public Message2() {
    }

    public Message2(byte[] data) {
        setData(data);
    }

    public void setData(byte[] data) {
        setBuffer(data, 0, data == null ? 0 : data.length);
    }

    /**
     * Keeps a reference to the buffer: toBytes copies it, so it may be reused once sent.
     */
    public void setBuffer(byte[] buffer, int offset, int length) {
        data = buffer;
        dataOffset = offset;
        dataLength = length;
    }

    public byte[] toBytes() {
        JsonObject header = new JsonObject();
        header.addProperty("type", getClass().getName());
        header.add("msg", gson.toJsonTree(this));
        byte[] json = header.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(4 + json.length + dataLength).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(json.length).put(json);
        if (dataLength > 0) buffer.put(data, dataOffset, dataLength);
        return buffer.array();
    }

    /**
     * Returns null for anything that is not a whole message of a known class. The binary part is
     * copied, as the caller may reuse its buffer.
     */
    public static Message2 fromBytes(byte[] bytes, int offset, int length) {
        try {
            int jsonLength = ByteBuffer.wrap(bytes, offset, length).order(ByteOrder.LITTLE_ENDIAN).getInt();
            int end = offset + 4 + jsonLength;
            if (jsonLength < 0 || end > offset + length) return null;
            JsonObject header = new JsonParser().parse(new String(bytes, offset + 4, jsonLength, StandardCharsets.UTF_8)).getAsJsonObject();
            Class<? extends Message2> type = Class.forName(header.get("type").getAsString(), false, Message2.class.getClassLoader()).asSubclass(Message2.class);
            Message2 message = gson.fromJson(header.get("msg"), type);
            if (end < offset + length) message.setData(Arrays.copyOfRange(bytes, end, offset + length));
            return message;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + gson.toJson(this);
    }
}
