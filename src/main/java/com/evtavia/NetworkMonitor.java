/*
 * Tracks the device's local IP address by re-reading it on each connectivity broadcast and
 * reporting it to one listener. The first broadcast after register() reports the reading
 * unconditionally. Later broadcasts report only changes, including a drop to null when no address
 * is found. unregister() clears the initialized flag, so the next registration reports again.
 */
package com.evtavia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;


public class NetworkMonitor extends BroadcastReceiver {
    private String localIp;
    private IpListener listener;
    private boolean initialized;

    /**
     * With A stored: reading A reports nothing, reading B reports B, and reading empty reports
     * null. A second empty reading then reports nothing, because the stored value is already null.
     */
    private void updateLocalIp(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        Log.i(getClass().getSimpleName(), "Network type : " + (activeNetwork != null ? activeNetwork.getTypeName() : "null"));
        String localIp = NetworkUtils.getLocalIp(context);

        if (initialized) {
            if (!TextUtils.isEmpty(localIp)) {
                if (this.localIp != null) {
                    if (!localIp.equals(this.localIp)) {
                        this.localIp = localIp;
                        if (listener != null) {
                            listener.onLocalIpChanged(this.localIp);
                        }
                    }
                } else {
                    this.localIp = localIp;
                    if (listener != null) {
                        listener.onLocalIpChanged(this.localIp);
                    }
                }
            } else if (this.localIp != null) {
                this.localIp = null;
                if (listener != null) {
                    listener.onLocalIpChanged(this.localIp);
                }
            }
        } else {
            // The first reading after registration is stored and passed on as it is, even when
            // null or empty.
            this.localIp = localIp;
            if (listener != null) {
                listener.onLocalIpChanged(this.localIp);
            }
        }

        Log.i(getClass().getSimpleName(), "Local IP : " + this.localIp);
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // CONNECTIVITY_ACTION is a sticky broadcast, so registering usually delivers one broadcast
        // right away, which seeds the first reading.
        context.registerReceiver(this, filter);
    }

    public void setListener(IpListener ipListener) {
        listener = ipListener;
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
        initialized = false;
    }

    public void onReceive(Context context, Intent intent) {
        updateLocalIp(context);
        initialized = true;
    }

    public interface IpListener {
        void onLocalIpChanged(String ip);
    }
}
