/*
 * Drives the attachment-review form t_audit_show through the stub form host, with a reviewed bill
 * seeded by openReviewed. The tests check what the page renders, how a retry of a partly failed
 * audit resets the stored statuses and shows the loading state, and what is shown once the
 * pre-processing records are deleted. Each test starts from Fx.host(), so the store is empty and
 * the user is 1001.
 */
package kd.fi.fgptas.formplugin.fileanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.form.FormHost;
import kd.bos.threads.ThreadPool;
import kd.fi.fgptas.formplugin.Fx;

class AttachmentAuditPluginTest {

    /** fgptas_audit_show's plug-in in form t_audit_show: its licence check runs and refuses; the test goes on behind it. */
    public static class Behind extends AttachmentAuditPlugin {
        @Override
        public void preOpenForm(PreOpenFormEventArgs e) {
            // super runs the licence check, which cancels the opening.
            super.preOpenForm(e);
            // Only the cancel flag is cleared; whatever else super set on the event stays.
            e.setCancel(false);
        }
    }

    /**
     * Opened with ocr status 2, the page must list the risk, the attachment with its OCR text, the
     * custom control's HTML and the final visibility states.
     */
    @Test
    void rendersTheReviewedBillsResultsAndRisks() {
        FormHost host = Fx.host();
        String shown = String.join("\n", openReviewed(host, "2").getRecords());

        // R1 comes from the seeded risk row; its response JSON supplies pass=false and the detail
        // 超标.
        assertTrue(shown.contains("riskWarningList=[{name=R1, pass=false, detail=超标}], attachs=[{attpk="), shown);
        assertTrue(shown.contains("attachname=inv.png}], displayType=0, ocr=attachmentid："), shown);
        assertTrue(shown.contains("data: attachment_custom_ctrl = {methodName=setData, value=<div"), shown);
        // The record list must end with error, retry and loading hidden and the tool, chat and
        // resummarize parts shown.
        assertTrue(shown.endsWith("flex_error = false\n[t_audit_show] visible: retryap = false\n[t_audit_show] visible: flex_loading = false\n"
                + "[t_audit_show] visible: flex_tool = true\n[t_audit_show] visible: chat = true\n[t_audit_show] visible: resummarize = true"), shown);
    }

    /**
     * Turns the seeded audit into a failed one with a knowledge repo, checks the error tips and
     * the retry button, then clicks retry and checks the store and the loading display.
     */
    @Test
    void retryResetsTheFailedPartsAndShowsTheReviewRunning() throws Exception {
        FormHost host = Fx.host();
        // Opened with ocr status 3 for this attachment.
        FormView view = openReviewed(host, "3");
        // An empty filter is enough, since the store holds only the one audit seeded by
        // openReviewed.
        DynamicObject audit = BusinessDataServiceHelper.loadSingle("fgptas_billaudit", new QFilter[0]);
        // The repo created here names a.txt, and the error tip below lists it.
        Map<?, ?> repo = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", "createRepo", "{\"fileInfos\":[{\"fileName\":\"a.txt\"}]}");
        audit.set("runtimestatus", "7");
        audit.set("gairepo", repo.get("data"));
        // Risk status 0 on the only risk row; the retry is expected to clear it.
        audit.getDynamicObjectCollection("riskentry").get(0).set("riskstatus", "0");
        save(audit);
        // Re-renders from the changed record; drain returns the records produced since the last
        // drain.
        view.updateView();
        List<String> shown = host.drain();
        // The tip lists the repo file as text:a.txt and the attachment inv.png.
        assertTrue(shown.contains("[t_audit_show] tips: err_msg = text:a.txt\ninv.png"), shown.toString());
        assertTrue(shown.contains("[t_audit_show] visible: retryap = true"));

        host.click("retryap");
        audit = BusinessDataServiceHelper.loadSingle("fgptas_billaudit", new QFilter[0]);
        // After retry the run status is 1 and the OCR status C.
        assertEquals("1 C", audit.getString("runtimestatus") + " " + audit.getString("ocr_status"));
        assertNull(audit.getDynamicObjectCollection("riskentry").get(0).getString("riskstatus"));
        shown = host.drain();
        assertTrue(shown.contains("[t_audit_show] visible: flex_loading = true"));
        assertTrue(shown.contains("[t_audit_show] progress: progressbarap = start"));
        // Waits until the thread pool is empty, so background work started by the retry finishes
        // before the next test resets the store.
        host.close();
        while (ThreadPool.pending() > 0) Thread.sleep(50);
    }

