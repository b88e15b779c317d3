/*
 * Message describing a connected client: device address, user account details, platform, app
 * version, admin flag and FTP address.
 */
package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

public class MsgClientInfo extends Message2 {
    public String mac, userAccount, userAlias, userPhoto, platform, versionName;
    public int versionCode;
    public boolean admin;
    public String ftpUrl;

    public static final String PLATFORM_ANDROID = "android";
    public static final String PLATFORM_IOS = "ios";
    public static final String PLATFORM_PC = "pc";

    @Override
    public String toString() {
        return String.format("mac = %s\n" +
                        "account = %s\n" +
                        "platform = %s\n" +
                        "versionName = %s\n" +
                        "versionCode = %d",
                mac, userAccount, platform, versionName, versionCode);
    }
}
