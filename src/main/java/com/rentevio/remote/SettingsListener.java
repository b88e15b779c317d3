package com.rentevio.remote;

/**
 * Registered with RemoteController; nothing in the app implements it.
 */
public interface SettingsListener {
}
