/*
 * Session part of RemoteController: start, stop, clear and time out sessions, and query playing,
 * mute, audio and video state.
 */
package com.rentevio.remote;

public interface SessionControl {
    void clearSession();

    void startSession();

    void stopSession();

    boolean isPlaying();

    boolean isMuteRequested();

    void setTimeout(long millis);

    void addSessionCallback(SessionCallback callback);

    boolean isAudioEnabled();

    boolean isVideoEnabled();
}
