/*
 * Server side of a Binder remote-control interface for connection, screen, power, audio, slide,
 * zoom, annotation and recording commands. A concrete subclass of Stub implements the methods.
 * onTransact unpacks each incoming transaction, checks the descriptor, calls the method for its
 * code and writes the reply. Codes 1 to 41 follow the order in which the methods are declared, so
 * inserting or reordering a method shifts the code a client must send. The two listener setters
 * take binders and wrap them through the listener Stubs, so callbacks can travel back to the
 * client.
 */
package com.rentevio.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IExternalController extends IInterface {
	boolean isConnected();

	void connect();

	void disconnect();

	void setStateListener(IConnectionStateListener listener);

	void sendText(String text);

	void lockScreen();

	void unlockScreen();

	boolean isScreenLocked();

	void showDesktop();

	void hideDesktop();

	boolean isDesktopVisible();

	void clearScreen();

	void freezeScreen();

	boolean isFrozen();

	void rebootDevice();

	void shutdownDevice();

	boolean isPowered();

	void mute();

	void unmute();

	boolean isMuted();

	void nextSlide();

	void previousSlide();

	void setToolsListener(IToolsStateListener listener);

	int getVolume();

	void setVolume(int volume);

	void volumeUp();

	void volumeDown();

	void zoomIn();

	void zoomOut();

	void resetZoom();

	void blankScreen();

	void unblankScreen();

	void clearAnnotations();
	
	boolean isRecording();
	
	boolean isPaused();
	
	long getDuration();
	
	void setAnnotationsVisible(boolean visible);
	
	void startRecording();

	void stopRecording();

	void pauseRecording();

	void resumeRecording();
	

	abstract class Stub extends Binder implements IExternalController {

		/**
		 * Registering this object under the descriptor makes queryLocalInterface return the object
		 * itself, so a caller in the same process skips marshalling.
		 */
		public Stub() {
			this.attachInterface(this, "com.rentevio.core.IExternalController");
		}

		@Override
		public IBinder asBinder() {
			// The stub is itself the Binder, so it returns this rather than a separate handle.
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// One holder is shared by every case that returns a flag.
			boolean _result;
			switch (code) {
				case 1:
					// Every numbered case first checks the caller's interface token; on a mismatch
					// it throws before the implementation is reached.
					data.enforceInterface("com.rentevio.core.IExternalController");
					_result = this.isConnected();
					reply.writeNoException();
					// The reply is laid out as the exception header, then the value, and a client
					// must read them in that order; booleans travel as int 1 or 0.
					reply.writeInt(_result ? 1 : 0);
					return true;
				case 2:
					data.enforceInterface("com.rentevio.core.IExternalController");
					// Commands with no result write only the exception header, so the client reads
					// nothing after it.
					this.connect();
					reply.writeNoException();
					return true;
				case 3:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.disconnect();
					reply.writeNoException();
					return true;
				case 4:
					data.enforceInterface("com.rentevio.core.IExternalController");
					// readStrongBinder may return null, which asInterface passes on as a null
					// listener; a binder from another process becomes a Proxy whose calls go back
					// to the client.
					this.setStateListener(IConnectionStateListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				case 5:
					data.enforceInterface("com.rentevio.core.IExternalController");
					// The text arrives exactly as the client wrote it, null included.
					this.sendText(data.readString());
					reply.writeNoException();
					return true;
				case 6:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.lockScreen();
					reply.writeNoException();
					return true;
				case 7:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.unlockScreen();
					reply.writeNoException();
					return true;
				case 8:
					data.enforceInterface("com.rentevio.core.IExternalController");
					_result = this.isScreenLocked();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				case 9:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.showDesktop();
					reply.writeNoException();
					return true;
				case 10:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.hideDesktop();
					reply.writeNoException();
					return true;
				case 11:
					data.enforceInterface("com.rentevio.core.IExternalController");
					_result = this.isDesktopVisible();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				case 12:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.clearScreen();
					reply.writeNoException();
					return true;
				case 13:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.freezeScreen();
					reply.writeNoException();
					return true;
				case 14:
					data.enforceInterface("com.rentevio.core.IExternalController");
					_result = this.isFrozen();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				case 15:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.rebootDevice();
					reply.writeNoException();
					return true;
				case 16:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.shutdownDevice();
					reply.writeNoException();
					return true;
				case 17:
					data.enforceInterface("com.rentevio.core.IExternalController");
					_result = this.isPowered();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				case 18:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.mute();
					reply.writeNoException();
					return true;
				case 19:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.unmute();
					reply.writeNoException();
					return true;
				case 20:
					data.enforceInterface("com.rentevio.core.IExternalController");
					_result = this.isMuted();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				case 21:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.nextSlide();
					reply.writeNoException();
					return true;
				case 22:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.previousSlide();
					reply.writeNoException();
					return true;
				case 23:
					data.enforceInterface("com.rentevio.core.IExternalController");
					// Same wrapping as code 4, through the tools listener Stub.
					this.setToolsListener(IToolsStateListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				case 24:
					data.enforceInterface("com.rentevio.core.IExternalController");
					int volume = this.getVolume();
					reply.writeNoException();
					// Volume goes back as a raw int; this side checks no range.
					reply.writeInt(volume);
					return true;
				case 25:
					data.enforceInterface("com.rentevio.core.IExternalController");
					// The next int in the parcel is passed through unchanged, so a value outside
					// any expected range reaches the implementation as is.
					this.setVolume(data.readInt());
					reply.writeNoException();
					return true;
				case 26:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.volumeUp();
					reply.writeNoException();
					return true;
				case 27:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.volumeDown();
					reply.writeNoException();
					return true;
				case 28:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.zoomIn();
					reply.writeNoException();
					return true;
				case 29:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.zoomOut();
					reply.writeNoException();
					return true;
				case 30:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.resetZoom();
					reply.writeNoException();
					return true;
				case 31:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.blankScreen();
					reply.writeNoException();
					return true;
				case 32:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.unblankScreen();
					reply.writeNoException();
					return true;
				case 33:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.clearAnnotations();
					reply.writeNoException();
					return true;
				case 34:
					data.enforceInterface("com.rentevio.core.IExternalController");
					_result = this.isRecording();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				case 35:
					data.enforceInterface("com.rentevio.core.IExternalController");
					_result = this.isPaused();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				case 36:
					data.enforceInterface("com.rentevio.core.IExternalController");
					long duration = this.getDuration();
					reply.writeNoException();
					// Duration is written as a long, so a client must read it with readLong, not
					// readInt.
					reply.writeLong(duration);
					return true;
				case 37:
					data.enforceInterface("com.rentevio.core.IExternalController");
					// Any non-zero int counts as true, so a client writing 1 or 0 carries the flag
					// across intact.
					this.setAnnotationsVisible(0 != data.readInt());
					reply.writeNoException();
					return true;
				case 38:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.startRecording();
					reply.writeNoException();
					return true;
				case 39:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.stopRecording();
					reply.writeNoException();
					return true;
				case 40:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.pauseRecording();
					reply.writeNoException();
					return true;
				case 41:
					data.enforceInterface("com.rentevio.core.IExternalController");
					this.resumeRecording();
					reply.writeNoException();
					return true;
				// INTERFACE_TRANSACTION is the platform's descriptor query; it carries no token to
				// check and the reply is the descriptor string alone.
				case INTERFACE_TRANSACTION:
					reply.writeString("com.rentevio.core.IExternalController");
					return true;
				default:
					// Codes outside 1 to 41 go to Binder's own handling.
					return super.onTransact(code, data, reply, flags);
			}
		}
	}
}
