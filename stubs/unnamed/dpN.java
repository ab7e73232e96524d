/*
 * Stand-in for the host's UI thread; not the real host.
 * One thread runs the periodic and the queued tasks in turn.
 */
package unnamed;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class dpN {

    private static final dpN UI = new dpN();

    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread ui = new Thread(task, "host-ui");
        ui.setDaemon(true);
        return ui;
    });

    public static dpN TVZ() { return UI; }

    public void cfM(Runnable task, long delayMs, long periodMs) {
        thread.scheduleAtFixedRate(task, delayMs, periodMs, TimeUnit.MILLISECONDS);
    }

    public void asyncExec(Runnable task) {
        thread.execute(task);
    }

    /** Runs the task on the UI thread and waits for it. */
    public void syncExec(Runnable task) {
        try {
            thread.submit(task).get();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
