/*
 * Android Service that exposes the transcoding interface to bound clients and forwards each call
 * to a single TranscodingWorker. It stops itself when the worker's queue drains, or at unbind if
 * the worker is already idle.
 */
package com.linecorp.multimedia.transcoding;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public class VideoTranscodingService extends Service {
	
	private final Binder binder = new VideoTranscodingServiceBinder();
	/**
	 * The worker gets the service as its Context; its completion listener calls stopSelf once the
	 * worker thread finds the queue empty.
	 */
	private final TranscodingWorker worker = new TranscodingWorker(this, new TranscodingWorker.OnCompleteWorkingListener() {
		@Override
		public final void onWorkingComplete() {
			VideoTranscodingService.this.stopSelf();
		}
	});
	
	class VideoTranscodingServiceBinder extends IVideoTranscodingService.Stub {

		@Override
		public final void startTranscoding(String inputPath, String outputPath, IVideoTranscodingServiceCallback callback, SurfaceContainer surfaceContainer) throws RemoteException {
			// Binder calls arrive on binder threads; the worker's synchronized methods serialize
			// them with its worker thread.
			VideoTranscodingService.this.worker.enqueue(inputPath, outputPath, callback, surfaceContainer);
		}

		@Override
		public final void cancelTranscoding(String inputPath, String outputPath) throws RemoteException {
			VideoTranscodingService.this.worker.cancel(inputPath, outputPath);
		}
		
		@Override
		public final void cancelAll() throws RemoteException {
			VideoTranscodingService.this.worker.cancelAll();
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Stops at unbind only if nothing is queued or running; otherwise the worker's completion
		// listener stops the service later.
		if(this.worker.isIdle()) {
			this.stopSelf();
		}
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
