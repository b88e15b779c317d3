package com.rentevio.audio;

import android.os.Build;

/**
 * What the codec choice needs to know of this device.
 */
public final class DeviceInfo {

    /**
     * Bit 0x40: an Intel (x86) device, whose own video codecs are the ones to use.
     */
    public static int getFlags() {
        return Build.SUPPORTED_ABIS.length > 0 && Build.SUPPORTED_ABIS[0].startsWith("x86") ? 0x40 : 0;
    }
}
