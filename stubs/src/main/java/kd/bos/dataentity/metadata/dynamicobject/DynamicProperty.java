// Stand-in for the Kingdee Cosmic platform: base of the properties of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private LocaleString displayName;
    int ordinal = -1;

    protected DynamicProperty(String name, LocaleString displayName) {
        this.name = name;
        this.displayName = displayName == null ? new LocaleString(name) : displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public int getOrdinal() {
        return ordinal;
    }

    /** The value a new object holds. */
    public Object createDefaultValue() {
        return null;
    }

    /** The value stored when a caller sets one (the same by default). */
    public Object convertValue(Object value) {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
