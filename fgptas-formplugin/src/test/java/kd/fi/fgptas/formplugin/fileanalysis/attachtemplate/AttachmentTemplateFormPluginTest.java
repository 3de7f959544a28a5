/*
 * Tests the attachment-template form with its tree of element groups: groups are added in a child
 * form opened from the tree, a duplicate group number gets a tip, and only groups whose template
 * is saved persist. The saved element rows include rows the test never adds, which come with the
 * template's default groups.
 */
package kd.fi.fgptas.formplugin.fileanalysis.attachtemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.form.FormHost;
import kd.fi.fgptas.formplugin.Fx;

class AttachmentTemplateFormPluginTest {

    @Test
    void savesRowsOfDefaultAndAddedGroupsAndDropsGroupsLeftUnsaved() {
        FormHost host = Fx.host();
        FormView view = host.open("fgptas_attachtemplate", null, null);
        host.doOperation("newentry");
        host.setValue("auditelementno", "amount", 0);
        host.setValue("auditelementname", "金额", 0);
        addGroup(host, "header");
        // The number header is refused as a duplicate, so the same child form is given detail
        // before it is confirmed.
        assertTrue(host.current().getRecords().contains("[fgptas_auditelement_group] tip: 分组编号已存在。"));
        host.setValue("number", "detail", -1);
        host.click("btnok");
        host.close();
        host.doOperation("newentry");
        host.setValue("auditelementno", "item", 0);
        host.setValue("auditelementname", "明细项", 0);

        assertTrue(host.doOperation("save").isSuccess());
        // The rows other and seal are not entered here, and sorting makes the check independent of
        // row order.
        assertEquals(Arrays.asList("amount", "item", "other", "seal"), BusinessDataServiceHelper.loadSingle(view.getModel()
                .getDataEntity().getPkValue(), "fgptas_attachtemplate").getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("auditelementno")).sorted().collect(Collectors.toList()));

        addGroup(host, "tmp");
        host.close();
        host.close();
        // The group tmp was added but its template was left unsaved, so it must not be among the
        // three stored groups.
        assertEquals(3, QueryServiceHelper.query("fgptas_auditelement_group", "id", null).size());
    }

    /**
     * Clicking the entry node first makes the add button create the group under that node.
     */
    private static void addGroup(FormHost host, String number) {
        host.treeNodeClick("treeviewap", "entry");
        host.click("tree_add");
        host.setValue("number", number, -1);
        host.setValue("name", "分组" + number, -1);
        host.click("btnok");
    }
}
