package scheduling;

import androidx.annotation.NonNull;
import androidx.work.Logger;
import androidx.work.RunnableScheduler;

import java.util.HashMap;
import java.util.Map;

import androidx.work.impl.model.WorkSpec;

/**
 * Schedules and tracks work on a delay using {@link RunnableScheduler}.
 */
public class DelayedWorkTracker {
    static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");

    final Scheduler scheduler;
    private final RunnableScheduler alarms;
    /**
     * Maps a work spec id to its pending runnable, so there is at most one per id.
     */
    private final Map runnables;

    public DelayedWorkTracker(@NonNull Scheduler scheduler, @NonNull RunnableScheduler alarms) {
        this.scheduler = scheduler;
        this.alarms = alarms;
        runnables = new HashMap();
    }

    public void schedule(@NonNull final WorkSpec workSpec) {
        // Rescheduling an id cancels its earlier runnable first, so one id never has two pending
        // starts.
        Runnable runnable = (Runnable) runnables.remove(workSpec.id);
        if (runnable != null) {
            alarms.cancel(runnable);
        }
        runnable = new Runnable() {
            @Override
            public void run() {
                Logger.get().debug(TAG, String.format("Scheduling work %s", workSpec.id));
                scheduler.startWork(workSpec);
            }
        };
        runnables.put(workSpec.id, runnable);
        long now = System.currentTimeMillis();
        // Measured against wall-clock time. For example, a next run time 5000 ms ahead gives a delay
        // of 5000, and a past run time gives a negative delay.
        long delay = workSpec.calculateNextRunTime() - now;
        alarms.scheduleWithDelay(delay, runnable);
    }

    public void cancel(@NonNull String workSpecId) {
        // An unknown id is a no-op.
        Runnable runnable = (Runnable) runnables.remove(workSpecId);
        if (runnable != null) {
            alarms.cancel(runnable);
        }
    }
}
