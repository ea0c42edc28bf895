package com.qualeto.android.util;

/**
 * A task for PriorityThreadPoolExecutor; compareTo orders the queue, lowest first.
 */
public abstract class RunnableWithPriority<T> implements Runnable, Comparable<T> {
}
