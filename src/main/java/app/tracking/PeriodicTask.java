/*
 * Runs update on a background thread, sleeping intervalMs after each call, from start until pause
 * or stop. Every start builds a new LoopThread. pause only raises that thread's stop flag, so the
 * thread ends once its current update and sleep finish.
 */
package app.tracking;

/**
 * A class that periodically run some part of its logic.
 */
public abstract class PeriodicTask {
    private long intervalMs;
    private LoopThread loopThread;
    private boolean running = false;
    protected long lastRunTime;

    public PeriodicTask(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    protected abstract void update();

    public void pause() {
        if (!running) {
            return;
        }
        running = false;
        loopThread.requestStop();
        // Dropping the reference lets a later start create a fresh thread, since a Java Thread
        // cannot be started twice.
        loopThread = null;
    }

    public void stop() {
        pause();
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        loopThread = new LoopThread();
        loopThread.start();
    }

    private class LoopThread extends Thread {
        private volatile boolean stopped = false;

        public void requestStop() {
            stopped = true;
        }

        @Override
        public void run() {
            while (true) {
                if (stopped) {
                    break;
                }
                // Set on the loop thread before each update, so update can tell how long it has run.
                lastRunTime = System.currentTimeMillis();
                update();
                try {
                    Thread.sleep(intervalMs);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the loop as well.
                    break;
                }
            }
        }
    }
}
