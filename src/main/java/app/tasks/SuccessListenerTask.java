/*
 * Only tasks reporting isSuccessful pass the first check in schedule; the null listener check
 * there is a quick exit, and NotifySuccessRunnable repeats it under the same lock on the executor
 * thread before delivering the result.
 */
package app.tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * Reports only successes, posting the result to the executor.
 */
final class SuccessListenerTask implements TaskDispatcher {
  private final Executor executor;
  @Nullable
  @GuardedBy("lock")
  private OnSuccessListener listener;
  /**
   * Monitor shared with NotifySuccessRunnable through getLock, so its listener check and call
   * happen under one lock.
   */
  private final Object lock = new Object();

  public SuccessListenerTask(Executor executor, OnSuccessListener onSuccessListener) {
    this.executor = executor;
    this.listener = onSuccessListener;
  }

  @Override
  public final void schedule(Task task) {
    if (!task.isSuccessful()) {
      return;
    }
    synchronized (this.lock) {
      if (this.listener == null) {
        return;
      }
    }
    this.executor.execute(new NotifySuccessRunnable(this, task));
  }

  static OnSuccessListener getListener(SuccessListenerTask successListenerTask) {
    return successListenerTask.listener;
  }

  static Object getLock(SuccessListenerTask successListenerTask) {
    return successListenerTask.lock;
  }
}
