package com.evtavia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Local addresses, for NetworkMonitor and FileServer.
 */
public final class NetworkUtils {

    /**
     * The first IPv4 address of an interface that is up and not a loopback, or null.
     */
    public static InetAddress getLocalInetAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) return address;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The wifi address as a dotted quad, or null while wifi has none. WifiInfo keeps the first
     * octet in the low byte.
     */
    public static String getWifiIpAddress(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = manager == null ? 0 : manager.getConnectionInfo().getIpAddress();
        if (ip == 0) return null;
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
    }

    /**
     * The device's address, ethernet before wifi; null when offline.
     */
    public static String getLocalIp(Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo ethernet = manager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        if (ethernet != null && ethernet.isConnected()) {
            final InetAddress address = getLocalInetAddress();
            return address != null ? address.getHostAddress() : null;
        }
        final NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected() ? getWifiIpAddress(context) : null;
    }
}
