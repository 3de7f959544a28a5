// Stand-in for the Kingdee Cosmic platform: the finance-cloud thread service; runs a Callable in its task type's pool, with the caller's RequestContext.
package kd.bos.ext.fi.thread;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class ThreadService {
    private static final Map<TaskType, ThreadPool> POOLS = new ConcurrentHashMap<>();

    public static <T> Future<T> submit(Callable<T> task, TaskType type) {
        FutureTask<T> future = new FutureTask<>(task);
        POOLS.computeIfAbsent(type, t -> ThreadPools.newFixedThreadPool(t.name(), t.getPoolSize())).execute(future);
        return future;
    }
}
