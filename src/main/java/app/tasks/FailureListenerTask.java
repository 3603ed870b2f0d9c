/*
 * Forwards a finished task to a failure listener only when it neither succeeded nor was canceled,
 * posting NotifyFailureRunnable, which rechecks the listener under the shared lock and passes on
 * the task's exception.
 */
package app.tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class FailureListenerTask implements TaskDispatcher {
  private final Executor executor;
  @Nullable
  @GuardedBy("lock")
  private OnFailureListener listener;
  private final Object lock = new Object();

  public FailureListenerTask(Executor executor, OnFailureListener onFailureListener) {
    this.executor = executor;
    this.listener = onFailureListener;
  }

  @Override
  public final void schedule(Task task) {
    // Cancellation is checked separately because a canceled task is also not successful, yet must
    // not reach the failure listener.
    if (task.isSuccessful() || task.isCanceled()) {
      return;
    }
    synchronized (this.lock) {
      if (this.listener == null) {
        return;
      }
    }
    this.executor.execute(new NotifyFailureRunnable(this, task));
  }

  static OnFailureListener getListener(FailureListenerTask failureListenerTask) {
    return failureListenerTask.listener;
  }

  static Object getLock(FailureListenerTask failureListenerTask) {
    return failureListenerTask.lock;
  }
}
