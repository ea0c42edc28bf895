package com.qualeto.android.util;

import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed-size pool whose queue runs the task that compares lowest first. Tasks given to submit
 * are wrapped in futures that compare like the tasks they hold.
 */
public class PriorityThreadPoolExecutor<T extends RunnableWithPriority<T>> extends ThreadPoolExecutor {
	private final AtomicInteger index = new AtomicInteger();

	public PriorityThreadPoolExecutor(int poolSize) {
		super(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());
	}

	/**
	 * A counter that callers use to number their tasks.
	 */
	public AtomicInteger getIndex() {
		return index;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <V> RunnableFuture<V> newTaskFor(Runnable runnable, V value) {
		return new PriorityFutureTask<V>((T) runnable, value);
	}

	private class PriorityFutureTask<V> extends FutureTask<V> implements Comparable<PriorityFutureTask<?>> {
		private final T task;

		PriorityFutureTask(T task, V value) {
			super(task, value);
			this.task = task;
		}

		@Override
		public int compareTo(PriorityFutureTask<?> another) {
			return task.compareTo(another.task);
		}
	}
}
