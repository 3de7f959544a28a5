// Stand-in for the Kingdee Cosmic platform: makes named thread pools and runs one-off tasks.
package kd.bos.threads;

public class ThreadPools {
    private static final ThreadPool ONCE = new ThreadPool("executeOnce", 4);

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name, size);
    }

    public static void executeOnce(String name, Runnable task) {
        ONCE.execute(task);
    }
}
