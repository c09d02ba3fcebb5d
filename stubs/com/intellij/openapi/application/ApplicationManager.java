// Stand-in for the host editor's API: the application and its pooled threads.
package com.intellij.openapi.application;

import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.concurrent.Future;

public final class ApplicationManager {
  private static final Application ourApplication = new Application();

  public static Application getApplication() {
    return ourApplication;
  }

  public static final class Application {
    public Future<?> executeOnPooledThread(Runnable action) {
      return AppExecutorUtil.getAppExecutorService().submit(action);
    }
  }
}
