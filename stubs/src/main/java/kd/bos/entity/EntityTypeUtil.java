// Stand-in for the Kingdee Cosmic platform: the filterable fields of an entity (header fields, then entry fields as entry.field).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class EntityTypeUtil {
    public List<FilterField> getFilterFields(MainEntityType entityType, boolean onlyPhysicsField) {
        List<FilterField> list = new ArrayList<>();
        add(list, entityType, "", "");
        return list;
    }

    private void add(List<FilterField> list, DynamicObjectType type, String name, String caption) {
        for (IDataEntityProperty p : type.getProperties()) {
            if ((p instanceof FieldProp || p instanceof BasedataProp) && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                list.add(new FilterField(name + p.getName(), caption + p.getDisplayName()));
            }
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                add(list, ((EntryProp) p).getDynamicCollectionItemPropertyType(), name + p.getName() + ".",
                        caption + p.getDisplayName() + ".");
            }
        }
    }
}
