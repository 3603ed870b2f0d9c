/*
 * Forwards a finished task to a cancellation listener only when the task was canceled and the
 * listener is still set, posting NotifyCanceledRunnable to the executor to make the call.
 */
package app.tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class CancelListenerTask implements TaskDispatcher {
  private final Executor executor;
  /**
   * Read and checked under lock here and in NotifyCanceledRunnable, which reaches it through
   * getListener and getLock.
   */
  @Nullable
  @GuardedBy("lock")
  private OnCanceledListener listener;
  private final Object lock = new Object();

  public CancelListenerTask(Executor executor, OnCanceledListener onCanceledListener) {
    this.executor = executor;
    this.listener = onCanceledListener;
  }

  @Override
  public final void schedule(Task task) {
    if (!task.isCanceled()) {
      return;
    }
    synchronized (this.lock) {
      if (this.listener == null) {
        return;
      }
    }
    this.executor.execute(new NotifyCanceledRunnable(this));
  }

  static OnCanceledListener getListener(CancelListenerTask cancelListenerTask) {
    return cancelListenerTask.listener;
  }

  static Object getLock(CancelListenerTask cancelListenerTask) {
    return cancelListenerTask.lock;
  }
}
