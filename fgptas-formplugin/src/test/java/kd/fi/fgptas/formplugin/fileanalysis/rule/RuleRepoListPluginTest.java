/*
 * Tests that the rule repository list turns each rule's mappings into display names: a
 * bos_entityobject mapping keyed by entity number shows as the related bill, and an
 * fgptas_attachtemplate mapping keyed by the template's primary key shows as the related template.
 */
package kd.fi.fgptas.formplugin.fileanalysis.rule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.form.FormHost;
import kd.fi.fgptas.formplugin.Fx;

class RuleRepoListPluginTest {

    @Test
    void listShowsTheBillsAndTemplatesOfTheRuleMappings() {
        FormHost host = Fx.host();
        Fx.seed("bos_entityobject", "number", "er_tripreimbursebill", "name", "差旅报销单");
        Object template = Fx.seed("fgptas_attachtemplate", "number", "taxi", "name", "出租车票");
        DynamicObject repo = BusinessDataServiceHelper.newDynamicObject("fgptas_rule_repo");
        repo.set("number", "ER0013");
        for (String[] mapping : Arrays.asList(new String[]{"bos_entityobject", "er_tripreimbursebill"},
                new String[]{"fgptas_attachtemplate", template.toString()})) {
            DynamicObject row = repo.getDynamicObjectCollection("rule_mapping").addNew();
            row.set("type", mapping[0]);
            row.set("primary_key", mapping[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{repo});

        // Joining the recorded lines lets a single contains check find both names on one list row.
        String shown = String.join("\n", host.open("fgptas_rule_repo_list", null, null).getRecords());

        assertTrue(shown.contains("related_sense=差旅报销单, related_template=出租车票"), shown);
    }
}
