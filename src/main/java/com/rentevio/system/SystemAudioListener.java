/*
 * Binder IPC contract for receiving audio from another process: configuration changes, raw audio
 * chunks and a stop notice. Stub is the receiving side and turns incoming transactions back into
 * method calls. Its nested Proxy is the sending side, which writes each call's arguments into a
 * Parcel and transacts them to the remote binder. Both sides must use the same descriptor string,
 * the same codes 1 to 3 and the same argument order; otherwise enforceInterface rejects the call,
 * or fields are read into the wrong parameters.
 */
package com.rentevio.system;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SystemAudioListener extends IInterface {

    void onStopped() throws RemoteException;

    void onConfigChanged(int sampleRate, int channelCount) throws RemoteException;

    void onAudioData(byte[] buffer, int length, int presentationTimeUs) throws RemoteException;

    /**
     * Local-side implementation of the SystemAudioListener IPC interface.
     */
    public static abstract class Stub extends Binder implements SystemAudioListener {
        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process finds it.
            this.attachInterface(this, "com.rentevio.core.system.ISystemAudioListener");
        }

        public static SystemAudioListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.rentevio.core.system.ISystemAudioListener");
                // In the same process the caller gets this object and calls it directly; otherwise
                // calls go through a Proxy that marshals them.
                return localInterface != null && localInterface instanceof SystemAudioListener ? (SystemAudioListener) localInterface : new Proxy(binder);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the standard descriptor query; unknown codes fall through to Binder's
                // default handling at the end.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.rentevio.core.system.ISystemAudioListener");
                    return true;

                case TRANSACTION_onConfigChanged: {
                    data.enforceInterface("com.rentevio.core.system.ISystemAudioListener");
                    int sampleRate = data.readInt();
                    int channelCount = data.readInt();
                    this.onConfigChanged(sampleRate, channelCount);
                    // An empty success reply lets readException on the calling side return
                    // normally.
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onAudioData: {
                    data.enforceInterface("com.rentevio.core.system.ISystemAudioListener");
                    // Reads the fields in the order the Proxy wrote them: array, then length, then
                    // timestamp. The timestamp travels as a 32-bit int.
                    byte[] buffer = data.createByteArray();
                    int length = data.readInt();
                    int presentationTimeUs = data.readInt();
                    this.onAudioData(buffer, length, presentationTimeUs);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onStopped: {
                    data.enforceInterface("com.rentevio.core.system.ISystemAudioListener");
                    this.onStopped();
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Each code must equal the one the other process uses for the same method.
         */
        static final int TRANSACTION_onConfigChanged = 1;
        static final int TRANSACTION_onAudioData = 2;
        static final int TRANSACTION_onStopped = 3;

        private static class Proxy implements SystemAudioListener {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onConfigChanged(int sampleRate, int channelCount) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.rentevio.core.system.ISystemAudioListener");
                    data.writeInt(sampleRate);
                    data.writeInt(channelCount);
                    // Flags 0 makes the call wait for the reply, so an exception thrown by the
                    // remote implementation is rethrown here by readException.
                    this.remote.transact(TRANSACTION_onConfigChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void onAudioData(byte[] buffer, int length, int presentationTimeUs) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.rentevio.core.system.ISystemAudioListener");
                    // The whole array is sent; length travels separately, and the receiver decides
                    // how much of the array to use.
                    data.writeByteArray(buffer);
                    data.writeInt(length);
                    data.writeInt(presentationTimeUs);
                    this.remote.transact(TRANSACTION_onAudioData, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void onStopped() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.rentevio.core.system.ISystemAudioListener");
                    this.remote.transact(TRANSACTION_onStopped, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }

}
