/*
 * Exercises the audit-configuration form: the save check on the total length of the audit
 * elements, the tip and rollback when the chosen entity is changed, and how the header entity and
 * a picked rule pass between the main form and its rule and text-editor child forms. Values are
 * set through the form host with -1 for header fields and a row index for entry fields.
 */
package kd.fi.fgptas.formplugin.fileanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.form.FormHost;
import kd.fi.fgptas.formplugin.Fx;

class AuditConfigPluginTest {

    @Test
    void refusesToSaveElementsOfMoreThan1000CharactersAndSaves1000() {
        // This test builds its own request context with user 1001 and a bare form host.
        RequestContext ctx = new RequestContext();
        ctx.setUserId("1001");
        RequestContext.set(ctx);
        FormHost host = new FormHost();
        FormView view = host.open("fgptas_auditconfig", null, null);
        host.setValue("name", "差旅报销审核", -1);
        host.doOperation("newentry");
        host.setValue("element", String.join("", Collections.nCopies(600, "a")), 0);
        host.doOperation("newentry");
        host.setValue("element", String.join("", Collections.nCopies(401, "b")), 1);

        // The rows hold 600 and 401 characters, 1001 in total and one over the limit, so save
        // fails with the limit error.
        assertFalse(host.doOperation("save").isSuccess());
        assertTrue(view.getRecords().contains("[fgptas_auditconfig] error: 保存失败，审核要素总字符数不得多于1000字符。"));

        // Cutting row 1 to 400 characters gives exactly 1000, which must pass, so the limit is
        // inclusive.
        host.setValue("element", String.join("", Collections.nCopies(400, "b")), 1);
        assertTrue(host.doOperation("save").isSuccess());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(), "fgptas_auditconfig");
        assertEquals("差旅报销审核", saved.getString("name"));
        assertEquals(1000, saved.getDynamicObjectCollection("entryentity").stream().mapToInt(r -> r.getString("element").length()).sum());
    }

    @Test
    void keepsEntityWhenNewOneDoesNotExistAndPicksRowRuleInElementRuleForm() {
        FormHost host = Fx.host();
        Fx.seed("bos_entityobject", "number", "bos_user", "name", "人员");
        Fx.seed("bos_entityobject", "number", "no_bill", "name", "无");
        FormView view = host.open("fgptas_auditconfig", null, null);
        host.setValue("entityobject", "bos_user", -1);
        // The second change is expected to be refused with a tip naming no_bill, which leaves the
        // entity set by the first change.
        host.setValue("entityobject", "no_bill", -1);
        assertTrue(view.getRecords().stream().anyMatch(l -> l.startsWith("[fgptas_auditconfig] tip: ") && l.contains("no_bill")));
        assertEquals("bos_user", view.getModel().getDataEntity().getString("entityobject.number"));

        host.entryRowClick("entryentity", 0);
        host.click("rule");
        // The rule form opened from row 0 receives the header entity's number as its entityNumber
        // parameter.
        assertEquals("bos_user", host.current().getFormShowParameter().getCustomParam("entityNumber"));
        Map<String, String> picked = new HashMap<>();
        picked.put("rule", "金额大于0");
        picked.put("rule_be", "{\"amount\":0}");
        // Both returned values, the rule text and its rule_be expression, must land in the clicked
        // row 0.
        host.returnFromChild(picked);
        assertEquals("金额大于0", view.getModel().getValue("rule", 0));
        assertEquals("{\"amount\":0}", view.getModel().getValue("rule_be", 0));
    }

    @Test
    void keepsRiskRuleWhenTextEditorClosesWithoutConfirm() {
        FormHost host = Fx.host();
        FormView view = host.open("fgptas_auditconfig", null, null);
        host.doOperation("newentry", "riskentry");
        host.setValue("item_rule", "金额不超标", 0);
        host.entryRowClick("riskentry", 0);
        host.click("item_rule");
        // Closing the text editor without its confirm button must leave the row's rule text as it
        // was.
        host.close();
        assertEquals("金额不超标", view.getModel().getValue("item_rule", 0));
    }
}
