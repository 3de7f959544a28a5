// Stand-in for the Kingdee Cosmic platform: creates data mutexes.
package kd.bos.mutex.impl;

import kd.bos.mutex.DataMutex;

public class MutexFactory {

    public static DataMutex createDataMutex() {
        return DataMutex.create();
    }
}
