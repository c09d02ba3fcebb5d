// Stand-in for the host editor's API: the shared scheduler, on a daemon thread.
package com.intellij.concurrency;

import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class JobScheduler {
  private static final ScheduledExecutorService ourScheduler =
    Executors.newSingleThreadScheduledExecutor(AppExecutorUtil.daemonThreads("JobScheduler"));

  public static ScheduledExecutorService getScheduler() {
    return ourScheduler;
  }
}
