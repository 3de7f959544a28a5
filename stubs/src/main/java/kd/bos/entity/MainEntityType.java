// Stand-in for the Kingdee Cosmic platform: the type of an entity's header, read from metadata/<entity>.json.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final boolean stringPk;

    public MainEntityType(String name, LocaleString displayName, boolean stringPk) {
        super(name, displayName);
        this.stringPk = stringPk;
    }

    public boolean isStringPk() {
        return stringPk;
    }

    /** The pk as the store keeps it: a String for string-keyed entities, else a Long (0L when empty). */
    public Object normalizePk(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (stringPk) {
            return pk == null ? "" : pk.toString();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String s = pk == null ? "" : pk.toString().trim();
        return s.isEmpty() ? 0L : Long.valueOf(s);
    }

    public boolean isEmptyPk(Object pk) {
        Object n = normalizePk(pk);
        return "".equals(n) || Long.valueOf(0L).equals(n);
    }
}
