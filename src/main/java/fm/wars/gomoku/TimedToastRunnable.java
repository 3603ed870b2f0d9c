/*
 * Runs on the handler's thread and shows the task's string id as a toast.
 */
package fm.wars.gomoku;

class TimedToastRunnable implements Runnable {
    TimedToastRunnable(final TimedToastTask task) { this.task = task; }
    final TimedToastTask task;
    @Override
    public void run() {
        task.activity.showToast(task.stringId);
    }
}
