// Stand-in for the host editor's API: a project: a directory with its services and message bus.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.util.messages.MessageBus;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class Project implements Disposable {
  private final File myBaseDir;
  private final MessageBus myMessageBus = new MessageBus();
  private final Map<Class<?>, Object> myServices = new HashMap<>();
  private volatile boolean myDisposed;

  Project(File baseDir) {
    myBaseDir = baseDir;
  }

  public String getName() {
    return myBaseDir.getName();
  }

  public boolean isDefault() {
    // Fixed false; the platform's default project answers true.
    return false;
  }

  public boolean isDisposed() {
    return myDisposed;
  }

  @Override
  public void dispose() {
    // Only sets the flag; services are not disposed with the project.
    myDisposed = true;
  }

  public MessageBus getMessageBus() {
    return myMessageBus;
  }

  /**
   * Makes each service once, through its (Project) constructor.
   */
  public synchronized <T> T getService(Class<T> serviceClass) {
    Object service = myServices.get(serviceClass);
    if (service == null) {
      try {
        Constructor<T> constructor = serviceClass.getDeclaredConstructor(Project.class);
        constructor.setAccessible(true);
        service = constructor.newInstance(this);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create service " + serviceClass, e);
      }
      myServices.put(serviceClass, service);
    }
    return serviceClass.cast(service);
  }

  @Override
  public String toString() {
    return "Project " + getName() + (myDisposed ? " (disposed)" : "");
  }
}
