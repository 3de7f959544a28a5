// Stand-in for the Kingdee Cosmic platform: a property holding one referred object.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IComplexProperty;

public abstract class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
    protected DynamicComplexProperty(String name, LocaleString displayName) {
        super(name, displayName);
    }
}
