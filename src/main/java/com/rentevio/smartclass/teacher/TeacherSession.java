package com.rentevio.smartclass.teacher;

import com.evtavia.ServiceHost;

/**
 * The teacher's class session, as StudentService's binder offers it: the link to the classroom
 * hub at a server's address, the student roster and the class tools.
 */
public interface TeacherSession extends ServiceHost {
    /**
     * Connects to the classroom hub on the server at this address.
     */
    void connectToHub(String serverAddress);

    void stopConnectTask();

    void setConnectionCallback(ConnectionCallback listener);

    void addListener(StudentSelectionListener listener);

    void removeListener(StudentSelectionListener listener);

    void toggleTest();

    void toggleRace();

    void toggleRandom();

    void toggleDesktopLive();

    void toggleLock();

    boolean isTestActive();

    boolean isRaceActive();

    boolean isRandomActive();

    boolean isLockActive();

    boolean isDesktopLiveActive();

    void openGallery();
}
