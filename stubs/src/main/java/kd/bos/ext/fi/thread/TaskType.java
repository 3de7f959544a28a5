// Stand-in for the Kingdee Cosmic platform: the kinds of finance-cloud tasks; each kind has its own pool.
package kd.bos.ext.fi.thread;

public enum TaskType {
    FGPTAS_PAGE_OCR(4);

    private final int poolSize;

    TaskType(int poolSize) {
        this.poolSize = poolSize;
    }

    public int getPoolSize() {
        return poolSize;
    }
}
