/*
 * Base of the messages sent as a JSON header plus binary payload. A static table maps each command
 * string to a subclass. fromBytes turns a parsed header and its payload into the matching subclass
 * through Gson, and toBytes writes the reverse frame. getCmd reads the table backwards to find the
 * command of the current subclass.
 */
package com.rentevio.control.msg;

import android.util.Log;

import com.google.gson.Gson;
import com.evtavia.core.message.Message2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess,unused")
public abstract class Msg2 extends Message2 {
    private static final String TAG = "Msg2";
    private static final String KEY_CMD = "cmd";
    private static final String KEY_MSG = "msg";
    private static final String EMPTY_OBJECT = "{}";
    /**
     * Each command maps to a distinct class, so the reverse lookup in getCmd is unambiguous; a new
     * message type needs an entry here for both directions.
     */
    private static final HashMap<String, String> classMap = new HashMap<>();

    static {
        classMap.put("register", MsgEndpointRegister.class.getName());
        classMap.put("endpoint-login", MsgEndpointLogin.class.getName());
        classMap.put("notify-connected", MsgSession.class.getName());
        classMap.put("heartbeat", MsgHeartbeat.class.getName());
        classMap.put("forward-data-to-manager", MsgForwardToManager.class.getName());
        classMap.put("media-start", MsgMediaStart.class.getName());
        classMap.put("video-data", MsgMediaDataV.class.getName());
        classMap.put("audio-data", MsgMediaDataA.class.getName());
        classMap.put("media-stop", MsgMediaStop.class.getName());
        classMap.put("thumbnail", MsgThumbnail.class.getName());
        classMap.put("request-desktop-live", MsgStartMiracast.class.getName());
        classMap.put("stop-desktop-live", MsgStopMiracast.class.getName());
        classMap.put("do-schedule", MsgDoSchedule.class.getName());
        classMap.put("stop-schedule", MsgStopSchedule.class.getName());
        classMap.put("stop-notice", MsgStopNotice.class.getName());
        classMap.put("audio-frame-data", MsgAdtsData.class.getName());
        classMap.put("query-dev-info", MsgQueryDeviceInfo.class.getName());
        classMap.put("dev-info", MsgDeviceInfo.class.getName());
    }

    /**
     * Package-private, so only classes in this package can extend it.
     */
    Msg2() {
    }

    public static Msg2 fromBytes(JSONObject obj, byte[] data) {
        try {
            String msgCmd = obj.getString(KEY_CMD);
            String className = classMap.get(msgCmd);
            if (className != null) {
                String msgObject = EMPTY_OBJECT;
                // A missing or null msg field is parsed as an empty object, which gives a subclass
                // instance with default field values.
                if (!obj.isNull(KEY_MSG)) msgObject = obj.getJSONObject(KEY_MSG).toString();
                Msg2 msg = (Msg2) new Gson().fromJson(msgObject, Class.forName(className));
                msg.setData(data);
                return msg;
            }
        } catch (Exception e) {
            // Any failure, such as a missing cmd field or a msg that does not match the class, is
            // logged and yields null, as does an unknown command.
            e.printStackTrace();
            Log.e(TAG, obj.toString());
        }
        return null;
    }

    String getCmd() {
        String className = getClass().getName();
        // Linear scan over the table; it returns null for a subclass with no entry.
        for (Map.Entry<String, String> entry : classMap.entrySet()) {
            if (entry.getValue().equals(className)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public byte[] toBytes() {
        try {
            MsgWrapper wrapper = new MsgWrapper(this);
            String jsonString = new Gson().toJson(wrapper);
            // The length prefix counts encoded bytes, not characters, so non-ASCII text is
            // measured correctly.
            byte[] jsonBytes = jsonString.getBytes();
            // Frame layout is a 4-byte little-endian length of the JSON bytes, then the JSON, then
            // dataLength payload bytes starting at dataOffset. For example, 20 JSON bytes and 100
            // payload bytes give a 124-byte array starting 14 00 00 00.
            byte[] message = new byte[4 + jsonBytes.length + this.dataLength];
            final ByteBuffer buffer = ByteBuffer.wrap(message);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(jsonBytes.length); // json 字符串内容长度
            buffer.put(jsonBytes);
            if (this.dataLength > 0) buffer.put(this.data, dataOffset, dataLength);
            return message;
        } catch (Exception e) {
            Log.e(TAG, "消息序列化出错");
            e.printStackTrace();
        }
        return null;
    }
}
