package com.rentevio.control.msg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Msg2Test {
    @Test
    public void everyClassOfTheMapRoundTripsUnderItsCommandWithItsBinaryPart() throws Exception {
        final Field field = Msg2.class.getDeclaredField("classMap");
        field.setAccessible(true);
        @SuppressWarnings("unchecked") final Map<String, String> classMap = (Map<String, String>) field.get(null);
        assertEquals(18, classMap.size());
        for (Map.Entry<String, String> entry : classMap.entrySet()) {
            final Msg2 message = (Msg2) Class.forName(entry.getValue()).newInstance();
            message.setData(new byte[]{1, 2, 3});
            final byte[] bytes = message.toBytes();
            final int jsonLength = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
            final JSONObject header = new JSONObject(new String(bytes, 4, jsonLength));
            assertEquals(entry.getKey(), header.getString("cmd"));

            final Msg2 decoded = Msg2.fromBytes(header, Arrays.copyOfRange(bytes, 4 + jsonLength, bytes.length));
            assertEquals(message.getClass(), decoded.getClass());
            assertArrayEquals(new byte[]{1, 2, 3}, decoded.data);
        }
    }

    @Test
    public void missingMsgGivesDefaultsAndAnUnknownCommandGivesNull() throws Exception {
        assertEquals(MsgHeartbeat.class, Msg2.fromBytes(new JSONObject("{\"cmd\":\"heartbeat\"}"), null).getClass());
        assertNull(Msg2.fromBytes(new JSONObject("{\"cmd\":\"no-such-cmd\",\"msg\":{}}"), null));
    }
}
