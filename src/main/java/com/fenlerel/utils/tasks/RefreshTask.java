package com.fenlerel.utils.tasks;

/**
 * A refresh job: running it runs the refresh it was made with (e.g. on a timer or worker thread;
 * the refresh itself moves to the UI thread where it needs to).
 */
public class RefreshTask implements Runnable {

    private final Runnable refresh;

    public RefreshTask(Runnable refresh) {
        this.refresh = refresh;
    }

    @Override
    public void run() {
        // Runs the refresh on the calling thread; this class switches no threads.
        refresh.run();
    }
}
