// Stand-in for the Kingdee Cosmic platform: runs save, delete, submit, audit, unaudit (status A -> B -> C) on stored records.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import kd.bos.data.DataStore;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.km.KmOperations;

public class OperationServiceHelper {
    private static final Map<String, List<Consumer<DynamicObject>>> HOOKS = new ConcurrentHashMap<>();

    static {
        KmOperations.register();
    }

    /** Stand-in hook: runs after each successful operation on a record of the entity (the record as stored). */
    public static void addAfterOperationHook(String entityNumber, String operationKey, Consumer<DynamicObject> hook) {
        HOOKS.computeIfAbsent(entityNumber + "/" + operationKey, k -> new CopyOnWriteArrayList<>()).add(hook);
    }

    public static void clearOperationHooks() {
        HOOKS.clear();
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataEntitiesOrPks) {
        return executeOperate(operationKey, entityNumber, dataEntitiesOrPks, OperateOption.create());
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataEntitiesOrPks,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        List<String> errors = new ArrayList<>();
        for (Object item : dataEntitiesOrPks) {
            DynamicObject obj = item instanceof DynamicObject ? (DynamicObject) item : DataStore.load(entityNumber, item);
            if (obj == null) {
                errors.add(String.format("数据不存在：%s", item));
                continue;
            }
            String error = operate(operationKey, entityNumber, obj);
            if (error == null) {
                try {
                    for (Consumer<DynamicObject> hook : HOOKS.getOrDefault(entityNumber + "/" + operationKey,
                            new ArrayList<Consumer<DynamicObject>>())) {
                        hook.accept(obj);
                    }
                } catch (RuntimeException e) {
                    error = e.getMessage();
                }
            }
            if (error == null) {
                result.getSuccessPkIds().add(obj.getPkValue());
            } else {
                errors.add(error);
            }
        }
        result.setSuccess(errors.isEmpty());
        result.setMessage(errors.isEmpty() ? String.format("%s成功：%d条", operationKey, result.getSuccessPkIds().size())
                : String.join("；", errors));
        return result;
    }

    private static String operate(String key, String entity, DynamicObject obj) {
        String field = obj.getDynamicObjectType().getProperties().containsKey("billstatus") ? "billstatus"
                : obj.getDynamicObjectType().getProperties().containsKey("status") ? "status" : null;
        String status = field == null ? "" : obj.getString(field) == null ? "" : obj.getString(field).trim();
        String from;
        String to;
        // Only these five operation keys are handled here, with fixed status moves, and any other
        // key fails each record; the platform instead runs whatever operations, validators and
        // plugins are configured for the entity.
        switch (key) {
            case "save": from = null; to = status.isEmpty() ? "A" : status; break;
            case "submit": from = "A"; to = "B"; break;
            case "audit": from = "B"; to = "C"; break;
            case "unaudit": from = "C"; to = "A"; break;
            case "delete":
                return DataStore.delete(entity, obj.getPkValue()) ? null : String.format("数据不存在：%s", obj.getPkValue());
            default:
                return String.format("不支持的操作：%s", key);
        }
        if (field != null && from != null && !from.equals(status.isEmpty() ? "A" : status)) {
            return String.format("%s：数据%s的状态为%s，不能执行该操作", key, obj.getPkValue(), status);
        }
        if (field != null) {
            obj.set(field, to);
        }
        DataStore.save(obj);
        return null;
    }
}
