/*
 * Hands a completed task to a completion listener: schedule checks under the lock that a listener
 * is held, then gives the executor a NotifyCompleteRunnable for the task, whose code can reach the
 * listener and lock through the static accessors.
 */
package app.tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class CompleteListenerTask implements TaskDispatcher {
  private final Executor executor;
  @Nullable
  @GuardedBy("lock")
  private OnCompleteListener listener;
  private final Object lock = new Object();

  public CompleteListenerTask(Executor executor, OnCompleteListener onCompleteListener) {
    this.executor = executor;
    this.listener = onCompleteListener;
  }

  @Override
  public final void schedule(Task task) {
    synchronized (this.lock) {
      if (this.listener == null) {
        return;
      }
    }
    // Called after the lock is released, so a direct executor such as ListenerExecutors.DEFAULT
    // runs the runnable without the lock held.
    this.executor.execute(new NotifyCompleteRunnable(this, task));
  }

  /**
   * Reads the field without locking; GuardedBy expects the caller to hold the object getLock
   * returns.
   */
  static OnCompleteListener getListener(CompleteListenerTask completeListenerTask) {
    return completeListenerTask.listener;
  }

  static Object getLock(CompleteListenerTask completeListenerTask) {
    return completeListenerTask.lock;
  }
}
