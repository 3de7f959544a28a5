/*
 * Checks DynamicObjectUtil.toDisplayName on a saved bill: the listed fields are read back and
 * keyed by their display names. Head fields and a referenced org's number share one JSON object,
 * while each expense entry row becomes an object of its own.
 */
package kd.fi.fgptas.common.helper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DynamicObjectUtilTest {

    @Test
    void toDisplayNameNamesTheStoredFields() {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "ORG01");
        SaveServiceHelper.save(new DynamicObject[]{org});
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fgptas_test_bill");
        bill.set("billno", "BX-001");
        bill.set("org", org);
        // Two entry rows, so two separate objects are expected, 120.5 and 30; BigDecimal("30") has
        // scale 0 and prints without decimals.
        bill.getDynamicObjectCollection("expenseentry").addNew().set("amount", new BigDecimal("120.5"));
        bill.getDynamicObjectCollection("expenseentry").addNew().set("amount", new BigDecimal("30"));
        SaveServiceHelper.save(new DynamicObject[]{bill});

        // A comma-separated field list where a dotted name reaches into a referenced object or an
        // entry row.
        String text = DynamicObjectUtil.toDisplayName("billno,org.number,expenseentry.amount", "fgptas_test_bill",
                bill.getPkValue());

        assertTrue(text.contains("{\"单据编号\":\"BX-001\",\"组织.编码\":\"ORG01\"}"), text);
        assertTrue(text.contains("{\"费用明细.金额\":120.5}"), text);
        assertTrue(text.contains("{\"费用明细.金额\":30}"), text);
    }
}
