/*
 * Checks RuleSearcher.ruleSearch against a saved test_expense_bill: a stored condition string is
 * matched against the bill's field values by primary key. One condition holds for the bill and one
 * does not.
 */
package kd.fi.fgptas.business.audit.helper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RuleSearcherTest {

    /**
     * Wraps one filterRow (field, compare type, single value) in a JSON string nested inside the
     * condition key, the same shape the audit configs store.
     */
    private static String rule(String field, String compareType, String value) {
        return "{\"condition\":\"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"" + field + "\\\",\\\"compareType\\\":\\\""
                + compareType + "\\\",\\\"value\\\":[{\\\"value\\\":\\\"" + value + "\\\"}]}]}\"}";
    }

    @Test
    void matchesBillAgainstStoredCondition() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("test_expense_bill");
        bill.set("billno", "BX-RULE-1");
        bill.set("amount", new BigDecimal("800"));
        Object pk = SaveServiceHelper.save(new DynamicObject[]{bill})[0].getPkValue();

        // The bill's amount 800 is greater than 500, so the rule matches.
        assertTrue(RuleSearcher.ruleSearch("test_expense_bill", rule("amount", ">", "500"), pk, false));
        // The bill's number is BX-RULE-1, not BX-RULE-2, so this rule fails.
        assertFalse(RuleSearcher.ruleSearch("test_expense_bill", rule("billno", "=", "BX-RULE-2"), pk, true));
    }
}
