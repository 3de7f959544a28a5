// Stand-in for the Kingdee Cosmic platform: which properties of an object were changed.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityState {
    private final DynamicObject owner;
    private final Set<String> dirty = new LinkedHashSet<>();

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    void markDirty(String name) {
        dirty.add(name);
    }

    public List<IDataEntityProperty> GetDirtyProperties() {
        List<IDataEntityProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : owner.getDynamicObjectType().getProperties()) {
            if (dirty.contains(p.getName())) {
                list.add(p);
            }
        }
        return list;
    }

    public void setBizChanged(int ordinal, boolean changed) {
        for (IDataEntityProperty p : owner.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicProperty && ((DynamicProperty) p).getOrdinal() == ordinal) {
                if (changed) {
                    dirty.add(p.getName());
                } else {
                    dirty.remove(p.getName());
                }
            }
        }
    }

    public void setDirty(boolean isDirty) {
        if (!isDirty) {
            dirty.clear();
        }
    }
}
