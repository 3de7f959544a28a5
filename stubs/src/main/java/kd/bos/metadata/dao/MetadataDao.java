// Stand-in for the Kingdee Cosmic platform: a form exists when classpath forms/<number>.json does (its id is its number)
// or host data holds its bos_formmeta record (a form deployed on the tenant).
package kd.bos.metadata.dao;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MetadataDao {
    /** The id of the form or entity, or null; a found form is also kept as a bos_formmeta record. */
    public static String getIdByNumber(String number, MetaCategory category) {
        if (category == MetaCategory.Entity) {
            return EntityMetadataCache.exists(number) ? number : null;
        }
        if (number == null || MetadataDao.class.getClassLoader().getResource("forms/" + number + ".json") == null) {
            return number == null || DataStore.load("bos_formmeta", number) == null ? null : number;
        }
        if (DataStore.load("bos_formmeta", number) == null) {
            DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
            meta.set("id", number);
            meta.set("number", number);
            DataStore.save(meta);
        }
        return number;
    }
}
