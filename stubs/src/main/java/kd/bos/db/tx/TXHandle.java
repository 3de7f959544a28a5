// Stand-in for the Kingdee Cosmic platform: a transaction; when marked for rollback its store writes are undone on close.
package kd.bos.db.tx;

import kd.bos.data.DataStore;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    TXHandle() {
        DataStore.beginJournal();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        DataStore.endJournal(rollback);
    }
}
