// Stand-in for the host editor's API: runs queued updates once the merging span has passed; an update
// queued again with the same identity within the span replaces the earlier one.
package com.intellij.util.ui.update;

import com.intellij.concurrency.JobScheduler;
import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;

public class MergingUpdateQueue {
  private final int myMergingTimeSpan;
  private final Map<Object, Update> myPending = new LinkedHashMap<>();

  public MergingUpdateQueue(String name, int mergingTimeSpan, boolean isActive, JComponent modalityStateComponent,
                            Disposable parent, JComponent activationComponent, boolean executeInDispatchThread) {
    myMergingTimeSpan = mergingTimeSpan;
  }

  public synchronized void queue(Update update) {
    if (myPending.isEmpty()) {
      JobScheduler.getScheduler().schedule(this::flush, myMergingTimeSpan, TimeUnit.MILLISECONDS);
    }
    myPending.put(update.getIdentity(), update);
  }

  private void flush() {
    List<Update> updates;
    synchronized (this) {
      updates = new ArrayList<>(myPending.values());
      myPending.clear();
    }
    updates.forEach(Update::run);
  }
}
