package app.tasks;

/**
 * Completes its task once: the first of setResult, setException and setCanceled wins.
 */
public final class TaskCompletionSource<TResult> {
  private final Task<TResult> task = new Task<>();

  public Task<TResult> getTask() {
    return this.task;
  }

  public void setResult(TResult result) {
    this.task.complete(result, null, false);
  }

  public void setException(Exception e) {
    this.task.complete(null, e, false);
  }

  public void setCanceled() {
    this.task.complete(null, null, true);
  }
}
