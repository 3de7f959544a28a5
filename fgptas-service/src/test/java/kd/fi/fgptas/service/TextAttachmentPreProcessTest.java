/*
 * Runs BillAuditService.gptAudit in process over a bill with text and PDF attachments, then checks
 * how those attachments were pre-processed. seed empties the store and points file storage at a
 * JUnit temp folder. It starts a loopback HTTP server that serves as the OCR endpoint and sets a
 * request context. It then saves a user, KM config, OCR system, prompts, two attachment templates
 * and the bill with its attachments. result reduces the pre-process record to one string for
 * comparison. The three tests cover the KM form being present, an unreadable second scanned page,
 * and the RAG path without the KM form, where the output is written later and has to be polled.
 */
package kd.fi.fgptas.service;

import static kd.fi.fgptas.service.BillAuditPreProcessTest.attach;
import static kd.fi.fgptas.service.BillAuditPreProcessTest.call;
import static kd.fi.fgptas.service.BillAuditPreProcessTest.pre;
import static kd.fi.fgptas.service.BillAuditPreProcessTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.host.ConsoleHost;
import kd.bos.stub.http.LoopbackServer;

/** BillAuditService pre-processes text attachments through the KM (KmBillAudit), or through RagBillAudit without it. */
class TextAttachmentPreProcessTest {
    /**
     * KM is the form number registered in bos_formmeta, the number of the KM config, and the
     * entity whose status result() reads.
     */
    static final String BILL = "test_review_bill", KM = "fgptas_km_audit_gp";
    /**
     * The expected entry for the contract template has the form "template|KM status|audit
     * elements". doc_no holds "header.<element name>|<matching line>", and sealentry holds the
     * seal text.
     */
    static final String CONTRACT = "contract|C|{\"doc_no\":\"header.合同编号|合同编号: HT-001\",\"sealentry\":[{\"other\":\"\",\"seal\":\"某某公司财务专用章\"}]}";
    /**
     * Static, so one folder is shared by every test in the class and serves as the file-storage
     * root.
     */
    @TempDir
    static Path files;

    static long seed(boolean km, String scanPage2) throws Exception {
        DataStore.reset();
        System.setProperty("fgptas.stub.filesRoot", files.toString());
        // putIfAbsent keeps any port that is already set outside the test; "0" is used only when
        // none is.
        System.getProperties().putIfAbsent("fgptas.stub.port", "0");
        // The server must be running before LoopbackServer.url() is read for the OCR config below.
        LoopbackServer.start();
        RequestContext ctx = new RequestContext();
        ctx.setUserId("1");
        ctx.setTenantId("t");
        ctx.setAccountId("a");
        ctx.setGlobalSessionId("s1");
        // A context with a global session id also registers that session when it is set.
        RequestContext.set(ctx);
        save("bos_user", "id", 1L, "name", "u");
        // Only with km does the KM form exist; ragWithoutKmForm passes false to take the path
        // without it.
        if (km) {
            save("bos_formmeta", "id", KM, "number", KM);
        }
        save("bos_knl_kmconfig", "number", KM, "indexmethod", "BGE_M3");
        save("idi_param_config", "param_key", "ocr_system", "param_val", "BD");
        // The OCR system points at the loopback server's /baidu path. Its pk is reused below as
        // the contract template's sealocrsys.
        Object bd = save("fgptas_ocrsys_config", "number", "BD", "url", LoopbackServer.url() + "/baidu", "clientid", "id",
                "clientsecret", "s", "plugin", "kd.fi.fgptas.business.audit.strategy.impl.BaiDuOcr").getPkValue();
        // The clarify prompt passes the input through unchanged, and prompt_text wraps it as
        // {"doc_no": input}. That is why the expected doc_no values hold the raw matched text.
        save("fgptas_audit_init", "fgptasuser", 1L, "prompt_text_clarify", save("gai_prompt", "template", "${input}").getPkValue(),
                "prompt_text", save("gai_prompt", "template", "{\"doc_no\":\"${input}\"}").getPkValue());
        // The contract template extracts elements and also has seal OCR through the BD system. The
        // receipt template only extracts. Each gets one element row, doc_no, named after the label
        // found in its attachment.
        template(save("fgptas_attachtemplate", "number", "contract", "isextract", true, "issealocr", true, "sealocrsys", bd,
                "pageoptions", "A"), "合同编号");
        template(save("fgptas_attachtemplate", "number", "receipt", "isextract", true), "收据号");
        long bill = save(BILL, "billno", "BX-9", "creator", 1L).getLong("id");
        // The line "合同编号: HT-001" matches the contract template's element name and reappears in
        // CONTRACT.
        attach(BILL, bill, "contract.txt", "合同编号: HT-001\n\n金额: 500\nseal: 某某公司财务专用章".getBytes(StandardCharsets.UTF_8));
        if (km) {
            // The receipt PDF is attached only in KM runs. scanPage2 supplies the text after the
            // "---" marker, and null gives "-", which unreadableScannedPage relies on.
            attach(BILL, bill, "receipt.pdf", ConsoleHost.pdf("收据号: SJ-7\n---\n" + (scanPage2 == null ? "-" : scanPage2), true));
        }
        return bill;
    }

