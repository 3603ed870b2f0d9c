package app.tasks;

/**
 * Passes task.getResult() to onSuccess while the lock is held; nothing is called when the listener
 * is null.
 */
final class NotifyCompleteRunnable implements Runnable {
  final ResultListener listenerTask;
  final Task task;

  NotifyCompleteRunnable(ResultListener resultListener, Task task) {
    this.listenerTask = resultListener;
    this.task = task;
  }

  @Override
  public final void run() {
    synchronized (ResultListener.getLock(this.listenerTask)) {
      if (ResultListener.getListener(this.listenerTask) != null) {
        ResultListener.getListener(this.listenerTask).onSuccess(this.task.getResult());
      }
    }
  }
}
