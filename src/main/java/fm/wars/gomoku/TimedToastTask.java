/*
 * Timer task that, on every tick, posts a TimedToastRunnable to the handler so the activity's
 * toast is shown on the handler's thread instead of the timer thread.
 */
package fm.wars.gomoku;

import android.os.Handler;

import java.util.TimerTask;

class TimedToastTask extends TimerTask {
    TimedToastTask(final TimedProgressActivity activity, final Handler handler, int stringId) {
        this.activity = activity;
        this.handler = handler;
        this.stringId = stringId;
    }
    final TimedProgressActivity activity;
    final Handler handler;
    final int stringId;
    public void run() {
        // A new runnable for each tick, reading activity and stringId from this task.
        handler.post(new TimedToastRunnable(this));
    }
}
