// Stand-in for the Kingdee Cosmic platform: an entry (collection of rows with id and seq).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {
    public EntryProp(String name, DynamicObjectType itemType, LocaleString caption) {
        super(name, itemType, caption);
    }
}
