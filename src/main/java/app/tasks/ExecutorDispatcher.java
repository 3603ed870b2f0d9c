/*
 * Schedules a continuation on a chosen executor once a task finishes; CallableRunnable does the
 * work and reads the continuation and completion source back through the static accessors.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class ExecutorDispatcher implements TaskDispatcher {
  private final Executor executor;
  private final Continuation continuation;
  private final TaskCompletionSource source;

  public ExecutorDispatcher(Executor executor, Continuation continuation, TaskCompletionSource taskCompletionSource) {
    this.executor = executor;
    this.continuation = continuation;
    this.source = taskCompletionSource;
  }

  @Override
  public final void schedule(Task task) {
    this.executor.execute(new CallableRunnable(this, task));
  }

  static Continuation getContinuation(ExecutorDispatcher executorDispatcher) {
    return executorDispatcher.continuation;
  }

  static TaskCompletionSource getSource(ExecutorDispatcher executorDispatcher) {
    return executorDispatcher.source;
  }
}
