package com.rentevio.common.util;

/**
 * IPv4 addresses as ints in the order WifiInfo uses: the first octet in the low byte, so the
 * network part of an address is in its low bits.
 */
public final class IpUtils {

    public static int ipToInt(String ip) {
        final String[] octets = ip.split("\\.");
        int value = 0;
        for (int i = 3; i >= 0; i--) {
            value = value << 8 | Integer.parseInt(octets[i]);
        }
        return value;
    }

    public static String intToIp(int value) {
        return (value & 0xff) + "." + (value >> 8 & 0xff) + "." + (value >> 16 & 0xff) + "." + (value >>> 24);
    }
}
