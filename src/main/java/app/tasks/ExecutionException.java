package app.tasks;

/**
 * Thrown by Task.getResult for a failed task; its cause is the task's exception, which the
 * continuation runners unwrap for the next task's listeners.
 */
public final class ExecutionException extends RuntimeException {
  ExecutionException(Throwable cause) {
    super(cause);
  }
}
