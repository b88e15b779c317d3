package com.rentevio.smartclass.teacher.feature;

import android.content.Context;

import com.evtavia.MessageService;

/**
 * A class tool. StudentService asks it about each message from the hub before handling the
 * message itself, registers it when a class starts and unregisters it when the class ends.
 */
public interface Feature extends MessageService.MessageInterceptor {
    void register(Context context);

    void unregister(Context context);
}
