/*
 * Checks Task and TaskCompletionSource with a direct executor, so every callback runs
 * synchronously and its effect can be asserted right after the completing call. listen attaches
 * one listener of each kind, each adding a line to seen, which records which ones ran and in what
 * order.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import org.junit.Test;

public class TaskTest {
  private static final Executor DIRECT = Runnable::run;
  private final List<String> seen = new ArrayList<>();

  private <T> Task<T> listen(Task<T> task) {
    // Lines reach seen in the order the listeners were added, so success or failure or canceled
    // always comes before complete.
    return task.addOnSuccessListener(DIRECT, r -> seen.add("success " + r))
        .addOnFailureListener(DIRECT, e -> seen.add("failure " + e.getClass().getSimpleName()))
        .addOnCanceledListener(DIRECT, () -> seen.add("canceled"))
        .addOnCompleteListener(DIRECT, t -> seen.add("complete"));
  }

  @Test
  public void resultReachesListenerAndContinuationChain() {
    TaskCompletionSource<Integer> source = new TaskCompletionSource<>();
    TaskCompletionSource<String> inner = new TaskCompletionSource<>();
    // 21 is doubled to 42 by continueWith, and continueWithTask then follows inner.
    listen(source.getTask()
        .continueWith(DIRECT, t -> t.getResult() * 2)
        .continueWithTask(DIRECT, t -> inner.getTask()));
    source.setResult(21);
    // Nothing has run yet: the last task follows inner, which is still open.
    assertTrue(seen.isEmpty());
    inner.setResult("42");
    // The listeners get inner's "42"; the doubled Integer never reaches them.
    assertEquals(List.of("success 42", "complete"), seen);
  }

  @Test
  public void listenersSeeOnlyTheirOutcome() {
    TaskCompletionSource<String> failed = new TaskCompletionSource<>();
    listen(failed.getTask());
    failed.setException(new IOException());
    // Ignored, because the task already completed with the exception.
    failed.setResult("late");
    assertFalse(failed.getTask().isSuccessful());
    assertEquals(List.of("failure IOException", "complete"), seen);

    seen.clear();
    TaskCompletionSource<String> canceled = new TaskCompletionSource<>();
    listen(canceled.getTask());
    canceled.setCanceled();
    assertEquals(List.of("canceled", "complete"), seen);
  }

  @Test
  public void listenerAddedAfterCompletionIsTold() {
    TaskCompletionSource<String> source = new TaskCompletionSource<>();
    source.setResult("done");
    // Added after completion, so each listener runs at once inside listen.
    listen(source.getTask());
    assertEquals(List.of("success done", "complete"), seen);
  }

  @Test
  public void cancelsArePassedOn() {
    TaskCompletionSource<String> source = new TaskCompletionSource<>();
    Task<String> next = source.getTask().continueWith(DIRECT, t -> {
      seen.add("continuation ran");
      return "x";
    });
    // The continuation never runs; the cancellation passes straight to next.
    source.setCanceled();
    assertTrue(next.isCanceled());
    assertTrue(seen.isEmpty());

    TaskCompletionSource<String> inner = new TaskCompletionSource<>();
    inner.setCanceled();
    // A continuation task that ends canceled makes the returned task canceled too.
    assertTrue(done("a").continueWithTask(DIRECT, t -> inner.getTask()).isCanceled());
  }

  @Test
  public void failuresArePassedOn() {
    IOException cause = new IOException();
    TaskCompletionSource<String> failed = new TaskCompletionSource<>();
    failed.setException(cause);
    // getResult throws ExecutionException, yet the next task holds the bare IOException, as
    // assertSame checks.
    Task<String> read = failed.getTask().continueWith(DIRECT, t -> t.getResult());
    assertSame(cause, read.getException());
    assertFalse(read.isSuccessful());
    assertSame(cause, failed.getTask().continueWithTask(DIRECT, t -> done(t.getResult())).getException());
    ExecutionException errorCause = new ExecutionException(new AssertionError());
    // An ExecutionException whose cause is an Error is kept whole as the next task's exception.
    assertSame(errorCause, done("a").continueWith(DIRECT, t -> {
      throw errorCause;
    }).getException());

    // A continuation that returns no task makes the returned task fail with NullPointerException.
    Task<String> nullTask = done("a").continueWithTask(DIRECT, t -> null);
    assertTrue(nullTask.getException() instanceof NullPointerException);
    // A continuation task that fails passes its own exception on.
    assertSame(cause, done("a").continueWithTask(DIRECT, t -> failed.getTask()).getException());
  }

  /**
   * A task already completed with result, for chains that start finished.
   */
  private static Task<String> done(String result) {
    TaskCompletionSource<String> source = new TaskCompletionSource<>();
    source.setResult(result);
    return source.getTask();
  }
}
