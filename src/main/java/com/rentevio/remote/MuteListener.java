/*
 * Single callback carrying the requested mute state; registered through addMuteListener.
 */
package com.rentevio.remote;

public interface MuteListener {
    void onMuteChanged(boolean isMuteRequested);
}
