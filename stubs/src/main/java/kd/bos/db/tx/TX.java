// Stand-in for the Kingdee Cosmic platform: opens transactions over the in-memory store.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
