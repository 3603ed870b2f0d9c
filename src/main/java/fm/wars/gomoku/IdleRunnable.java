/*
 * A Runnable whose run method returns at once without doing anything.
 */
package fm.wars.gomoku;

class IdleRunnable implements Runnable {

    @Override
    public void run() {
    }
}
