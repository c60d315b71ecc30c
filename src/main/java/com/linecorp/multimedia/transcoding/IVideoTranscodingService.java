/*
 * Defines the Binder interface a client uses to queue a transcoding job, cancel one job or cancel
 * all jobs in another process, plus a Stub that decodes incoming transactions and passes them to
 * the abstract methods a subclass implements. The Stub registers itself as the local interface
 * under its descriptor, so callers in the same process can get it back through
 * queryLocalInterface. Each call's arguments must arrive in the order the Stub reads them.
 */
package com.linecorp.multimedia.transcoding;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVideoTranscodingService extends IInterface {
	
	public abstract void startTranscoding(String inputPath, String outputPath, IVideoTranscodingServiceCallback callback, SurfaceContainer surfaceContainer) throws RemoteException;
	
	public abstract void cancelTranscoding(String inputPath, String outputPath) throws RemoteException;
	
	public abstract void cancelAll() throws RemoteException;
	
	public abstract static class Stub extends Binder implements IVideoTranscodingService {
		
		private static final String DESCRIPTOR = "com.linecorp.multimedia.transcoding.IVideoTranscodingService";
		
		/**
		 * Transaction codes count up from FIRST_CALL_TRANSACTION; the sending side must use the
		 * same numbering, so reordering these constants breaks the protocol.
		 */
		private static final int TRANSACTION_startTranscoding = IBinder.FIRST_CALL_TRANSACTION;
		private static final int TRANSACTION_cancelTranscoding = IBinder.FIRST_CALL_TRANSACTION + 1;
		private static final int TRANSACTION_cancelAll = IBinder.FIRST_CALL_TRANSACTION + 2;
		
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Answers the framework's interface query with the descriptor; no enforceInterface is
			// needed because no arguments are read.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_startTranscoding:
				data.enforceInterface(DESCRIPTOR);
				String inputPath = data.readString();
				String outputPath = data.readString();
				IVideoTranscodingServiceCallback callback = 
					IVideoTranscodingServiceCallback.Stub.asInterface(data.readStrongBinder());
				final SurfaceContainer container;
				// An int flag comes before the optional container: nonzero means a
				// SurfaceContainer follows in the parcel, zero means null.
				if (data.readInt() != 0) {
					container = SurfaceContainer.CREATOR.createFromParcel(data);
				} else {
					container = null;
				}
				startTranscoding(inputPath, outputPath, callback, container);
				// Written only after startTranscoding returns, so the caller's readException sees
				// success; an exception thrown earlier skips this line.
				reply.writeNoException();
				return true;
			case TRANSACTION_cancelTranscoding:
				data.enforceInterface(DESCRIPTOR);
				String cancelInputPath = data.readString();
				String cancelOutputPath = data.readString();
				cancelTranscoding(cancelInputPath, cancelOutputPath);
				reply.writeNoException();
				return true;
			case TRANSACTION_cancelAll:
				data.enforceInterface(DESCRIPTOR);
				cancelAll();
				reply.writeNoException();
				return true;
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}
}
