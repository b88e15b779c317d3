/*
 * Message describing a server: its id, name, whether it is usable, client limit, version,
 * platform, screen size, feature flags, and HTTP and FTP addresses.
 */
package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

public class MsgServerInfo extends Message2 {
    public String name;
    public boolean useable;
    public long serverId;
    public int maxClients;
    public String versionName;
    public int versionCode;
    public String platform;
    public int screenWidth, screenHeight;
    public boolean version5x;
    public boolean cropEnabled;
    public String httpUrl;
    public String ftpUrl;

    public static final String PLATFORM_ANDROID = "android";
    public static final String PLATFORM_PC = "pc";

    @Override
    public String toString() {
        return String.format("serverId = %s\n" +
                        "name = %s\n" +
                        "platform = %s\n" +
                        "versionName = %s\n" +
                        "versionCode = %d\n" +
                        "useable = %s",
                serverId, name, platform, versionName, versionCode, useable);
    }
}
