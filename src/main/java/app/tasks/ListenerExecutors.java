package app.tasks;

import java.util.concurrent.Executor;

/**
 * DEFAULT runs each callback at once on the thread that completes the task.
 */
final class ListenerExecutors {
  static final Executor DEFAULT = Runnable::run;
}
