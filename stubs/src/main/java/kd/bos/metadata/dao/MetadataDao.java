// Stand-in for the Kingdee Cosmic platform: a form's id is its number when classpath forms/<number>.json holds it or
// host data holds its bos_formmeta record; the bos_formmeta records are the forms deployed on the tenant.
package kd.bos.metadata.dao;

import kd.bos.data.DataStore;
import kd.bos.entity.EntityMetadataCache;

public class MetadataDao {
    /** The id of the form or entity, or null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        if (category == MetaCategory.Entity) {
            return EntityMetadataCache.exists(number) ? number : null;
        }
        if (number == null || MetadataDao.class.getClassLoader().getResource("forms/" + number + ".json") == null) {
            return number == null || DataStore.load("bos_formmeta", number) == null ? null : number;
        }
        return number;
    }
}
