// Stand-in for the host editor's API: pools of daemon threads.
package com.intellij.util.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AppExecutorUtil {
  private static final ExecutorService ourAppExecutor = Executors.newCachedThreadPool(daemonThreads("ApplicationImpl pooled thread"));

  public static ExecutorService getAppExecutorService() {
    return ourAppExecutor;
  }

  public static ExecutorService createBoundedApplicationPoolExecutor(String name, int maxThreads) {
    // Its own fixed pool of maxThreads threads that stay alive; the platform's runs on the shared
    // application pool.
    return new ThreadPoolExecutor(maxThreads, maxThreads, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), daemonThreads(name));
  }

  public static ThreadFactory daemonThreads(String name) {
    return runnable -> {
      Thread thread = new Thread(runnable, name);
      thread.setDaemon(true);
      return thread;
    };
  }
}
