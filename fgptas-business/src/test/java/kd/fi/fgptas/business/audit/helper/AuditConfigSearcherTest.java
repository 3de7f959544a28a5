/*
 * Checks that AuditConfigSearcher.search returns the enabled audit config whose start rule matches
 * a stored bill, and null when none matches. Two configs on test_expense_bill require amount >
 * 1000 and amount > 100; bills of 500 and 50 are searched against them.
 */
package kd.fi.fgptas.business.audit.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AuditConfigSearcherTest {

    private static DynamicObject save(DynamicObject object) {
        return SaveServiceHelper.save(new DynamicObject[]{object})[0];
    }

    private static DynamicObject bill(int amount) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("test_expense_bill");
        bill.set("billno", "BX-" + amount);
        bill.set("amount", new BigDecimal(amount));
        return save(bill);
    }

    /**
     * Builds an enabled config whose start rule is a JSON object whose condition value is itself a
     * JSON string, hence the doubled escaping. That string holds one filterRow: amount >
     * minAmount.
     */
    private static long config(String name, int minAmount) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("fgptas_auditconfig");
        config.set("name", name);
        config.set("entityobject", "test_expense_bill");
        config.set("enable", "1");
        config.set("start_rule_be_tag", "{\"condition\":\"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"amount\\\","
                + "\\\"compareType\\\":\\\">\\\",\\\"value\\\":[{\\\"value\\\":\\\"" + minAmount + "\\\"}]}]}\"}");
        return save(config).getLong("id");
    }

    @Test
    void choosesConfigWhoseStartRuleMatchesBill() {
        config("大额", 1000);
        long medium = config("中额", 100);

        // 500 passes > 100 but not > 1000, so only the 中额 config matches.
        assertEquals(medium, new AuditConfigSearcher().search(bill(500)).getLong("id"));
        // 50 passes neither threshold, so no config is found.
        assertNull(new AuditConfigSearcher().search(bill(50)));
    }
}
