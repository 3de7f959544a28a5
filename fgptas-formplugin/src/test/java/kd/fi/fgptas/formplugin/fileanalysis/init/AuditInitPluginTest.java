/*
 * Tests the audit initialisation form that picks the language model: its combo lists the active
 * models, and confirming a model change moves the prompts to that model and stores the choice with
 * its change time. A change that fails must still leave the request context's user as it was.
 */
package kd.fi.fgptas.formplugin.fileanalysis.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.form.FormHost;
import kd.fi.fgptas.formplugin.Fx;

class AuditInitPluginTest {

    @Test
    void listsModelsAndSwitchesModelOfItsPromptsAfterConfirmThenSaves() {
        FormHost host = Fx.host();
        Fx.seed("aicc_llm", "number", "qwen", "name", "通义千问", "active", true);
        Fx.seed("gai_prompt", "id", 1929681412017891328L, "number", "preset");
        Fx.seed("gai_prompt", "id", 501L, "number", "img");
        Object pk = Fx.seed("fgptas_audit_init", "llm", "glm", "prompt_img_clarify", 501L, "prompt_text_clarify", 501L,
                "prompt_img", 501L, "prompt_text", 501L, "prompt_risk", 501L);
        FormView view = host.open("fgptas_audit_init", null, null);
        // Only the seeded active model is offered, with a suffix noting that its instance is
        // configured.
        assertTrue(view.getRecords().contains("[fgptas_audit_init] comboItems: llm = [qwen=通义千问（实例已配置）]"));

        host.setValue("llm", "qwen", -1);
        host.itemClick("llm_change");
        host.answerConfirm(true);

        // Two prompts are seeded, and both must carry the new model's name after the switch.
        assertEquals(2, QueryServiceHelper.query("gai_prompt", "id", new QFilter("service_name", "=", "通义千问").toArray()).size());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(pk, "fgptas_audit_init");
        assertEquals("qwen", saved.getString("llm"));
        // The change is stored without a separate save operation, and its time is recorded.
        assertNotNull(saved.getDate("llm_change_time"));
    }

    @Test
    void restoresTheUsersContextWhenTheModelServiceFails() {
        FormHost host = Fx.host();
        Object fgptasUser = Fx.seed("bos_user", "number", "gpt", "name", "GPT助手");
        // The value gone names a model that was never seeded, which makes the model service fail
        // on confirm.
        Fx.seed("fgptas_audit_init", "llm", "gone", "fgptasuser", fgptasUser);
        host.open("fgptas_audit_init", null, null);
        host.itemClick("llm_change");

        assertThrows(KDBizException.class, () -> host.answerConfirm(true));
        // After the exception the context's user must be 1001 again, so any user switch made
        // during the change is undone on failure.
        assertEquals("1001", RequestContext.get().getUserId());
    }
}
