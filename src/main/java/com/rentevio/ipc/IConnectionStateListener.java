/*
 * Binder interface that carries two connection callbacks across processes. A caller turns an
 * IBinder into a listener with Stub.asInterface and calls through the Proxy, which writes the
 * descriptor token and a transaction code. The receiving Stub's onTransact checks the token and
 * calls the matching method. Codes 1 and 2 must match on both sides.
 */
package com.rentevio.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 连接状态监听器
 */
public interface IConnectionStateListener extends IInterface {
	void onConnected() throws RemoteException;
	void onDisconnected() throws RemoteException;

	abstract class Stub extends Binder implements IConnectionStateListener {
		/**
		 * A null binder yields null, a binder whose local interface is this type is used directly,
		 * and any other binder is wrapped in a Proxy that marshals the calls.
		 */
		public static IConnectionStateListener asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			} else {
				IInterface iin = obj.queryLocalInterface("com.rentevio.core.IConnectionStateListener");
				return (iin != null && iin instanceof IConnectionStateListener) ? (IConnectionStateListener)iin : new IConnectionStateListener.Stub.Proxy(obj);
			}
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch(code) {
				case 1:
					// enforceInterface throws before the callback runs if the parcel's token is
					// not this descriptor.
					data.enforceInterface("com.rentevio.core.IConnectionStateListener");
					this.onConnected();
					reply.writeNoException();
					return true;
				case 2:
					data.enforceInterface("com.rentevio.core.IConnectionStateListener");
					this.onDisconnected();
					reply.writeNoException();
					return true;
				case INTERFACE_TRANSACTION:
					reply.writeString("com.rentevio.core.IConnectionStateListener");
					return true;
				default:
					// Other codes go to Binder's own handling.
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements IConnectionStateListener {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			@Override
			public void onConnected() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.rentevio.core.IConnectionStateListener");
					// Flags of 0 make a blocking call that waits for the reply; readException then
					// rethrows any exception the receiving side recorded.
					this.remote.transact(1, _data, _reply, 0);
					_reply.readException();
				} finally {
					// Both parcels go back to the pool even if transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}

			}

			@Override
			public void onDisconnected() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.rentevio.core.IConnectionStateListener");
					this.remote.transact(2, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

			}
		}
	}
}
