/*
 * Defines the Binder callback through which the transcoding side reports progress and completion
 * to a client, and asks the client for a command list, whether it is ready, whether to keep audio,
 * and its trim settings. Stub decodes transactions on the client side; Proxy, obtained through
 * asInterface, encodes the same calls on the calling side, so both must agree on codes, descriptor
 * and argument order. onProgress and onFinished are one-way and return immediately, while the
 * other four block until the client replies.
 */
package com.linecorp.multimedia.transcoding;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.linecorp.multimedia.transcoding.ffmpeg.MediaInfoParcelable;

import java.util.List;

public interface IVideoTranscodingServiceCallback extends IInterface {
	
	public abstract void onProgress(int progress) throws RemoteException;
	
	public abstract void onFinished(boolean success) throws RemoteException;
	
	public abstract List<String> requestCommand(String inputPath, String outputPath, MediaInfoParcelable info) throws RemoteException;
	
	public abstract boolean isReady() throws RemoteException;

	public abstract boolean keepsAudio() throws RemoteException;

	public abstract List<String> getTrimSettings() throws RemoteException;
	
	public static abstract class Stub extends Binder implements IVideoTranscodingServiceCallback {
		
		private static final String DESCRIPTOR = "com.linecorp.multimedia.transcoding.IVideoTranscodingServiceCallback";
		
		/**
		 * Sequential codes from FIRST_CALL_TRANSACTION; Proxy and onTransact share these
		 * constants, so the two sides stay in step only while the order is kept.
		 */
		private static final int TRANSACTION_onProgress = IBinder.FIRST_CALL_TRANSACTION;
		private static final int TRANSACTION_onFinished = IBinder.FIRST_CALL_TRANSACTION + 1;
		private static final int TRANSACTION_requestCommand = IBinder.FIRST_CALL_TRANSACTION + 2;
		private static final int TRANSACTION_isReady = IBinder.FIRST_CALL_TRANSACTION + 3;
		private static final int TRANSACTION_keepsAudio = IBinder.FIRST_CALL_TRANSACTION + 4;
		private static final int TRANSACTION_getTrimSettings = IBinder.FIRST_CALL_TRANSACTION + 5;
		
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * Returns null for a null binder, the object itself when the binder lives in this process,
		 * and otherwise a Proxy that marshals each call across processes.
		 */
		public static IVideoTranscodingServiceCallback asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
			if (iinterface != null && iinterface instanceof IVideoTranscodingServiceCallback) {
				return (IVideoTranscodingServiceCallback)iinterface;
			} else {
				return new Proxy(binder);
			}
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_onProgress:
				data.enforceInterface(DESCRIPTOR);
				// One-way call: no reply is written, matching the Proxy, which passes a null reply
				// and FLAG_ONEWAY.
				onProgress(data.readInt());
				return true;
			case TRANSACTION_onFinished:
				data.enforceInterface(DESCRIPTOR);
				// Booleans travel as ints, 1 for true and 0 for false; any nonzero value reads as
				// true.
				onFinished(data.readInt() != 0);
				return true;
			case TRANSACTION_requestCommand:
				data.enforceInterface(DESCRIPTOR);
				String inputPath = data.readString();
				String outputPath = data.readString();
				final MediaInfoParcelable info;
				// Same presence flag the Proxy writes: nonzero means a MediaInfoParcelable
				// follows, zero means null.
				if (data.readInt() != 0) {
					info = MediaInfoParcelable.CREATOR.createFromParcel(data);
				} else {
					info = null;
				}
				List<String> command = this.requestCommand(inputPath, outputPath, info);
				reply.writeNoException();
				// writeStringList also encodes a null list, which the Proxy's
				// createStringArrayList reads back as null.
				reply.writeStringList(command);
				return true;
			case TRANSACTION_isReady:
				data.enforceInterface(DESCRIPTOR);
				boolean ready = isReady();
				reply.writeNoException();
				reply.writeInt(ready ? 1 : 0);
				return true;
			case TRANSACTION_keepsAudio:
				data.enforceInterface(DESCRIPTOR);
				boolean keepsAudio = keepsAudio();
				reply.writeNoException();
				reply.writeInt(keepsAudio ? 1 : 0);
				return true;
			case TRANSACTION_getTrimSettings:
				data.enforceInterface(DESCRIPTOR);
				List<String> trimSettings = getTrimSettings();
				reply.writeNoException();
				reply.writeStringList(trimSettings);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
		
		/**
		 * Calling-side view of a remote callback: each method writes the descriptor token and
		 * arguments into a pooled Parcel, transacts with the held binder, and recycles the parcels
		 * in finally so they return to the pool even when transact throws.
		 */
		static class Proxy implements IVideoTranscodingServiceCallback {
			
			private IBinder remote;
			
			Proxy(IBinder remote) {
				this.remote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return this.remote;
			}
			
			@Override
			public final void onProgress(int progress) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(progress);
					// FLAG_ONEWAY with a null reply queues the call and returns without waiting,
					// so an exception inside the client's onProgress never reaches this side.
					this.remote.transact(TRANSACTION_onProgress, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}
			
			@Override
			public final void onFinished(boolean success) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(success ? 1 : 0);
					this.remote.transact(TRANSACTION_onFinished, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}
			
			@Override
			public final List<String> requestCommand(String inputPath, String outputPath, MediaInfoParcelable info) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(inputPath);
					data.writeString(outputPath);
					// Writes 1 then the parcelable, or 0 for null, mirroring the read in
					// onTransact.
					if (info != null) {
						data.writeInt(1);
						info.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// Flags 0 makes this a blocking call; the calling thread waits here until the
					// client returns its command list.
					remote.transact(TRANSACTION_requestCommand, data, reply, 0);
					// Rethrows any exception the remote side wrote ahead of the result.
					reply.readException();
					return reply.createStringArrayList();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public final boolean isReady() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_isReady, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final boolean keepsAudio() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_keepsAudio, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final List<String> getTrimSettings() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_getTrimSettings, data, reply, 0);
					reply.readException();
					return reply.createStringArrayList();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
