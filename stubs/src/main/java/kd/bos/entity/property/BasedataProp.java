// Stand-in for the Kingdee Cosmic platform: a basedata field, stored by the referred record's id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {
    private final String baseEntityId;
    private final Object metaDefault;

    public BasedataProp(String name, String baseEntityId, LocaleString caption, Object metaDefault) {
        super(name, caption);
        this.baseEntityId = baseEntityId;
        this.metaDefault = metaDefault;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public MainEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    /** The id of "no record": "" for a string-keyed entity, else 0L. */
    public Object emptyId() {
        return EntityMetadataCache.exists(baseEntityId) && getComplexType().isStringPk() ? "" : (Object) 0L;
    }

    public Object normalizeId(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (EntityMetadataCache.exists(baseEntityId)) {
            return getComplexType().normalizePk(id);
        }
        return id instanceof Number ? (Object) ((Number) id).longValue() : id;
    }

    @Override
    public void applyDefaultValue(Object model, DynamicObject dataEntity, int rowIndex) {
        if (metaDefault != null) {
            dataEntity.set(getName() + "_id", metaDefault);
        }
    }
}
