/*
 * Runs transcoding jobs one at a time on a background thread, using either the MediaCodec
 * Transcoder or FFmpeg. enqueue adds a job to a queue and starts a worker thread if none is
 * running; the thread takes jobs under this object's monitor, picks the Transcoder when the client
 * callback reports ready, and otherwise, or on a remote failure, runs FFmpeg. The Transcoder runs
 * asynchronously, so the thread blocks on lock until onComplete or failTask signals. When the
 * queue is empty the thread clears itself and notifies the listener.
 */
package com.linecorp.multimedia.transcoding;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Surface;

import com.linecorp.multimedia.transcoding.ffmpeg.FFmpegAccessor;
import com.linecorp.multimedia.transcoding.ffmpeg.FFmpegCommandListener;
import com.linecorp.multimedia.transcoding.ffmpeg.MediaInfo;
import com.linecorp.multimedia.transcoding.ffmpeg.MediaInfoParcelable;
import com.linecorp.multimedia.transcoding.ffmpeg.TranscodingProgressUpdatable;
import com.linecorp.recorder.Transcoder;
import com.linecorp.recorder.TrimRange;
import com.linecorp.recorder.policy.VideoTranscodingQuality;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class TranscodingWorker {
	
	public static interface OnCompleteWorkingListener {
		void onWorkingComplete();
	}
	
	private final Context context;
	private final OnCompleteWorkingListener listener;
	
	/**
	 * Reassigned by each startTranscodeTask call and read by cancelCurrent to stop the running
	 * MediaCodec job.
	 */
	Transcoder transcoder;
	
	public TranscodingWorker(Context context, OnCompleteWorkingListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	private WorkerThread workerThread;
	
	/**
	 * Jobs not yet started, in arrival order; guarded by this object's monitor, which WorkerThread
	 * also takes.
	 */
	private Queue<TranscodingInfo> pendingTasks = new LinkedList<TranscodingInfo>();
	/**
	 * Job the worker thread is running, or null; set and cleared by WorkerThread and cleared early
	 * by cancel and cancelAll.
	 */
	private TranscodingInfo currentTask;
	
	/**
	 * True only when nothing is queued and no job is running; onUnbind uses this to decide whether
	 * to stop the service.
	 */
	public final synchronized boolean isIdle() {
		return pendingTasks.size() <= 0 && currentTask == null;
	}
	
	public final synchronized void enqueue(String inputPath, String outputPath, IVideoTranscodingServiceCallback callback, SurfaceContainer surfaceContainer) {
		final TranscodingInfo info;
		// A Surface is attached only when the container and its surface are both non-null.
		if(surfaceContainer != null && surfaceContainer.surface != null) {
			info = new TranscodingInfo(inputPath, outputPath, callback, surfaceContainer.surface);
		} else {
			info = new TranscodingInfo(inputPath, outputPath, callback);
		}
		this.pendingTasks.add(info);
		// WorkerThread sets workerThread to null under this same monitor when the queue drains, so
		// a job enqueued afterwards starts a fresh thread instead of waiting in a queue nobody
		// polls.
		if(workerThread == null) {
			workerThread = new WorkerThread();
			workerThread.setName("VideoTranscoder");
			workerThread.start();
		}
	}
	
	public final synchronized void cancel(String inputPath, String outputPath) {
		// A matching running job is stopped; otherwise only the first queued job with the same
		// paths is removed and told it failed.
		if (this.currentTask != null && this.currentTask.matches(inputPath, outputPath)) {
			this.cancelCurrent();
			this.currentTask = null;
		} else {
			Iterator<TranscodingInfo> iterator = this.pendingTasks.iterator();
			while(iterator.hasNext()) {
				TranscodingInfo info = iterator.next();
				if(info.matches(inputPath, outputPath)) {
					if(info.callback != null) {
						try {
							info.callback.onFinished(false);
						} catch (RemoteException e) {}
					}
					iterator.remove();
					break;
				}
			}
		}
	}
	
	// Stops the MediaCodec transcoder if it runs the current task, otherwise the FFmpeg process.
	private void cancelCurrent() {
		try {
			// Uses the same isReady check WorkerThread used to choose the path; if that remote
			// call fails, control falls through to the FFmpeg cancel.
			if ((this.currentTask.callback != null) && (this.currentTask.callback.isReady())) {
				if(this.transcoder != null) {
					this.transcoder.stop();
				}
				return;
			}
		} catch (RemoteException e) {}
		FFmpegAccessor.cancelTranscoding(this.context);
	}
	
	public final synchronized void cancelAll() {
		
		// Queued jobs are told they failed before the queue is cleared; the running job is then
		// stopped.
		for(TranscodingInfo info: this.pendingTasks) {
			if(info.callback != null) {
				try {
					info.callback.onFinished(false);
				} catch (RemoteException e) {}
			}
		}
		this.pendingTasks.clear();
		
		if(this.currentTask != null) {
			this.cancelCurrent();
			this.currentTask = null;
		}
	}
	
	static class InternalProgressUpdatable implements TranscodingProgressUpdatable {
		
		final String inputPath;
		final String outputPath;
		final IVideoTranscodingServiceCallback callback;
		
		public InternalProgressUpdatable(String inputPath, String outputPath, IVideoTranscodingServiceCallback callback) {
			this.inputPath = inputPath;
			this.outputPath = outputPath;
			this.callback = callback;
		}
	}
	
	static class MediaCodecInfo {

		/**
		 * Defaults kept when parse leaves a field unset: default policy, no trim range (-1), audio
		 * kept.
		 */
		com.linecorp.recorder.TranscodingInfo.TransocodingPolicy policy = VideoTranscodingQuality.DEFAULT.policy;
		long startTimeUs = -1;
		long endTimeUs = -1;
		boolean audioDisabled = false;

		private MediaCodecInfo() {
		}

		// Expects [policy name, start time (us), end time (us), audio disabled].
		public static MediaCodecInfo parse(List<String> argument) {
			// Fewer than four entries give null; startTranscodeTask then reports failure without
			// transcoding.
			if (argument == null || argument.size() < 4) {
				return null;
			}
			final MediaCodecInfo instance = new MediaCodecInfo();
			String strPolicy = argument.get(0);
			// An empty policy name keeps the default policy.
			if (!TextUtils.isEmpty(strPolicy)) {
				instance.policy = VideoTranscodingQuality.fromName(strPolicy).policy;
			}
			try {
				instance.startTimeUs = Long.parseLong(argument.get(1));
				instance.endTimeUs = Long.parseLong(argument.get(2));
			} catch (NumberFormatException e) {
				instance.startTimeUs = -1;
				instance.endTimeUs = -1;
			}
			// Only "true", in any case, disables audio; any other value, including null, keeps it.
			instance.audioDisabled = Boolean.parseBoolean(argument.get(3));
			return instance;
		}

		@Override
		public String toString() {
			return policy + " : " + startTimeUs + " : " + endTimeUs + " : " + audioDisabled;
		}
	}
	
	static class TranscodingInfo {
		
		final String inputPath;
		final String outputPath;
		final IVideoTranscodingServiceCallback callback;
		final Surface surface;
		
		public TranscodingInfo(String inputPath, String outputPath, IVideoTranscodingServiceCallback callback) {
			this(inputPath, outputPath, callback, null);
		}
		
		public TranscodingInfo(String inputPath, String outputPath, IVideoTranscodingServiceCallback callback, Surface surface) {
			this.inputPath = inputPath;
			this.outputPath = outputPath;
			this.callback = callback;
			this.surface = surface;
		}
		
		/**
		 * Both paths must be equal, with a null path matching only a null argument.
		 */
		public final boolean matches(String inputPath, String outputPath) {
			if(this.inputPath == null && inputPath != null) {
				return false;
			}
			if(this.outputPath == null && outputPath != null) {
				return false;
			}
			return TextUtils.equals(this.inputPath, inputPath) && TextUtils.equals(this.outputPath, outputPath);
		}
	}
	
	static class InternalCommandListener implements FFmpegCommandListener {
		
		final IVideoTranscodingServiceCallback callback;
		
		public InternalCommandListener(IVideoTranscodingServiceCallback callback) {
			this.callback = callback;
		}
		
		@Override
		public final List<String> buildCommand(String inputPath, String outputPath, MediaInfo info) {
			// Wraps the media info for transport and asks the client for the command; a remote
			// failure returns null.
			final MediaInfoParcelable infoParcelable = new MediaInfoParcelable(info);
			try {
				return this.callback.requestCommand(inputPath, outputPath, infoParcelable);
			} catch (RemoteException e) {}
			return null;
		}
	}
	
	class WorkerThread extends Thread {
		
		@Override
		public void run() {
			TranscodingInfo info;
			while (true) {
				// Polling and setting currentTask happen in one critical section with enqueue and
				// cancel, so those methods never see a job that is neither queued nor current.
				synchronized (TranscodingWorker.this) {
					info = pendingTasks.poll();
					if (info == null) {
						// Cleared under the monitor before returning, so an enqueue that runs
						// after this sees null and starts a new thread.
						workerThread = null;
						if(listener != null) {
							listener.onWorkingComplete();
						}
						return;
					}
					currentTask = info;
				}
				try {
					// Client readiness selects the MediaCodec path; a null callback or a client
					// that is not ready uses FFmpeg.
					if ((info.callback != null) && (info.callback.isReady())) {
						MediaCodecInfo mediaCodecInfo = MediaCodecInfo.parse(info.callback.getTrimSettings());
						startTranscodeTask(info, mediaCodecInfo);
						// Without settings no transcoder was started, so nothing would signal the lock.
						if (mediaCodecInfo != null) {
							awaitSignal();
						}
					} else {
						transcodeWithFfmpeg(TranscodingWorker.this, info);
					}
				} catch (RemoteException e) {
					// A RemoteException from isReady or getTrimSettings falls back to FFmpeg for
					// the same job.
					transcodeWithFfmpeg(TranscodingWorker.this, info);
				}
				synchronized (TranscodingWorker.this) {
					// Cleared after each job so isIdle and cancel see no running job.
					currentTask = null;
				}
			}
		}
	}

	// Signalled when the MediaCodec transcoder has finished the current task.
	Object lock = new Object();
	// Set under lock when the transcoder signals; consumed by awaitSignal.
	boolean signalled;
	/**
	 * Setting the flag before notify keeps a signal that comes before awaitSignal starts waiting
	 * from being lost.
	 */
	private void signal() {
		synchronized (this.lock) {
			this.signalled = true;
			this.lock.notify();
		}
	}

	// Tells the client that the current task failed and releases the worker thread.
	private void failTask(TranscodingInfo info) {
		if (info.callback != null) {
			try {
				info.callback.onFinished(false);
			} catch (RemoteException e) {
			}
		}
		signal();
	}

	private void awaitSignal() {
		synchronized (this.lock) {
			try {
				// Blocks the worker thread until the transcoder's onComplete or onError notifies. An
				// interrupt just ends the wait.
				while (!this.signalled) {
					this.lock.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.signalled = false;
		}
	}

	static boolean hasTrimRange(MediaCodecInfo mediaCodecInfo) {
		// Needs a start of at least 0 and a positive end; start 0 with end 5000000 passes, while
		// the -1 defaults fail.
		return mediaCodecInfo.startTimeUs >= 0 && mediaCodecInfo.endTimeUs > 0;
	}
	private void startTranscodeTask(final TranscodingInfo info, final MediaCodecInfo mediaCodecInfo) {
		// Without settings the job fails at once; WorkerThread then skips awaitSignal because no
		// signal will come.
		if (mediaCodecInfo == null) {
			if (info.callback != null) {
				try {
					info.callback.onFinished(false);
				} catch (RemoteException e) {
				}
			}
			return;
		}
		// Stays false if the client call fails; the value goes to setForceTranscode.
		boolean keepsAudio = false;
		try {
			keepsAudio = info.callback.keepsAudio();
		} catch (RemoteException e) {
		}
		Transcoder.Builder builder = new Transcoder.Builder(info.inputPath, info.outputPath)
				.setForceTranscode(keepsAudio);
		((com.linecorp.recorder.TranscodingInfo.BasicTrackSelector) builder.info.trackSelector).acceptAudio = !mediaCodecInfo.audioDisabled;
		builder.info.policy = mediaCodecInfo.policy;
		if (hasTrimRange(mediaCodecInfo)) {
			long startTimeUs = mediaCodecInfo.startTimeUs;
			long endTimeUs = mediaCodecInfo.endTimeUs;
			TrimRange.Mode mode = TrimRange.Mode.PREVIOUS_SYNC;
			if (mode == TrimRange.Mode.EXACT) {
				throw new RuntimeException("TrimRange.Mode.EXACT is not supported yet.");
			}
			// With hasTrimRange already true, only an end at or before the start reaches failTask
			// here, for example start 5000000 with end 3000000.
			if (startTimeUs < 0 || endTimeUs < 0 || endTimeUs <= startTimeUs) {
				failTask(info);
				return;
			}
			builder.info.trimRange = new TrimRange(startTimeUs, endTimeUs, mode);
		}
		// Replacing the field lets cancelCurrent stop this transcoder, including a retry started
		// from onError.
		transcoder = new Transcoder(builder.info);
		transcoder.start(info.surface, new Transcoder.TranscodeListener() {
			@Override
			public void onProgress(long current, long max) {
				// Percentage truncated to an int: current 250 of max 1000 gives 25.
				int progress = (int) (((double) current / (double) max) * 100);
				if (info.callback != null) {
					try {
						info.callback.onProgress(progress);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onComplete() {
				if (info.callback != null) {
					try {
						info.callback.onFinished(true);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				// Wakes the worker thread blocked in awaitSignal so it can take the next job.
				signal();
			}

			@Override
			public void onError() {
				// Retry a trimmed task once with trimming only.
				if (hasTrimRange(mediaCodecInfo) &&
						mediaCodecInfo.policy != VideoTranscodingQuality.ONLY_TRIM.policy) {
					// Setting the policy before restarting makes the retry's own onError skip
					// this branch, so the retry happens at most once.
					mediaCodecInfo.policy = VideoTranscodingQuality.ONLY_TRIM.policy;
					startTranscodeTask(info, mediaCodecInfo);
					return;
				}
				failTask(info);
			}
		});
	}

	static void transcodeWithFfmpeg(TranscodingWorker worker, TranscodingInfo info) {

		try {
			// Stays -1 unless transcode returns, so only a returned 0 counts as success.
			int exitCode = -1;
			InternalProgressUpdatable progress = null;
			InternalCommandListener listener = null;
			// Without a callback, FFmpeg runs with a null listener and null progress, and no one
			// is told the result.
			if (info.callback != null) {
				progress = new InternalProgressUpdatable(info.inputPath, info.outputPath, info.callback);
				listener = new InternalCommandListener(info.callback);
			}
			exitCode = FFmpegAccessor.transcode(worker.context, info.inputPath, info.outputPath, listener, progress);
			if(info.callback != null) {
				info.callback.onFinished(exitCode == 0);
			}
		} catch (Throwable t) {
			try {
				if(info.callback != null) {
					info.callback.onFinished(false);
				}
			} catch (RemoteException e) {}
		}
	}
}
