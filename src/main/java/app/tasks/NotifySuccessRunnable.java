/*
 * Executor-side step for SuccessListenerTask: while holding its lock, delivers task.getResult() to
 * the success listener, or skips the call when the listener is null.
 */
package app.tasks;

final class NotifySuccessRunnable implements Runnable {
  final SuccessListenerTask listenerTask;
  final Task task;

  NotifySuccessRunnable(SuccessListenerTask successListenerTask, Task task) {
    this.listenerTask = successListenerTask;
    this.task = task;
  }

  @Override
  public final void run() {
    synchronized (SuccessListenerTask.getLock(this.listenerTask)) {
      if (SuccessListenerTask.getListener(this.listenerTask) != null) {
        SuccessListenerTask.getListener(this.listenerTask).onSuccess(this.task.getResult());
      }
    }
  }
}
