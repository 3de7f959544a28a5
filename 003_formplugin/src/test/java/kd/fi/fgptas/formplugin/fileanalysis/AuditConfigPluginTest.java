package kd.fi.fgptas.formplugin.fileanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.form.FormHost;

class AuditConfigPluginTest {

    @Test
    void refusesToSaveElementsOf1000CharactersOrMoreAndSavesFewer() {
        RequestContext ctx = new RequestContext();
        ctx.setUserId("1001");
        RequestContext.set(ctx);
        FormHost host = new FormHost();
        FormView view = host.open("fgptas_auditconfig", null, null);
        host.setValue("name", "差旅报销审核", -1);
        host.doOperation("newentry");
        host.setValue("element", String.join("", Collections.nCopies(600, "a")), 0);
        host.doOperation("newentry");
        host.setValue("element", String.join("", Collections.nCopies(400, "b")), 1);

        assertFalse(host.doOperation("save").isSuccess());
        assertTrue(view.getRecords().contains("[fgptas_auditconfig] error: 保存失败，审核要素总字符数不得多于1000字符。"));

        host.setValue("element", String.join("", Collections.nCopies(399, "b")), 1);
        assertTrue(host.doOperation("save").isSuccess());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(), "fgptas_auditconfig");
        assertEquals("差旅报销审核", saved.getString("name"));
        assertEquals(999, saved.getDynamicObjectCollection("entryentity").stream().mapToInt(r -> r.getString("element").length()).sum());
    }
}
