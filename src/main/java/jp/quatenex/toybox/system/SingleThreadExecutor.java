package jp.quatenex.toybox.system;

import java.util.LinkedList;

import jp.quatenex.toybox.LogFactory;

/**
 * One lazily started worker runs tasks in submission order; the task list is guarded by the class
 * monitor.
 */
public final class SingleThreadExecutor extends Thread {

	private static SingleThreadExecutor instance;

	// 태스크 리스트.
	private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();

	private SingleThreadExecutor() {
		super("SingleThreadExecutor");
	}

	// 처리를 할당한다.
	public static void execute(final Runnable task) {
		// 단일 인스턴스를 만든다.
		synchronized (SingleThreadExecutor.class) {
			if (instance == null) {
				instance = new SingleThreadExecutor();
				instance.start();
			}

			// 단일 인스턴스에 태스크를 한개 추가한다.
			instance.tasks.add(task);

			// SingleThreadExecutor tasks queue에 추가된 태스크를 실행하기 위해
			// 대기 중인 스레드를 깨운다.
			SingleThreadExecutor.class.notifyAll();
		}
	}

	@Override
	public final void run() {
		// 무한 루프.
		RUN: while (true) {
			// The idle counter restarts after every task: up to six 5-second waits, about 30
			// seconds, before the thread ends.
			int c = 0;
			// 하나의 태스크를 얻는다.
			Runnable task;
			while (true) {
				synchronized (SingleThreadExecutor.class) {
					task = tasks.poll();

					// Instance is cleared inside the same lock as poll, so a task added afterwards
					// starts a new thread and is not lost.
					if (task == null) {
						if (c < 6) {
							// task를 가져오는데 실패했다면 5초간 잠들고 다시 task를 시도.
							c += 1;
							try {
								SingleThreadExecutor.class.wait(5000);
							} catch (final InterruptedException e) {
								// ignore.
							}
							
						} else {
							// 30초이상 새로운 태스크를 받지 못했다면 종료.
							instance = null;
							// This single thread is going to die,bye .
							break RUN; // while break.
						}
					} else {
						// 실행.
						break;
					}
				}
			}

			// A failing task is logged and the loop goes on to the next one.
			try {
				task.run();
			} catch (final Throwable e) {
				LogFactory.getLogger()
					.debugWithStack("[SingleThreadExecuter] run()", e);
			}
		}
	}
}
