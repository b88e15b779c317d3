/*
 * Runs a bound Android service that relays Message2 objects over whichever FrameHandler is
 * attached to its binder. send() serializes an outgoing message and queues it, and a background
 * thread writes queued messages one at a time. Incoming bytes arrive through onData(), are parsed
 * back into a Message2 and offered to interceptors in order until one claims the message. A
 * NetworkMonitor feeds the local IP into the host field, which the binder exposes through
 * getHost(). onCreate() builds the binder and starts its send thread, and onDestroy() unregisters
 * the monitor and stops that thread.
 */
package com.evtavia;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.evtavia.core.message.Message2;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MessageService extends Service implements NetworkMonitor.IpListener {
    private MessengerBinder binder;
    private String host;
    private NetworkMonitor monitor;

    /**
     * Protected factory called from onCreate(); a subclass can return its own MessengerBinder, for
     * example one that overrides onUnhandledMessage().
     */
    protected MessengerBinder createBinder(Context context) {
        return new MessengerBinder(context);
    }

    /**
     * Called from NetworkMonitor's broadcast handling; ip may be null or empty when no address was
     * found.
     */
    public void onLocalIpChanged(String ip) {
        host = ip;
    }

    /**
     * Every binding client receives the one binder instance created in onCreate().
     */
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void onCreate() {
        super.onCreate();
        final Context context = getApplicationContext();
        binder = createBinder(context);
        monitor = new NetworkMonitor();
        monitor.setListener(this);
        monitor.register(context);
    }

    public void onDestroy() {
        // shutdown() joins the send thread, so onDestroy() blocks until that thread's current
        // delivery or sleep ends.
        monitor.unregister(getApplicationContext());
        binder.shutdown(getApplicationContext());
        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent,
        // which may then be null, is ignored here.
        return START_STICKY;
    }

    /**
     * Returning true ends the chain for that message, so later interceptors and
     * onUnhandledMessage() are skipped.
     */
    public interface MessageInterceptor {
        boolean intercept(ServiceHost host, String remoteAddress, Message2 message);
    }

    /**
     * Serves as the ServiceHost API for clients and as the DataListener installed on the attached
     * FrameHandler; at most one handler is attached at a time.
     */
    public class MessengerBinder extends Binder implements ServiceHost, DataListener {
        private final Handler mainHandler;
        /**
         * Guards attach() and detach(); deliver() copies the handler field into a local once, so a
         * single delivery keeps using one handler even if detach() runs meanwhile.
         */
        private final Object lock;
        private final List<MessageInterceptor> interceptors;
        private final SendThread sendThread;
        private FrameHandler handler;

        public MessengerBinder(Context context) {
            // CopyOnWriteArrayList lets onData() iterate on the transport's thread while
            // interceptors are added or removed from other threads.
            interceptors = new CopyOnWriteArrayList<MessageInterceptor>();
            lock = new Object();
            mainHandler = new Handler(Looper.getMainLooper());
            sendThread = new SendThread();
            sendThread.start();
        }

        /**
         * With targets, dispatch() runs and success means failedTargets stayed empty, or is
         * assumed when no list is given. Without targets, write() must report exactly length
         * bytes; for example, 0 returned for a 12-byte frame gives false. With no handler, every
         * target is added to failedTargets and false is returned. The send thread ignores the
         * result and passes null for failedTargets.
         */
        private boolean deliver(List<String> targetAddresses, byte[] data, int offset, int length, List<String> failedTargets) {
            FrameHandler handler = this.handler;
            if (handler != null) {
                if (targetAddresses != null) {
                    if (failedTargets != null) {
                        handler.dispatch(data, offset, length, targetAddresses, failedTargets);
                        return failedTargets.size() == 0;
                    } else {
                        handler.dispatch(data, offset, length, targetAddresses, null);
                        return true;
                    }
                }
                return handler.write(data, offset, length, null) == length;
            } else {
                if (failedTargets != null && targetAddresses != null) {
                    failedTargets.addAll(targetAddresses);
                }
                return false;
            }
        }

        /**
         * requestStop() only sets a flag, so join() waits for the loop to notice it; any messages
         * still queued are not sent.
         */
        public void shutdown(Context context) {
            if (sendThread != null) {
                sendThread.requestStop();
                try {
                    sendThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            interceptors.clear();
        }

        /**
         * The call is ignored while another handler is attached, so detach() must run before
         * switching transports. onAttached() is posted to the main looper instead of being called
         * under the lock.
         */
        public void attach(FrameHandler handler) {
            synchronized (lock) {
                if (this.handler == null) {
                    this.handler = handler;
                    this.handler.setListener(this);
                    post(new Runnable() {
                        public void run() {
                            onAttached();
                        }
                    });
                }
            }
        }

        protected void onUnhandledMessage(ServiceHost host, String remoteAddress, Message2 message) {
            Log.w(getClass().getSimpleName(), String.format("未处理的消息[%s]: %s", remoteAddress, message.toString()));
        }

        /**
         * An interceptor already in the list is not added again, so each instance is asked at most
         * once per message.
         */
        public void addInterceptor(MessageInterceptor interceptor) {
            if (interceptors.contains(interceptor)) {
                return;
            }
            interceptors.add(interceptor);
        }

        public void post(Runnable runnable) {
            mainHandler.post(runnable);
        }

        /**
         * Runs on the thread the FrameHandler reads on. When Message2.fromBytes returns null, the
         * bytes are dropped without notice. Interceptors are asked in insertion order, and the
         * service's binder field is passed as the host.
         */
        public void onData(String remoteAddress, byte[] data, int offset, int length) {
            Message2 message = Message2.fromBytes(data, offset, length);
            if (message != null) {
                boolean intercepted = false;
                for (MessageInterceptor interceptor : interceptors) {
                    intercepted = interceptor.intercept(binder, remoteAddress, message);
                    if (intercepted) {
                        break;
                    }
                }
                if (!intercepted) {
                    onUnhandledMessage(binder, remoteAddress, message);
                }
            }
        }

        /**
         * Serializes on the caller's thread and returns at once; delivery happens later on the
         * send thread, and its outcome is not reported back.
         */
        public void send(List<String> targetAddresses, Message2 message) {
            byte[] data = message.toBytes();
            sendThread.enqueue(targetAddresses, data, 0, data.length);
        }

        protected void onAttached() {
            Log.i(getClass().getSimpleName(), "onAttachMessager");
        }

        protected void onDetached() {
            Log.i(getClass().getSimpleName(), "onDetachMessager");
        }

        public String getHost() {
            return host;
        }

        /**
         * Counts only messages not yet taken by the send thread; the one being delivered has
         * already been removed.
         */
        public int getPendingCount() {
            return sendThread.getQueueSize();
        }

        public Context getContext() {
            return MessageService.this.getApplicationContext();
        }

        /**
         * The handler's listener is cleared before the handler is dropped, so the detached handler
         * no longer holds this binder as its listener.
         */
        public void detach() {
            synchronized (lock) {
                if (handler != null) {
                    handler.setListener(null);
                    handler = null;
                    post(new Runnable() {
                        public void run() {
                            onDetached();
                        }
                    });
                }
            }
        }

        public void removeInterceptor(MessageInterceptor interceptor) {
            interceptors.remove(interceptor);
        }

        private final class QueuedMessage {
            List<String> recipients;
            byte[] data;
            int offset;
            int length;

            QueuedMessage(List<String> recipients, byte[] data, int offset, int length) {
                this.recipients = recipients;
                this.data = data;
                this.offset = offset;
                this.length = length;
            }
        }

        /**
         * Polls a synchronized list: when it is empty the thread sleeps 15 ms, otherwise it
         * removes the head and delivers it, one message per pass, in enqueue order.
         */
        private final class SendThread extends Thread {
            private final List<QueuedMessage> queue;
            private final AtomicBoolean stopped;

            private SendThread() {
                queue = Collections.synchronizedList(new LinkedList<QueuedMessage>());
                stopped = new AtomicBoolean(false);
            }

            public void requestStop() {
                stopped.set(true);
            }

            public void enqueue(List<String> recipients, byte[] data, int offset, int length) {
                queue.add(new QueuedMessage(recipients, data, offset, length));
            }

            int getQueueSize() {
                return queue.size();
            }

            public void run() {
                int size = 0;
                long last = 0;
                while (!stopped.get()) {
                    size = queue.size();
                    if (size > 0) {
                        QueuedMessage queuedMessage = queue.remove(0);
                        deliver(queuedMessage.recipients, queuedMessage.data, queuedMessage.offset, queuedMessage.length, null);

                        // The backlog warning fires when more than 10 messages were queued, at
                        // most once per second: after a log at uptime 5000, the next one needs
                        // current above 6000.
                        if (size > 10) {
                            long current = SystemClock.uptimeMillis();
                            if (current - last > 1000) {
                                Log.w("SendMsgThread", "Message queue size: " + size);
                                last = current;
                            }
                        }
                    } else {
                        try {
                            Thread.sleep(15);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
