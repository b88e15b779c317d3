package com.rentevio.smartclass.teacher;

/**
 * Callback pair for the connection being made and being lost.
 */
interface ConnectionCallback {
    void onConnected();

    void onDisconnected();
}
