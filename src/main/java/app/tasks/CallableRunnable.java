/*
 * Runs the dispatcher's continuation on a finished task and settles the dispatcher's completion
 * source with one outcome: canceled, an exception, or the continuation's return value.
 */
package app.tasks;

final class CallableRunnable implements Runnable {
  final ExecutorDispatcher dispatcher;
  final Task task;

  CallableRunnable(ExecutorDispatcher executorDispatcher, Task task) {
    this.dispatcher = executorDispatcher;
    this.task = task;
  }

  @Override
  public final void run() {
    if (this.task.isCanceled()) {
      ExecutorDispatcher.getSource(this.dispatcher).setCanceled();
      return;
    }
    Object result;
    try {
      result = ExecutorDispatcher.getContinuation(this.dispatcher).then(this.task);
    } catch (ExecutionException e) {
      // An ExecutionException is unwrapped so the source gets the real cause; a cause that is not
      // an Exception, such as an Error or null, leaves the wrapper in place.
      if (e.getCause() instanceof Exception) {
        ExecutorDispatcher.getSource(this.dispatcher).setException((Exception) e.getCause());
      } else {
        ExecutorDispatcher.getSource(this.dispatcher).setException(e);
      }
      return;
    } catch (Exception e) {
      ExecutorDispatcher.getSource(this.dispatcher).setException(e);
      return;
    }
    ExecutorDispatcher.getSource(this.dispatcher).setResult(result);
  }
}
