/*
 * Checks that BillAuditHelper.process refuses a bill whose pre-processing lock is already taken,
 * and that BillAuditHelperParam.copy carries the schema numbers.
 */
package kd.fi.fgptas.business.audit.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.fi.fgptas.business.audit.BillAuditResult;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;

class BillAuditHelperTest {

    @Test
    void answersPreProcessDoingWhileBillLockIsHeld() {
        // Holds the lock named after bill 42, so process finds it taken and answers
        // PRE_PROCESS_DOING instead of pre-processing.
        DLock lock = DLock.create("modal_pre_lock/42");
        assertTrue(lock.tryLock());
        try {
            BillAuditResult result = BillAuditHelper.process(new BillAuditHelperParam().entityNumber("test_expense_bill").entityId(42L));
            assertFalse(result.isSuccess());
            assertEquals(PreProcessError.PRE_PROCESS_DOING.getErrCode(), result.getError().getCode());
        } finally {
            lock.unlock();
        }
    }

    @Test
    void copyKeepsTheSchemaNumbers() {
        List<String> schemas = Collections.singletonList("S1");
        // The copy must return a list equal to the single-entry list it was given.
        assertEquals(schemas, new BillAuditHelperParam().schemaNumbers(schemas).copy().getSchemaNumbers());
    }
}
