/*
 * Runs on the handler's thread and shows the task's message as a toast.
 */
package fm.wars.gomoku;

class PollToastRunnable implements Runnable {
    PollToastRunnable(final PollToastTask task) { this.task = task; }
    final PollToastTask task;
    @Override
    public void run() {
        task.activity.showToast(task.messageId);
    }
}
