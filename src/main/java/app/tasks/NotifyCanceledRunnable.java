/*
 * Executor-side step for CancelListenerTask: calls onCanceled while holding that task's lock, and
 * skips the call if the listener is null.
 */
package app.tasks;

final class NotifyCanceledRunnable implements Runnable {
  final CancelListenerTask listenerTask;

  NotifyCanceledRunnable(CancelListenerTask cancelListenerTask) {
    this.listenerTask = cancelListenerTask;
  }

  @Override
  public final void run() {
    synchronized (CancelListenerTask.getLock(this.listenerTask)) {
      if (CancelListenerTask.getListener(this.listenerTask) != null) {
        CancelListenerTask.getListener(this.listenerTask).onCanceled();
      }
    }
  }
}
