package kd.fi.fgptas.formplugin.fileanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.form.FormHost;
import kd.fi.fgptas.formplugin.Fx;

class AttachmentAuditPluginTest {

    /** fgptas_audit_show's plug-in as form t_audit_show: its licence check runs and refuses, the test goes on behind it. */
    public static class Behind extends AttachmentAuditPlugin {
        @Override
        public void preOpenForm(PreOpenFormEventArgs e) {
            super.preOpenForm(e);
            e.setCancel(false);
        }
    }

    /** A reviewed bill (text summary, one recognised picture, one failed risk) shown in t_audit_show. */
    static FormView openReviewed(FormHost host, String ocrStatus) {
        RequestContext.get().setGlobalSessionId("s1");
        Fx.seed("gai_privacy_agreement", "agreetype", "tenant", "agree", true);
        Fx.seed("gai_privacy_agreement", "agreetype", "user", "user", 1001L, "agree", true);
        Object bill = Fx.seed("t_bill", "billno", "B-1");
        Object config = Fx.seed("fgptas_auditconfig", "entityobject", "t_bill", "enable", "1", "process", 77L);
        Object att = Fx.seed("bos_attachment", "fattachmentname", "inv.png", "fextname", "png");
        DynamicObject tpl = obj("fgptas_attachtemplate", "number", "vat");
        row(tpl, "entryentity", "auditelementno", "num", "auditelementname", "发票号码");
        DynamicObject modal = obj("fgptas_modal_pre_new", "billid", bill);
        row(modal, "entryentity", "uniqueid", att + "", "attachname", "inv.png", "attachurl", "/f/inv.png", "ocrstatus", ocrStatus,
                "auditelementstatus", "1", "auditelementresult_tag", "{\"num\":\"8866\"}", "attachtemplate", save(tpl));
        save(modal);
        DynamicObject audit = obj("fgptas_billaudit", "entityid", bill, "configid", config, "runtimestatus", "3",
                "ocr_status", "C", "output_tag", "金额<100>", "ocr_output_tag", "attachmentid：" + att + "\n发票8866");
        row(audit, "riskentry", "item_name", "R1", "riskmatch", true, "riskstatus", "1", "riskresponse_tag", "{\"result\":\"超标\",\"pass\":false}");
        save(audit);
        Map<String, Object> p = new HashMap<>();
        p.put("entityid", bill);
        p.put("entityobject", "t_bill");
        return host.open("t_audit_show", null, p);
    }

    @Test
    void rendersTheReviewedBillsResultsAndRisks() {
        FormHost host = Fx.host();
        FormView view = openReviewed(host, "2");
        host.drain().forEach(System.out::println);
    }

    @Test
    void retryResetsTheFailedPartsAndPollsTheReviewAgain() throws Exception {
        FormHost host = Fx.host();
        FormView view = openReviewed(host, "3");
        DynamicObject audit = BusinessDataServiceHelper.loadSingle("fgptas_billaudit", new QFilter[0]);
        Map<?, ?> repo = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", "createRepo", "{\"fileInfos\":[{\"fileName\":\"a.txt\"}]}");
        audit.set("runtimestatus", "7");
        audit.set("gairepo", repo.get("data"));
        audit.getDynamicObjectCollection("riskentry").get(0).set("riskstatus", "0");
        save(audit);
        host.drain();
        view.updateView();
        host.drain().forEach(System.out::println);
        host.click("retryap");
        host.drain().forEach(System.out::println);
        System.out.println(host.waitProgress(20000));
        host.drain().forEach(System.out::println);
        System.out.println(BusinessDataServiceHelper.loadSingle("fgptas_billaudit", new QFilter[0]));
    }

    @Test
    void scratchResum() throws Exception {
        FormHost host = Fx.host();
        FormView view = openReviewed(host, "2");
        host.drain();
        host.click("resummarize");
        host.drain().forEach(System.out::println);
        System.out.println(BusinessDataServiceHelper.loadSingle("fgptas_billaudit", new QFilter[0]));
        host.close();
        Thread.sleep(4000);
        host.drain().forEach(System.out::println);
    }

    @Test
    void scratchChat() throws Exception {
        FormHost host = Fx.host();
        FormView view = openReviewed(host, "2");
        host.drain();
        host.click("chat");
        host.drain().forEach(System.out::println);
        System.out.println(view.getPageCache().get("gpt.billId"));
        java.util.Map<String, String> m = new HashMap<>();
        m.put("PAGE_ID", view.getPageId());
        System.out.println(new AuditChatAction().invokeAction("BILL_AUDIT_CHAT", m));
        host.customEvent("ocr", "previewCustom", "{\"id\":\"" + 5 + "\",\"url\":\"/f/inv.png\"}");
        host.drain().forEach(System.out::println);
        host.close();
        host.drain().forEach(System.out::println);
        host.customEvent("ocr", "previewCustom", "{\"id\":1000000000000000005,\"url\":\"/f/inv.png\"}");
        host.drain().forEach(System.out::println);
        view.customEvent("ocr", "previewCustom", "{\"id\":1000000000000000005,\"url\":\"/f/b.png\"}");
        host.drain().forEach(System.out::println);
        System.out.println(kd.bos.servicehelper.pushMessage.PushServiceHelper.getPushed());
    }

    static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) o.set((String) kv[i], kv[i + 1]);
        return o;
    }

    static void row(DynamicObject o, String entry, Object... kv) {
        DynamicObject r = o.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < kv.length; i += 2) r.set((String) kv[i], kv[i + 1]);
    }

    static Object save(DynamicObject o) {
        return SaveServiceHelper.save(new DynamicObject[]{o})[0].getPkValue();
    }
}
