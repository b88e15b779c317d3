/*
 * Message listing custom apps, each given as a name and a path.
 */
package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

public class MsgCustomApps extends Message2 {
    public AppInfo[] apps;

    public static class AppInfo {
        public String name, path;
    }
}
