/*
 * Checks that the fgptas RuleRepoService, called by name through
 * DispatchServiceHelper.invokeBizService, maps each rule repository id to the ids and numbers of
 * its attachment templates. The helpers save templates and repositories into the data layer. The
 * test then compares the returned map, which is keyed by each repository id as text.
 */
package kd.fi.fgptas.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RuleRepoServiceTest {

    /**
     * Saves one object through the array API and returns the saved copy, whose pk the save has
     * filled in.
     */
    private static DynamicObject save(DynamicObject obj) {
        return SaveServiceHelper.save(new DynamicObject[]{obj})[0];
    }

    private static Object template(String number) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("fgptas_attachtemplate");
        t.set("number", number);
        return save(t).getPkValue();
    }

    /**
     * Each template id becomes one row of multi_template, so the expected template list follows
     * the order of the arguments. The cast requires the rule repository entity to have a Long pk.
     */
    private static long repo(Object... templateIds) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("fgptas_rule_repo");
        for (Object id : templateIds) {
            r.getDynamicObjectCollection("multi_template").addNew().set("fbasedataid_id", id);
        }
        return (Long) save(r).getPkValue();
    }

    /**
     * The shape each template entry is compared against: exactly the keys templateId and
     * templateNumber.
     */
    private static Map<String, Object> info(Object id, String number) {
        Map<String, Object> m = new HashMap<>();
        m.put("templateId", id);
        m.put("templateNumber", number);
        return m;
    }

    @Test
    void returnsTemplatesOfTwoRuleRepos() {
        Object t1 = template("TPL-INV"), t2 = template("TPL-CONTRACT");
        long r1 = repo(t1, t2), r2 = repo(t2);
        Map<String, List<Map<String, Object>>> got = DispatchServiceHelper
                .invokeBizService("fi", "fgptas", "RuleRepoService", "getTemplateByRuleRepoIds", Arrays.asList(r1, r2));
        assertEquals(2, got.size());
        // The result is keyed by the repository id as a string, hence r1 + "". t2 is shared by
        // both repositories and must appear under each one.
        assertEquals(Arrays.asList(info(t1, "TPL-INV"), info(t2, "TPL-CONTRACT")), got.get(r1 + ""));
        assertEquals(Collections.singletonList(info(t2, "TPL-CONTRACT")), got.get(r2 + ""));
    }
}
