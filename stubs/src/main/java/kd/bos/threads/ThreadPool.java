// Stand-in for the Kingdee Cosmic platform: a named thread pool; each task runs with the RequestContext of the thread that handed it in.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPool {
    private static final AtomicInteger PENDING = new AtomicInteger();
    private final ExecutorService executor;

    /** Tasks handed in to any pool and not yet finished (a host waits for 0). */
    public static int pending() {
        return PENDING.get();
    }

    ThreadPool(String name, int size) {
        AtomicInteger n = new AtomicInteger();
        this.executor = Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public void execute(Runnable task) {
        RequestContext ctx = RequestContext.get();
        RequestContext carried = ctx == null ? null : RequestContext.copy(ctx);
        PENDING.incrementAndGet();
        executor.execute(() -> {
            RequestContext before = RequestContext.get();
            RequestContext.set(carried);
            try {
                task.run();
            } finally {
                RequestContext.set(before);
                PENDING.decrementAndGet();
            }
        });
    }
}
