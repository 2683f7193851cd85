/*
 * Exposes one process-wide Scheduler, chosen once by Platforms.implementations when the class
 * loads. MainScheduler reports that chosen instance's priority as its own.
 */
package app.dispatch;

import java.io.Serializable;

import platform.Platforms;
import support.ConstructorMarker;

public abstract  class Scheduler {
    public static final MainScheduler defaultScheduler = new MainScheduler((ConstructorMarker) null);
    private static final Scheduler instance = Platforms.implementations.createScheduler();

    public static final Scheduler getInstance() {
        return instance;
    }

    public abstract int getPriority();

    public static final class MainScheduler extends Scheduler implements Serializable {
        private MainScheduler() {
        }

        /**
         * The marker is ignored. This constructor only makes the private one reachable from
         * outside code.
         */
        public MainScheduler(ConstructorMarker marker) {
            this();
        }

        @Override
        public int getPriority() {
            return Scheduler.getInstance().getPriority();
        }
    }
}
