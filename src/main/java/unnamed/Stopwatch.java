/*
 * Keeps the finished stretches in countedMs and adds the running one on each read, so seconds
 * rises while running and holds while stopped.
 */
package unnamed;

/**
 * Counts the time between start and stop, across any number of runs.
 */
public class Stopwatch {

    private long countedMs = 0L;
    /**
     * When the running stretch began, or -1 while stopped.
     */
    private long startedAt = -1L;

    public void start() {
        // Starting while running keeps the first start time.
        if (this.startedAt < 0L) {
            this.startedAt = System.currentTimeMillis();
        }
    }

    public void stop() {
        // Folds the running stretch into the count; a second stop changes nothing.
        this.countedMs = this.elapsedMs();
        this.startedAt = -1L;
    }

    public void reset() {
        this.setSeconds(0);
    }

    public void setSeconds(int seconds) {
        // While running, the stretch restarts now, so the watch reads exactly seconds and counts
        // on. Example: setSeconds(600) and 2.5 s of running read 602.
        this.countedMs = seconds * 1000L;
        if (this.startedAt >= 0L) {
            this.startedAt = System.currentTimeMillis();
        }
    }

    public int seconds() {
        return (int)(this.elapsedMs() / 1000L);
    }

    private long elapsedMs() {
        return this.startedAt < 0L ? this.countedMs : this.countedMs + System.currentTimeMillis() - this.startedAt;
    }
}
