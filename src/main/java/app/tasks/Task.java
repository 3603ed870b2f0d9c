/*
 * Holds a one-time outcome (result, exception or cancellation) set through complete by
 * TaskCompletionSource, and hands the finished task to queued dispatchers. The listener methods
 * wrap each callback in a dispatcher and return this same task for chaining. continueWith and
 * continueWithTask instead return a new source's task, which their dispatcher completes. All state
 * sits under one lock, and dispatchers run only after that lock is released.
 */
package app.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The outcome of a TaskCompletionSource. Each listener or continuation gets a dispatcher that is
 * scheduled when the task completes, or at once when it already has.
 */
public final class Task<TResult> {
  private final Object lock = new Object();
  private final List<TaskDispatcher> dispatchers = new ArrayList<>();
  private boolean complete;
  private boolean canceled;
  private TResult result;
  private Exception exception;

  Task() {}

  public boolean isSuccessful() {
    synchronized (this.lock) {
      // A null result still counts as success; only completion with no cancellation and no
      // exception matters.
      return this.complete && !this.canceled && this.exception == null;
    }
  }

  public boolean isCanceled() {
    synchronized (this.lock) {
      return this.canceled;
    }
  }

  /**
   * A failed task throws its exception wrapped in an ExecutionException, so a continuation that
   * reads it fails with the same exception.
   */
  public TResult getResult() {
    synchronized (this.lock) {
      // A canceled or still open task has no exception, so it returns null here rather than
      // throwing.
      if (this.exception != null) {
        throw new ExecutionException(this.exception);
      }
      return this.result;
    }
  }

  public Exception getException() {
    synchronized (this.lock) {
      return this.exception;
    }
  }

  public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
    return schedule(new SuccessListenerTask(executor, listener));
  }

  public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
    return schedule(new FailureListenerTask(executor, listener));
  }

  public Task<TResult> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
    return schedule(new CancelListenerTask(executor, listener));
  }

  public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
    return schedule(new CompleteListenerTask(executor, listener));
  }

  public <TContinuationResult> Task<TContinuationResult> continueWith(Executor executor, Continuation<TResult, TContinuationResult> continuation) {
    TaskCompletionSource<TContinuationResult> source = new TaskCompletionSource<>();
    // The returned task stays open until this dispatcher runs after this task ends; nothing
    // completes it here.
    schedule(new ExecutorDispatcher(executor, continuation, source));
    return source.getTask();
  }

  public <TContinuationResult> Task<TContinuationResult> continueWithTask(Executor executor, Continuation<TResult, Task<TContinuationResult>> continuation) {
    TaskCompletionSource<TContinuationResult> source = new TaskCompletionSource<>();
    schedule(new ContinuationTask<TResult, TContinuationResult>(executor, continuation, source));
    return source.getTask();
  }

  private Task<TResult> schedule(TaskDispatcher dispatcher) {
    synchronized (this.lock) {
      // Registering and completing both take the lock, so a dispatcher is either queued before
      // complete copies the list or finds complete set and runs below, never lost and never run
      // twice.
      if (!this.complete) {
        this.dispatchers.add(dispatcher);
        return this;
      }
    }
    // Runs on the caller's thread, outside the lock.
    dispatcher.schedule(this);
    return this;
  }

  void complete(TResult result, Exception exception, boolean canceled) {
    List<TaskDispatcher> waiting;
    synchronized (this.lock) {
      // Later calls return here, so the first setter wins; for example setException then
      // setResult("late") leaves the exception in place.
      if (this.complete) {
        return;
      }
      this.complete = true;
      this.result = result;
      this.exception = exception;
      this.canceled = canceled;
      // Copied and cleared under the lock so dispatchers run outside it, in the order they were
      // added; one added while they run finds complete set and is scheduled directly by schedule.
      waiting = new ArrayList<>(this.dispatchers);
      this.dispatchers.clear();
    }
    for (TaskDispatcher dispatcher : waiting) {
      dispatcher.schedule(this);
    }
  }
}