    /**
     * Deletes all pre-processing records after opening; the re-rendered page must show no
     * attachments but still the stored OCR text.
     */
    @Test
    void showsTheRecognisedTextOfABillWithoutPreProcessingRecord() {
        FormHost host = Fx.host();
        FormView view = openReviewed(host, "2");
        DeleteServiceHelper.delete("fgptas_modal_pre_new", new QFilter[0]);
        // Discards the records from opening, so only the re-render is checked.
        host.drain();
        view.updateView();
        String shown = String.join("\n", host.drain());
        assertTrue(shown.contains("attachs=[], displayType=0, ocr=attachmentid："), shown);
    }

    /** A reviewed bill (a text summary, one recognised picture, one risk found) shown in t_audit_show. */
    static FormView openReviewed(FormHost host, String ocrStatus) {
        // The form reads a global session id, so one is set first.
        RequestContext.get().setGlobalSessionId("s1");
        // Agreements for the tenant and for user 1001, the user set by Fx.host.
        Fx.seed("gai_privacy_agreement", "agreetype", "tenant", "agree", true);
        Fx.seed("gai_privacy_agreement", "agreetype", "user", "user", 1001L, "agree", true);
        Object bill = Fx.seed("t_bill", "billno", "B-1");
        // An enabled config on t_bill with process 77.
        Object config = Fx.seed("fgptas_auditconfig", "entityobject", "t_bill", "enable", "1", "process", 77L);
        Object att = Fx.seed("bos_attachment", "fattachmentname", "inv.png", "fextname", "png");
        // Template vat with one audit element, num, named 发票号码.
        DynamicObject tpl = obj("fgptas_attachtemplate", "number", "vat");
        row(tpl, "entryentity", "auditelementno", "num", "auditelementname", "发票号码");
        DynamicObject modal = obj("fgptas_modal_pre_new", "billid", bill);
        // The entry's uniqueid is the attachment's key as text; its audit element result gives num
        // the value 8866.
        row(modal, "entryentity", "uniqueid", att + "", "attachname", "inv.png", "attachurl", "/f/inv.png", "ocrstatus", ocrStatus,
                "auditelementstatus", "1", "auditelementresult_tag", "{\"num\":\"8866\"}", "attachtemplate", save(tpl));
        save(modal);
        // The OCR output starts with attachmentid： and the attachment key, which the render tests
        // look for.
        DynamicObject audit = obj("fgptas_billaudit", "entityid", bill, "configid", config, "runtimestatus", "3",
                "ocr_status", "C", "output_tag", "金额<100>", "ocr_output_tag", "attachmentid：" + att + "\n发票8866");
        // One matched risk, R1, with status 1 and a failing response.
        row(audit, "riskentry", "item_name", "R1", "riskmatch", true, "riskstatus", "1", "riskresponse_tag", "{\"result\":\"超标\",\"pass\":false}");
        save(audit);
        // Opens the form for the seeded bill.
        return host.open("t_audit_show", null, params(bill));
    }

    /**
     * Open parameters naming the bill's id and entity.
     */
    static Map<String, Object> params(Object bill) {
        Map<String, Object> p = new HashMap<>();
        p.put("entityid", bill);
        p.put("entityobject", "t_bill");
        return p;
    }

    /**
     * Builds an unsaved object from alternating field names and values.
     */
    static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) o.set((String) kv[i], kv[i + 1]);
        return o;
    }

    /**
     * Adds one row to the named entry of an unsaved object and fills it from alternating field
     * names and values.
     */
    static void row(DynamicObject o, String entry, Object... kv) {
        DynamicObject r = o.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < kv.length; i += 2) r.set((String) kv[i], kv[i + 1]);
    }

    /**
     * Saves one object and returns the primary key of the saved copy.
     */
    static Object save(DynamicObject o) {
        return SaveServiceHelper.save(new DynamicObject[]{o})[0].getPkValue();
    }
}
