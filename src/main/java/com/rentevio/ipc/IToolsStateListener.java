/*
 * Binder listener through which on or off changes for the pen, eraser, highlighter, shape and text
 * tools cross processes. The Proxy writes the descriptor token, then one int for the flag, sends
 * it under a code from 1 to 5 and blocks until the reply. The Stub checks the token, reads the int
 * back as a boolean and calls the matching callback. Both sides must agree on the code for each
 * callback and on writing the token before the flag.
 */
package com.rentevio.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 工具状态监听器
 */
public interface IToolsStateListener extends IInterface {
	void onPenChanged(boolean enabled) throws RemoteException;
	void onEraserChanged(boolean enabled) throws RemoteException;
	void onHighlighterChanged(boolean enabled) throws RemoteException;
	void onShapeChanged(boolean enabled) throws RemoteException;
	void onTextToolChanged(boolean enabled) throws RemoteException;

	abstract class Stub extends Binder implements IToolsStateListener {
		/**
		 * Null in gives null out; a local object of this type is returned as is, and any other
		 * binder is wrapped in a Proxy.
		 */
		public static IToolsStateListener asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			} else {
				IInterface iin = obj.queryLocalInterface("com.rentevio.core.IToolsStateListener");
				return (iin != null && iin instanceof IToolsStateListener) ? (IToolsStateListener)iin : new IToolsStateListener.Stub.Proxy(obj);
			}
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch(code) {
				case 1:
					data.enforceInterface("com.rentevio.core.IToolsStateListener");
					// The flag is read as an int after the token, so any non-zero value arrives as
					// true.
					this.onPenChanged(0 != data.readInt());
					reply.writeNoException();
					return true;
				case 2:
					data.enforceInterface("com.rentevio.core.IToolsStateListener");
					this.onEraserChanged(0 != data.readInt());
					reply.writeNoException();
					return true;
				case 3:
					data.enforceInterface("com.rentevio.core.IToolsStateListener");
					this.onHighlighterChanged(0 != data.readInt());
					reply.writeNoException();
					return true;
				case 4:
					data.enforceInterface("com.rentevio.core.IToolsStateListener");
					this.onShapeChanged(0 != data.readInt());
					reply.writeNoException();
					return true;
				case 5:
					data.enforceInterface("com.rentevio.core.IToolsStateListener");
					this.onTextToolChanged(0 != data.readInt());
					reply.writeNoException();
					return true;
				// Replies to the platform's descriptor query without reading a token.
				case INTERFACE_TRANSACTION:
					reply.writeString("com.rentevio.core.IToolsStateListener");
					return true;
				default:
					// Other codes, including any above 5, go to Binder's own handling.
					return super.onTransact(code, data, reply, flags);
			}
		}

		/**
		 * Client-side wrapper that turns each callback into one synchronous transaction on the
		 * held binder.
		 */
		private static class Proxy implements IToolsStateListener {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				// Returns the wrapped remote binder, so passing this listener on hands over that
				// same remote object.
				return this.remote;
			}

			@Override
			public void onPenChanged(boolean enabled) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.rentevio.core.IToolsStateListener");
					// Token first, then the flag as 1 or 0; the Stub reads them in the same order.
					_data.writeInt(enabled ? 1 : 0);
					this.remote.transact(1, _data, _reply, 0);
					// Any exception the receiving side recorded in the reply is rethrown here.
					_reply.readException();
				} finally {
					// Released in finally, so the pooled parcels go back even when transact throws
					// RemoteException.
					_reply.recycle();
					_data.recycle();
				}

			}

			@Override
			public void onEraserChanged(boolean enabled) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.rentevio.core.IToolsStateListener");
					_data.writeInt(enabled ? 1 : 0);
					this.remote.transact(2, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

			}

			@Override
			public void onHighlighterChanged(boolean enabled) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.rentevio.core.IToolsStateListener");
					_data.writeInt(enabled ? 1 : 0);
					this.remote.transact(3, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

			}

			@Override
			public void onShapeChanged(boolean enabled) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.rentevio.core.IToolsStateListener");
					_data.writeInt(enabled ? 1 : 0);
					this.remote.transact(4, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

			}

			@Override
			public void onTextToolChanged(boolean enabled) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.rentevio.core.IToolsStateListener");
					_data.writeInt(enabled ? 1 : 0);
					// Code 5 is the last one the Stub handles; a new callback needs the next code
					// on both sides.
					this.remote.transact(5, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

			}
		}
	}
}
