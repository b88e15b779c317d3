package com.rentevio.smartclass.teacher;

/**
 * Told when the class starts being monitored (a roster arrived) and when that ends.
 */
interface ConnectionCallback {
    void onStarted();

    void onStopped();
}
