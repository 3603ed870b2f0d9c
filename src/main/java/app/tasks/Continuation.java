package app.tasks;

/**
 * Turns a completed task into the next result (continueWith) or the next task (continueWithTask).
 */
public interface Continuation<TResult, TContinuationResult> {
  TContinuationResult then(Task<TResult> task) throws Exception;
}
