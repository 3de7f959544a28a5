package kd.fi.fgptas.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;

/**
 * 并发访问控制帮助类
 */
public class MutexServiceHelper {

    /**
     * 通过并发控制服务，业务结束记得需要调用 release方法进行释放。
     *
     * @param ids           加锁的单据id
     * @param numberKey     加锁数据源的 唯一编码
     * @param group         分组号
     * @param entityKey     加锁实体标识，一般为 dataEntityType 的 name
     * @param opKey         加锁的具体业务操作
     * @param isStrict      是否使用严格模式
     * @param callSource    调用来源
     * @return Map<String, Boolean>
     */
    public static Map<String, Boolean> batchRequest(List<String> ids, String numberKey,
                                                    String group,
                                                    String entityKey,
                                                    String opKey,
                                                    boolean isStrict,
                                                    String callSource) {

        // One request map per id, in list order, each with the same number, group, entity and
        // operation values. An empty list sends an empty batch.
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(ids.size());
        for (int index = 0; index < ids.size(); index++) {
            Map<String, Object> requireParam = new HashMap<>(8);
            requireParam.put("dataObjId", ids.get(index));
            requireParam.put("dataObjNumber", numberKey);
            requireParam.put("groupId", group);
            requireParam.put("entityKey", entityKey);
            requireParam.put("operationKey", opKey);
            // The strict flag is sent as the string "true" or "false", not as a Boolean.
            requireParam.put("isStrict", Boolean.valueOf(isStrict).toString());
            requireParam.put("callSource", callSource);

            mutexRequireList.add(requireParam);
        }
        DataMutex dataMutex = MutexFactory.createDataMutex();

        // The lock result goes back to the caller as is. Locks taken here stay held until
        // batchRelease is called with the same ids, group, entityKey and opKey.
        return dataMutex.batchrequire(mutexRequireList);
    }

    /**
     * 释放 并行控制锁
     * @param ids       加锁的单据id
     * @param group     分组号
     * @param entityKey 加锁实体标识，一般为 dataEntityType 的 name
     * @param opKey     加锁的具体业务操作
     * @return          Map<String, Boolean>
     */
    public static Map<String, Boolean> batchRelease(List<String> ids, String group, String entityKey, String opKey) {
        // Release maps carry only id, group, entity and operation. The number, strict flag and
        // callSource used at lock time are not sent.
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(ids.size());
        for (int index = 0; index < ids.size(); index++) {
            Map<String, Object> requireParam = new HashMap<>(8);
            requireParam.put("dataObjId", ids.get(index));
            requireParam.put("groupId", group);
            requireParam.put("entityKey", entityKey);
            requireParam.put("operationKey", opKey);

            mutexRequireList.add(requireParam);
        }

        DataMutex dataMutex = MutexFactory.createDataMutex();

        return dataMutex.batchRelease(mutexRequireList);
    }
}
