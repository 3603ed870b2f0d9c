package fm.wars.gomoku;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * ElapsedTimer is a timer for UI display, especially elapsed times.
 */
public class ElapsedTimer {

    /**
     * Construct ElapsedTimer instance.
     *
     * @param startMillis process start time
     * @param run the process
     */
    public ElapsedTimer(long startMillis, Runnable run) {
        // Defaults: the first tick comes at once, then one every 500 ms.
        this(startMillis, run, 0, 500);
    }

    /**
     * Construct ElapsedTimer instance.
     *
     * @param startMillis process start time
     * @param run the process
     * @param delay delay in millis
     * @param period interval in millis
     */
    public ElapsedTimer(long startMillis, Runnable run, long delay, long period) {
        startDelay = delay;
        this.period = period;
        startTime = startMillis;
        // The Handler binds to the constructing thread's Looper, so construct on a Looper thread
        // such as the main thread; run executes there.
        final Handler handler = new Handler();
        // A non-daemon timer thread keeps running until stopAndElapsed cancels it.
        timer = new Timer(false);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Posting keeps run off the Timer thread.
                handler.post(run);
            }
        }, startDelay, this.period);
    }

    /**
     * Stops the timer and computes elapsed time since when the timer is started.
     *
     * @return elapsed time in millis
     */
    public long stopAndElapsed() {
        long stopMillis = System.currentTimeMillis();
        // The timer is set to null, so a second call throws NullPointerException; call this once.
        timer.cancel();
        timer = null;
        // Example: start 1000, delay 200, stop 4500 gives 3300. A stop before start plus delay is
        // clamped to 0.
        long elapsed = stopMillis - startTime - startDelay;
        return elapsed < 0 ? 0 : elapsed;
    }

    private long startTime; ///< start stamp
    private Timer timer; ///< timer to fire
    private long startDelay = 0; ///< in millis, default value
    private long period = 500; ///< in millis, default value
}
