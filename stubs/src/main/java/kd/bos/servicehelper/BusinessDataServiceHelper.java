// Stand-in for the Kingdee Cosmic platform: loads whole records from the in-memory store and makes new objects.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.data.DataStore;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** With createDefault, fields take the "default" of their metadata. */
    public static DynamicObject newDynamicObject(String entityName, boolean createDefault, OperateOption option) {
        DynamicObject obj = newDynamicObject(entityName);
        if (createDefault) {
            for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
                if (p instanceof IFieldHandle) {
                    ((IFieldHandle) p).applyDefaultValue(null, obj, 0);
                }
            }
            obj.getDataEntityState().setDirty(false);
        }
        return obj;
    }

    /** The selector is not needed here: whole records are loaded. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> list = QueryServiceHelper.find(entityName, filters, orderBy, top);
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return pk == null ? null : DataStore.load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    /**
     * The selectProperties argument is ignored, so the whole stored record comes back, whereas the
     * platform loads only the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> list = QueryServiceHelper.find(entityName, filters, null, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The selectProperties argument is ignored here too, so the first matching whole record comes
     * back rather than one limited to the listed properties.
     */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }
}
