/*
 * Operations available to message handlers: sending, queue size, local IP, main-thread posting,
 * interceptor registration and the application context.
 */
package com.evtavia;

import android.content.Context;

import com.evtavia.core.message.Message2;

import java.util.List;

public interface ServiceHost {
    String getHost();

    int getPendingCount();

    void post(Runnable runnable);

    void send(List<String> targetAddresses, Message2 message);

    void addInterceptor(MessageService.MessageInterceptor interceptor);

    void removeInterceptor(MessageService.MessageInterceptor interceptor);

    Context getContext();
}
