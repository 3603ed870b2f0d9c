/*
 * Executor-side step for CompleteListenerTask: under that task's lock, passes the finished task to
 * its listener's onComplete, or does nothing when the listener is null.
 */
package app.tasks;

final class NotifyCompleteRunnable implements Runnable {
  final CompleteListenerTask listenerTask;
  final Task task;

  NotifyCompleteRunnable(CompleteListenerTask completeListenerTask, Task task) {
    this.listenerTask = completeListenerTask;
    this.task = task;
  }

  @Override
  public final void run() {
    synchronized (CompleteListenerTask.getLock(this.listenerTask)) {
      if (CompleteListenerTask.getListener(this.listenerTask) != null) {
        CompleteListenerTask.getListener(this.listenerTask).onComplete(this.task);
      }
    }
  }
}
