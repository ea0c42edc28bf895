/*
 * Registers every subclass instance with the ExecutorManager under its runtime simple class name,
 * and requires each subclass to expose its executor.
 */
package com.qualeto.android.model.service;

import java.util.concurrent.ExecutorService;

public abstract class ThreadPoolService {
  public ThreadPoolService(ExecutorManager executorManager) {
    executorManager.addService(getClass().getSimpleName(), this);
  }
  abstract public ExecutorService getExecutor();
}
