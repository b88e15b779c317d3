/*
 * Relays system audio to the remote side. register() listens for the SystemAudio open and close
 * broadcasts and binds the system control service. On open it registers a listener with that
 * service that turns stop, format-change and data callbacks into audio messages sent over the
 * legacy connection; on close it calls resume() on the service. Both broadcasts do nothing until
 * onServiceConnected has supplied the service, and unregister() undoes the receiver, the binding
 * and the reference.
 */
package com.rentevio.smartclass.teacher;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.rentevio.remote.AppState;
import com.rentevio.ik.msg.MsgAudioPlayData;
import com.rentevio.ik.msg.MsgAudioPlayStart;
import com.rentevio.ik.msg.MsgAudioPlayStop;
import com.rentevio.system.SystemAudioListener;
import com.rentevio.system.SystemControl;
import com.evtavia.ServiceHost;

public class SystemAudioReceiver extends BroadcastReceiver implements ServiceConnection {
    private SystemControl audioService;

    private SystemControl getAudioService() {
        return audioService;
    }

    private void startAudioRelay() {
        final SystemControl service = getAudioService();
        if (service != null) {
            try {
                // The connection is read once, at registration; if it is null then, every callback
                // of this listener sends nothing, even if a connection appears later.
                final ServiceHost sh = AppState.getLegacyConnection();
                service.registerAudioListener(new SystemAudioListener.Stub() {
                    @Override
                    public void onStopped() {
                        if (sh != null) {
                            sh.send(null, new MsgAudioPlayStop());
                        }
                    }

                    @Override
                    public void onConfigChanged(int sampleRate, int channelCount) {
                        if (sh != null) {
                            // A format change is sent as a start message carrying the sample rate
                            // and channel count.
                            sh.send(null, new MsgAudioPlayStart(sampleRate, channelCount));
                        }
                    }

                    @Override
                    public void onAudioData(byte[] buffer, int length, int presentationTimeUs) {
                        if (sh != null) {
                            MsgAudioPlayData msg = new MsgAudioPlayData();
                            // Only the first length bytes of buffer go into the message.
                            msg.setBuffer(buffer, 0, length);
                            sh.send(null, msg);
                        }
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void stopAudioRelay() {
        SystemControl service = getAudioService();
        if (service != null) {
            try {
                service.resume();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void register(Context context) {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.rentevio.ik.SystemAudio.open");
        filter.addAction("com.rentevio.ik.SystemAudio.close");
        context.registerReceiver(this, filter);

        Intent service = new Intent();
        service.setClassName("com.rentevio.core.system", "com.rentevio.core.system.SystemControlService");
        // BIND_AUTO_CREATE starts the service if needed; the interface only arrives later, in
        // onServiceConnected.
        context.bindService(service, this, Context.BIND_AUTO_CREATE);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);

        context.unbindService(this);
        audioService = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.rentevio.ik.SystemAudio.open")) {
            startAudioRelay();
        } else if (action.equals("com.rentevio.ik.SystemAudio.close")) {
            stopAudioRelay();
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        audioService = SystemControl.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // After a disconnect, open and close broadcasts do nothing until onServiceConnected runs
        // again.
        audioService = null;
    }
}
