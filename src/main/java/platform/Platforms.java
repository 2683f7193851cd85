package platform;

import app.dispatch.Scheduler;

/**
 * Creates the platform's own implementations.
 */
public final class Platforms {
    public static final Platforms implementations = new Platforms();

    /**
     * The platform scheduler reports the priority of the thread that asks.
     */
    public Scheduler createScheduler() {
        return new Scheduler() {
            @Override
            public int getPriority() {
                return Thread.currentThread().getPriority();
            }
        };
    }
}