    /**
     * Adds one element row and saves t again. t already has a pk, so this updates the record saved
     * by the caller instead of adding a new one.
     */
    static void template(DynamicObject t, String element) {
        DynamicObject e = t.getDynamicObjectCollection("entryentity").addNew();
        e.set("auditelementno", "doc_no");
        e.set("auditelementname", element);
        SaveServiceHelper.save(new DynamicObject[]{t});
    }

    /** header status, then per entry "template|KM status|audit elements". */
    static String result(long bill) {
        StringBuilder out = new StringBuilder(pre(bill).getString("status"));
        for (DynamicObject e : pre(bill).getDynamicObjectCollection("entryentity")) {
            // The KM record is looked up by the entry's kmid. When none exists, the string shows
            // "null" for the status.
            DynamicObject km = QueryServiceHelper.queryOne(KM, "status", new QFilter[]{new QFilter("id", "=", e.getLong("kmid"))});
            // attachtemplate.number is a dotted path through the basedata reference to the
            // template.
            out.append(' ').append(e.getString("attachtemplate.number")).append('|').append(km == null ? null : km.get("status"))
                    .append('|').append(e.getString("auditelementresult_tag"));
        }
        return out.toString();
    }

    @Test
    void km() throws Exception {
        // Page 2 reads "金额: 880". The expected receipt doc_no holds the page 1 line and this text,
        // separated by an escaped newline.
        long bill = seed(true, "金额: 880");
        call("BillAuditService", "gptAudit", BILL, bill, false);
        assertEquals("2 " + CONTRACT + " receipt|C|{\"doc_no\":\"header.收据号|收据号: SJ-7\\n金额: 880\"}", result(bill));
        Object kmId = pre(bill).getDynamicObjectCollection("entryentity").get(0).get("kmid");
        // The KM record's attachment panel must hold a file that the file service can open from
        // its relative url.
        Object path = AttachmentServiceHelper.getAttachmentsForApi(KM, kmId).get("attachmentpanelap").get(0).get("relativeUrl");
        assertNotNull(FileServiceFactory.getAttachmentFileService().getInputStream((String) path));
    }

    @Test
    void unreadableScannedPage() throws Exception {
        long bill = seed(true, null);
        call("BillAuditService", "gptAudit", BILL, bill, false);
        // Header status 3. The contract still succeeds, but the receipt has no KM record and no
        // element result.
        assertEquals("3 " + CONTRACT + " receipt|null|null", result(bill));
        // The failure is reported through IModalPreProcessService with errorCode "10021".
        assertEquals("10021", ((Map<?, ?>) call("IModalPreProcessService", "getPreProcessResult", bill)).get("errorCode"));
        // The OCR result stored for page 2 must contain the text "282810".
        assertTrue(QueryServiceHelper.queryOne("fgptas_multipdf_orc_res", "ocrresult_tag", new QFilter[]{
                new QFilter("pagenum", "=", 2)}).getString("ocrresult_tag").contains("282810"));
    }

    @Test
    void ragWithoutKmForm() throws Exception {
        long bill = seed(false, null);
        // Privacy agreements are saved for both the tenant and user 1, both agreed.
        save("gai_privacy_agreement", "agreetype", "tenant", "agree", true);
        save("gai_privacy_agreement", "agreetype", "user", "user", 1L, "agree", true);
        // The audit config binds BILL to user 1 through the creator field. Its prompt
        // "${input}=${repo}" explains the expected output: the element name, "=", then the text
        // from contract.txt.
        DynamicObject config = save("fgptas_auditconfig", "name", "n", "entityobject", BILL, "enable", "1", "userkey", "creator",
                "fgptasuser", 1L, "index_method", "m", "embbeding_timeout", 100, "prompt", save("gai_prompt", "template", "${input}=${repo}").getPkValue());
        // One element row, 合同编号, with a file type of type "1".
        DynamicObject row = config.getDynamicObjectCollection("entryentity").addNew();
        row.set("element", "合同编号");
        row.set("filetype", save("fgptas_filetype", "type", "1"));
        SaveServiceHelper.save(new DynamicObject[]{config});
        call("BillAuditService", "gptAudit", BILL, bill, false);
        String out = "";
        // Polls up to 50 times, 100 ms apart (about 5 s), because the output is written after
        // gptAudit returns. queryOne with no filter reads a single fgptas_billaudit record.
        for (int i = 0; i < 50 && out.isEmpty(); i++, Thread.sleep(100)) {
            out = QueryServiceHelper.queryOne("fgptas_billaudit", "output_tag", null).getString("output_tag");
        }
        // The actual output is the failure message.
        assertTrue(out.startsWith("合同编号=contract.txt:\n合同编号: HT-001"), out);
    }
}
