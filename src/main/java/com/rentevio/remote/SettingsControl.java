/*
 * Settings part of RemoteController: load, reset, apply and save settings, plus the auto-start
 * flag, listeners and last update time.
 */
package com.rentevio.remote;

public interface SettingsControl {
    boolean isNotificationShown();

    void loadSettings();

    void resetSettings();

    void applySettings();

    void saveSettings();

    void setAutoStart(boolean isChecked);

    boolean isAutoStart();

    void addSettingsListener(SettingsListener listener);

    long getLastUpdate();
}
