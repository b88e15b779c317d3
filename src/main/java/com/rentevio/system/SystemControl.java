/*
 * Binder IPC contract for a remote controller: starting, stopping, installing and uninstalling
 * packages by name or path, enabling or disabling, pause, resume, reset, and registering a
 * SystemAudioListener for audio callbacks. Stub decodes each transaction by code, calls the
 * matching abstract method and writes an empty success reply. Its Proxy encodes the same calls for
 * a remote binder and waits for that reply. The transaction codes are split between two constant
 * blocks but cover 1 to 9 with no duplicates, and each must equal the code the other process uses
 * for the same method.
 */
package com.rentevio.system;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SystemControl extends IInterface {

    void startApp(String packageName) throws RemoteException;

    void stopApp(String packageName) throws RemoteException;

    void installApp(String apkPath) throws RemoteException;

    void uninstallApp(String packageName) throws RemoteException;

    void setEnabled(boolean enabled) throws RemoteException;

    void pause() throws RemoteException;

    void resume() throws RemoteException;

    void reset() throws RemoteException;

    void registerAudioListener(SystemAudioListener listener) throws RemoteException;

    public static abstract class Stub extends Binder implements SystemControl {
        public Stub() {
            // This descriptor is used by attachInterface, asInterface, enforceInterface and
            // writeInterfaceToken, and all four must agree.
            this.attachInterface(this, "com.rentevio.core.system.ISystemControl");
        }

        /**
         * Returns null for a null binder, this object when it is local, and otherwise a Proxy.
         */
        public static SystemControl asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.rentevio.core.system.ISystemControl");
                return localInterface != null && localInterface instanceof SystemControl ? (SystemControl) localInterface : new Proxy(binder);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.rentevio.core.system.ISystemControl");
                    return true;

                case TRANSACTION_setEnabled: {
                    // enforceInterface throws when the caller's token names another descriptor, so
                    // the method is never reached.
                    data.enforceInterface("com.rentevio.core.system.ISystemControl");
                    // Booleans travel as ints; any non-zero value reads as true, which matches the
                    // 1 or 0 the proxy writes.
                    boolean enabled = data.readInt() != 0;
                    this.setEnabled(enabled);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_reset: {
                    data.enforceInterface("com.rentevio.core.system.ISystemControl");
                    this.reset();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_pause: {
                    data.enforceInterface("com.rentevio.core.system.ISystemControl");
                    this.pause();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_startApp: {
                    data.enforceInterface("com.rentevio.core.system.ISystemControl");
                    String packageName = data.readString();
                    this.startApp(packageName);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_stopApp: {
                    data.enforceInterface("com.rentevio.core.system.ISystemControl");
                    String packageName = data.readString();
                    this.stopApp(packageName);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_installApp: {
                    data.enforceInterface("com.rentevio.core.system.ISystemControl");
                    String apkPath = data.readString();
                    this.installApp(apkPath);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_uninstallApp: {
                    data.enforceInterface("com.rentevio.core.system.ISystemControl");
                    String packageName = data.readString();
                    this.uninstallApp(packageName);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_resume: {
                    data.enforceInterface("com.rentevio.core.system.ISystemControl");
                    this.resume();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_registerAudioListener: {
                    data.enforceInterface("com.rentevio.core.system.ISystemControl");
                    // The listener arrives as a binder and is wrapped by
                    // SystemAudioListener.Stub.asInterface, which gives a Proxy when the listener
                    // lives in another process, so the implementation can call back into it. A
                    // null binder becomes a null listener.
                    SystemAudioListener listener = SystemAudioListener.Stub.asInterface(data.readStrongBinder());
                    this.registerAudioListener(listener);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes 4 to 7; codes 1 to 3, 8 and 9 are declared at the end of Stub.
         */
        static final int TRANSACTION_startApp = 4;
        static final int TRANSACTION_stopApp = 5;
        static final int TRANSACTION_installApp = 6;
        static final int TRANSACTION_uninstallApp = 7;

        /**
         * Every method follows one pattern: obtain two parcels, write the token and then the
         * arguments in the order onTransact reads them, transact, check the reply, and recycle.
         */
        private static class Proxy implements SystemControl {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void startApp(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.rentevio.core.system.ISystemControl");
                    data.writeString(packageName);
                    // Flags 0 makes the caller wait until the remote method returns, and
                    // readException rethrows whatever that method threw.
                    this.remote.transact(TRANSACTION_startApp, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even if transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void stopApp(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.rentevio.core.system.ISystemControl");
                    data.writeString(packageName);
                    this.remote.transact(TRANSACTION_stopApp, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void installApp(String apkPath) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.rentevio.core.system.ISystemControl");
                    data.writeString(apkPath);
                    this.remote.transact(TRANSACTION_installApp, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void uninstallApp(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.rentevio.core.system.ISystemControl");
                    data.writeString(packageName);
                    this.remote.transact(TRANSACTION_uninstallApp, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void setEnabled(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.rentevio.core.system.ISystemControl");
                    // Encodes the boolean as 1 or 0 for the int read on the receiving side.
                    data.writeInt(enabled ? 1 : 0);
                    this.remote.transact(TRANSACTION_setEnabled, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }


            @Override
            public void pause() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.rentevio.core.system.ISystemControl");
                    this.remote.transact(TRANSACTION_pause, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void resume() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.rentevio.core.system.ISystemControl");
                    this.remote.transact(TRANSACTION_resume, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void reset() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.rentevio.core.system.ISystemControl");
                    this.remote.transact(TRANSACTION_reset, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void registerAudioListener(SystemAudioListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.rentevio.core.system.ISystemControl");
                    // Sends the listener's binder so the remote side can call back into it; a null
                    // listener sends a null binder.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_registerAudioListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }

        /**
         * These codes overlap SystemAudioListener's 1 to 3 without conflict, because each
         * interface is dispatched by its own binder and descriptor.
         */
        static final int TRANSACTION_setEnabled = 1;
        static final int TRANSACTION_reset = 2;
        static final int TRANSACTION_pause = 3;
        /**
         * resume is 9 and registerAudioListener is 8; with the earlier block, every code from 1 to
         * 9 is used once.
         */
        static final int TRANSACTION_resume = 9;
        static final int TRANSACTION_registerAudioListener = 8;
    }

}
