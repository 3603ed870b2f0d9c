/*
 * Timer task that, each time the timer fires, posts a PollToastRunnable to the handler, so the
 * toast is shown on the handler's thread instead of the timer thread.
 */
package fm.wars.gomoku;

import android.os.Handler;

import java.util.TimerTask;

class PollToastTask extends TimerTask {

    PollToastTask(final ProgressListActivity activity, final Handler handler, int messageId) {
        this.activity = activity;
        this.handler = handler;
        this.messageId = messageId;
    }

    final ProgressListActivity activity;
    final Handler handler;
    final int messageId;

    @Override
    public void run() {
        // A new runnable per tick; it reads activity and messageId from this task.
        handler.post(new PollToastRunnable(this));
    }

}
