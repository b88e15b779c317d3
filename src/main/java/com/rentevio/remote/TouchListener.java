/*
 * Touch callbacks: down, up, and a touch carrying temperature and pressure values.
 */
package com.rentevio.remote;

public interface TouchListener {
    void onTouchDown(RemoteController remote);

    void onTouchUp(RemoteController remote);

    void onTouch(RemoteController remote, int temperature, int pressure);
}
