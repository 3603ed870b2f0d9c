/*
 * Runs a continuation that itself returns a task, then chains the ContinuationTask onto that task
 * so its success, failure or cancellation settles the same completion source.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class ContinuationRunnable implements Runnable {
  final ContinuationTask continuationTask;
  final Task task;

  ContinuationRunnable(ContinuationTask continuationTask, Task task) {
    this.continuationTask = continuationTask;
    this.task = task;
  }

  @Override
  public final void run() {
    Task nextTask;
    try {
      nextTask = (Task) ContinuationTask.getContinuation(this.continuationTask).then(this.task);
    } catch (ExecutionException e) {
      // Exceptions thrown by the continuation fail the source directly; an ExecutionException is
      // unwrapped only when its cause is an Exception.
      if (e.getCause() instanceof Exception) {
        ContinuationTask.getSource(this.continuationTask).setException((Exception) e.getCause());
      } else {
        ContinuationTask.getSource(this.continuationTask).setException(e);
      }
      return;
    } catch (Exception e) {
      ContinuationTask.getSource(this.continuationTask).setException(e);
      return;
    }
    // A null task cannot be listened to, so it is reported as a failure through onFailure, which
    // sets the exception on the source.
    if (nextTask == null) {
      this.continuationTask.onFailure(new NullPointerException("Continuation returned null"));
      return;
    }
    // Registering all three listeners means that whichever way nextTask ends, one callback on this
    // ContinuationTask completes the source.
    Executor executor = ListenerExecutors.DEFAULT;
    nextTask.addOnSuccessListener(executor, this.continuationTask);
    nextTask.addOnFailureListener(executor, this.continuationTask);
    nextTask.addOnCanceledListener(executor, this.continuationTask);
  }
}
