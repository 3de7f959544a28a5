/*
 * Tests the clear-lock action of the pre-processing result form: with the bill's lock held and its
 * run UUID cached, confirming the action must release the lock and drop the cache entry. The lock
 * path and the cache key both end with 7001, the billid of the opened record.
 */
package kd.fi.fgptas.formplugin.fileanalysis.modalpre;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.form.FormHost;
import kd.fi.fgptas.formplugin.Fx;

class ModalPreResultFormPluginTest {

    @Test
    void clearsStuckPreProcessingLockOfTheBillAfterConfirm() {
        FormHost host = Fx.host();
        Object pk = Fx.seed("fgptas_modal_pre_new", "billid", 7001L);
        // The lock is taken before the form opens, and tryLock succeeding after the action shows
        // that the action released it.
        assertTrue(DLock.create("modal_pre_lock/7001").tryLock());
        AppCache.get("fgptas").put("modalPreBillUUID_7001", "uuid");
        FormView view = host.open("fgptas_modal_pre_new", pk, null);

        host.itemClick("clearlock");
        host.answerConfirm(true);

        assertTrue(view.getRecords().contains("[fgptas_modal_pre_new] success: 清除互斥成功。"));
        assertTrue(DLock.create("modal_pre_lock/7001").tryLock());
        assertNull(AppCache.get("fgptas").get("modalPreBillUUID_7001", String.class));
    }
}
