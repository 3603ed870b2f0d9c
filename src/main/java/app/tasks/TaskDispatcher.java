package app.tasks;

/**
 * Receives a completed task; each listener and continuation of a Task is held by one of these.
 */
interface TaskDispatcher {
  void schedule(Task task);
}
