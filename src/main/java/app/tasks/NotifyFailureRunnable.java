/*
 * Executor-side step for FailureListenerTask: under its lock, hands the task's exception to the
 * failure listener unless the listener is null.
 */
package app.tasks;

final class NotifyFailureRunnable implements Runnable {
  final FailureListenerTask listenerTask;
  final Task task;

  NotifyFailureRunnable(FailureListenerTask failureListenerTask, Task task) {
    this.listenerTask = failureListenerTask;
    this.task = task;
  }

  @Override
  public final void run() {
    synchronized (FailureListenerTask.getLock(this.listenerTask)) {
      if (FailureListenerTask.getListener(this.listenerTask) != null) {
        OnFailureListener onFailureListener = FailureListenerTask.getListener(this.listenerTask);
        Exception exception = this.task.getException();
        // A failed task must carry an exception; a null one throws NullPointerException here
        // instead of reaching the listener.
        java.util.Objects.requireNonNull(exception);
        onFailureListener.onFailure(exception);
      }
    }
  }
}
