/*
 * Bridges two stages of a chain: schedule runs the continuation on the given executor through
 * ContinuationRunnable, and the task that continuation returns later calls onSuccess, onFailure or
 * onCanceled. Each of these copies that outcome onto the shared completion source.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class ContinuationTask<TResult, TContinuationResult> implements CompositeTaskListener<TContinuationResult>, TaskDispatcher {
  private final Executor executor;
  private final Continuation continuation;
  private final TaskCompletionSource source;

  public ContinuationTask(Executor executor, Continuation continuation, TaskCompletionSource taskCompletionSource) {
    this.executor = executor;
    this.continuation = continuation;
    this.source = taskCompletionSource;
  }

  @Override
  public final void onCanceled() {
    this.source.setCanceled();
  }

  @Override
  public final void schedule(Task task) {
    this.executor.execute(new ContinuationRunnable(this, task));
  }

  @Override
  public final void onSuccess(TContinuationResult result) {
    this.source.setResult(result);
  }

  @Override
  public final void onFailure(Exception e) {
    this.source.setException(e);
  }

  /**
   * Static accessors let ContinuationRunnable read the private continuation and source.
   */
  static Continuation getContinuation(ContinuationTask continuationTask) {
    return continuationTask.continuation;
  }

  static TaskCompletionSource getSource(ContinuationTask continuationTask) {
    return continuationTask.source;
  }
}
