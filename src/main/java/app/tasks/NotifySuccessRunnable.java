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
    // The whole task goes to onComplete while the lock is held; nothing is called when the
    // listener is null.
    synchronized (SuccessListenerTask.getLock(this.listenerTask)) {
      if (SuccessListenerTask.getListener(this.listenerTask) != null) {
        SuccessListenerTask.getListener(this.listenerTask).onComplete(this.task);
      }
    }
  }
}
