// Stand-in for the Kingdee Cosmic platform: a property holding one plain value.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicSimpleProperty extends DynamicProperty {
    private final Class<?> propertyType;
    private final Object defaultValue;

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        this(name, propertyType, defaultValue, null);
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue, LocaleString displayName) {
        super(name, displayName);
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public Object createDefaultValue() {
        return defaultValue;
    }
}
