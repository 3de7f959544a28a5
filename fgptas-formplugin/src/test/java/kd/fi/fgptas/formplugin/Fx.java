/*
 * Shared test helpers for the form-plugin tests.
 */
package kd.fi.fgptas.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.form.FormHost;

/** Tests' fixture: an empty store, user 1001, a form host; seeds records from field/value pairs. */
public final class Fx {

    /**
     * Call this before seed, because it clears the store.
     */
    public static FormHost host() {
        DataStore.reset();
        RequestContext ctx = new RequestContext();
        ctx.setUserId("1001");
        RequestContext.set(ctx);
        return new FormHost();
    }

    public static Object seed(String entity, Object... fieldValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        // Alternating field names and values; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fieldValues.length; i += 2) o.set((String) fieldValues[i], fieldValues[i + 1]);
        // Returns the primary key of the saved copy.
        return SaveServiceHelper.save(new DynamicObject[]{o})[0].getPkValue();
    }
}
