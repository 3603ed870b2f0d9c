package app.tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * Reports only successes, posting the result to the executor.
 */
final class ResultListener implements TaskDispatcher {
  private final Executor executor;
  @Nullable
  @GuardedBy("lock")
  private OnSuccessListener listener;
  private final Object lock = new Object();

  public ResultListener(Executor executor, OnSuccessListener onSuccessListener) {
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
    this.executor.execute(new NotifyCompleteRunnable(this, task));
  }

  static OnSuccessListener getListener(ResultListener resultListener) {
    return resultListener.listener;
  }

  static Object getLock(ResultListener resultListener) {
    return resultListener.lock;
  }
}
