/*
 * Runs a StateManager on a handler thread, so state requests are applied one at a time in the
 * order they were sent. createOnBackgroundThread starts a thread that prepares a looper, builds
 * the handler there and signals a ConditionVariable; the caller blocks until that handler exists.
 * requestState posts a request that handleMessage either applies at once or leaves pending. quit
 * marks the handler released and posts a message that stops the looper after all earlier requests
 * have run.
 */
package com.linecorp.multimedia.util;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class StateHandler extends Handler {

	protected final StateManager stateManager;
	protected boolean released;

	private static final int MSG_REQUEST_STATE = -100;
	private static final int MSG_RELEASE = -101;

	static class StateHandlerContainer {
		StateHandler handler;
		final int initialState;
		final ConditionVariable ready;

		public StateHandlerContainer(ConditionVariable conditionVariable) {
			initialState = 0;
			ready = conditionVariable;
		}
	}

	static class StateHandlingThread extends Thread {
		private StateHandlerContainer container;

		public StateHandlingThread(StateHandlerContainer container) {
			super("StateHandlingThread");
			this.container = container;
		}

		@Override
		public void run() {
			Looper.prepare();

			container.handler = new StateHandler(container.initialState);
			// Opened only after the handler is assigned, so the blocked creator always reads a
			// non-null handler. The container is then dropped so the thread keeps no reference to
			// it.
			container.ready.open();
			container = null;

			Looper.loop();
		}
	}

	public static StateHandler createOnBackgroundThread() {
		final ConditionVariable ready = new ConditionVariable();
		StateHandlerContainer container = new StateHandlerContainer(ready);

		Thread thread = new StateHandlingThread(container);
		thread.start();

		// initialize sync. locking operation !!
		ready.block();

		return container.handler;
	}

	public StateHandler(int initialState) {
		// Uses the calling thread's looper. Inside run this comes right after Looper.prepare, so
		// the looper exists.
		super(Looper.myLooper());

		stateManager = new StateManager(initialState);
	}

	public final StateManager getStateManager() {
		return stateManager;
	}

	/**
	 * Returns false after quit. Otherwise the state is applied later, on the handler's thread.
	 */
	public final boolean requestState(int newState) {
		if (released) {
			return false;
		}

		return sendMessage(obtainMessage(MSG_REQUEST_STATE, newState));
	}

	public final int getState() {
		// Reads the state directly, without posting a message, so it reflects only requests the
		// handler thread has already processed.
		return stateManager.currentState;
	}

	public final void quit() {
		if (!released) {
			released = true;

			sendEmptyMessage(MSG_RELEASE);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		quit();

		super.finalize();
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_REQUEST_STATE:
				synchronized (stateManager) {
					int newState = (Integer) msg.obj;
					// keep the request pending until the current state allows it
					if (!stateManager.canEnter(newState)) {
						stateManager.pendingStates.add(newState);
					} else {
						stateManager.changeState(newState);
					}
				}
				break;
			case MSG_RELEASE:
				// The main looper is never quit; a handler on the main thread only stops accepting
				// requests.
				if (Looper.myLooper() != Looper.getMainLooper()) {
					Looper.myLooper().quit();
				}
				break;
		}
	}
}
