// Stand-in for the maker's ide-common library: one background thread pool for the library's jobs.
package org.zeroturnaround.jrebel.client.startup;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class SharedScheduler {
    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "rebel-shared-scheduler");
        t.setDaemon(true);
        return t;
    });

    private SharedScheduler() {
    }

    public static ScheduledExecutorService getExecutor() {
        return EXECUTOR;
    }
}
