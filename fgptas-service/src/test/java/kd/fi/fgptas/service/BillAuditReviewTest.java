/*
 * Runs the bill-review flow end to end against in-memory stubs. config() resets the data store,
 * starts the loopback server and sets the current user. It then seeds privacy agreements, an OCR
 * system and an audit config with two elements and two risk items, and bill() adds a test bill
 * with text and/or picture attachments. A review runs AuditProgressTaskV2 synchronously, then
 * reads the stored bill audit either directly or through FileAnalysisService dispatch calls. Each
 * test must call config() before bill(), because bill() reads its creator from the request context
 * that config() sets.
 */
package kd.fi.fgptas.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.http.LoopbackServer;
import kd.fi.fgptas.business.audit.AuditProgressTaskV2;
import kd.fi.fgptas.business.audit.BillAuditResult;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;

class BillAuditReviewTest {
    /**
     * JUnit creates this directory fresh for each test; config() points the fgptas.stub.filesRoot
     * property at it, so each test's stub file storage starts empty.
     */
    @TempDir
    Path files;

    @Test
    void generatesRunsAndReadsTheLlmReviewOfABill() throws Exception {
        // Must come before bill(), which takes its creator from the user that config() puts in the
        // request context.
        DynamicObject config = config();
        DynamicObject bill = bill("note.txt", "inv.png");

        String req = "{\"entityId\":" + bill.getPkValue() + ",\"entityNumber\":\"test_review_bill\"}";
        // generateBillAudit answers a JSON envelope whose data holds the matched config and the id
        // of the bill audit it stored for that bill and config.
        JSONObject data = JSON.parseObject(call("generateBillAudit", req)).getJSONObject("data");
        assertEquals(config.getPkValue(), data.getJSONObject("matchedConfig").getLong("id"));
        // The stored row must be the one the service reported, so generation persists the audit
        // rather than only returning it.
        DynamicObject audit = FGPTASAuditHelper.loadBillAudit(bill.getPkValue(), config.getPkValue());
        assertEquals(audit.getPkValue(), data.getLong("id"));

        audit = review(bill, config);
        // Expected text is the prompt template "要素${input}：${repo}" with ${input} replaced by the
        // first element name 报销金额 and ${repo} by the text attachment's name and content,
        // "note.txt:\n报销金额：100元\n".
        assertEquals("要素报销金额：note.txt:\n报销金额：100元\n", audit.getString("output_tag"));
        assertTrue(audit.getString("ocr_output_tag").startsWith("attachmentid："), audit.getString("ocr_output_tag"));
        // Row 1 is R2, whose filter asks for billno RV-2 while the bill's billno is RV-1; the test
        // expects its response to stay an empty string.
        assertEquals("", audit.getDynamicObjectCollection("riskentry").get(1).getString("riskresponse_tag"));
        JSONObject dto = JSON.parseObject(call("getBillAudit", "{\"entityId\":" + bill.getPkValue()
                + ",\"configId\":" + config.getPkValue() + "}")).getJSONArray("data").getJSONObject(0);
        assertEquals("success", dto.getJSONArray("attachmentAnalysis").getJSONObject(1).getString("status"));
        JSONObject r1 = dto.getJSONArray("riskAnalysis").getJSONObject(0);
        // Traced from the risk prompt: result is R1's item_rule "R1规则" put in for ${input}, and
        // pass is the literal false in the template, so the row reads "R1 1 R1规则 false".
        assertEquals("R1 1 R1规则 false", r1.get("itemName") + " " + r1.get("status") + " " + r1.get("result") + " " + r1.get("pass"));
    }

    /**
     * Runs once without and once with the fgptas_km_audit_gp form metadata row, and expects the
     * same outcome either way.
     */
    @ParameterizedTest(name = "KM form deployed: {0}")
    @ValueSource(booleans = {false, true})
    void reviewsABillWhosePictureIsItsOnlyAttachment(boolean km) throws Exception {
        DynamicObject config = config();
        if (km) {
            // Saving a bos_formmeta row with this number makes the form look deployed to code that
            // checks for it.
            save("bos_formmeta", "id", "fgptas_km_audit_gp", "number", "fgptas_km_audit_gp");
        }
        DynamicObject audit = review(bill("inv.png"), config);
        // One concatenated string checks run status, OCR status and the first risk status at once;
        // the same "4 C 1" is expected for both parameter values.
        assertEquals("4 C 1", audit.getString("runtimestatus") + " " + audit.getString("ocr_status") + " "
                + audit.getDynamicObjectCollection("riskentry").get(0).getString("riskstatus"));
    }

    @Test
    void reviewOfABillWithoutPicturesEndsWithNoAttachmentForThem() throws Exception {
        DynamicObject config = config();
        DynamicObject bill = bill("note.txt");
        DynamicObject audit = review(bill, config);
        // A text-only bill ends with run status 3, and the first risk item is still run.
        assertEquals("3 1", audit.getString("runtimestatus") + " " + audit.getDynamicObjectCollection("riskentry").get(0).getString("riskstatus"));
        JSONObject dto = JSON.parseObject(call("getBillAudit", "{\"entityId\":" + bill.getPkValue()
                + ",\"configId\":" + config.getPkValue() + "}")).getJSONArray("data").getJSONObject(0);
        JSONArray parts = dto.getJSONArray("attachmentAnalysis");
        // With no pictures, the analysis holds a single part, and that part is of type text.
        assertEquals("1 text", parts.size() + " " + parts.getJSONObject(0).getString("type"));
    }

    @Test
    void pictureReviewWithoutPicturePromptEndsWithItsError() throws Exception {
        DynamicObject config = config();
        // The picture prompt is cleared and the config saved again before the bill exists, so the
        // review sees a config without it.
        config.set("prompt_img", null);
        SaveServiceHelper.save(new DynamicObject[]{config});
        DynamicObject bill = bill("inv.png");
        // Calls BillAuditHelper.process directly instead of through the task, so the error comes
        // back in the returned result.
        BillAuditResult result = BillAuditHelper.process(new BillAuditHelperParam().entityId(bill.getPkValue())
                .entityNumber("test_review_bill").configIds(Collections.singletonList((Long) config.getPkValue())));
        assertEquals(AuditErrorCode.NO_OCR_PROMPT.getCode(), result.getError().getCode());
    }

    @Test
    void pictureReviewIsKeptWhileTheTextPartIsNotFinished() throws Exception {
        DynamicObject config = config();
        save("bos_formmeta", "id", "fgptas_km_audit_gp", "number", "fgptas_km_audit_gp");
        DynamicObject bill = bill("note.txt", "inv.png");
        // Runs the task once and reads the audit at once without polling, so the text part can
        // still be unfinished.
        new AuditProgressTaskV2("no-page", new BillAuditHelperParam().entityId(bill.getPkValue())
                .entityNumber("test_review_bill").configIds(Collections.singletonList((Long) config.getPkValue()))).run();
        DynamicObject audit = FGPTASAuditHelper.loadBillAudit(bill.getPkValue(), config.getPkValue());
        // Run status 0 while the OCR status is already C: the picture result is stored before the
        // whole review ends.
        assertEquals("0 C", audit.getString("runtimestatus") + " " + audit.getString("ocr_status"));
        assertTrue(audit.getString("ocr_output_tag").startsWith("attachmentid："), audit.getString("ocr_output_tag"));
    }

    @Test
    void ragReviewKeepsThePicturesOfTheImageSystem() throws Exception {
        DynamicObject config = config();
        DynamicObject bill = bill("note.txt");
        // The image-system file content is uploaded under /img/inv.png; both scan-file rows below
        // point at that path.
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("inv.png", "/img/inv.png",
                new ByteArrayInputStream("type: vat_invoice\nInvoiceNum: 8866".getBytes(StandardCharsets.UTF_8))));
        // The image-system config targets the loopback server's /fpy path, so its HTTP calls stay
        // in-process.
        save("imgsys_config", "number", "FPY", "imageurl", LoopbackServer.url() + "/fpy", "clientid", "c",
                "clientsecret", "s", "enable", true);
        save("imgsys_scanfile", "billno", "IMG-1", "fileid", "f1", "filename", "inv.png", "fscantype", 1, "filepath", "/img/inv.png");
        // Second scan file with a .txt name and the same path; f1 is expected first in the
        // pre-processing entries below.
        save("imgsys_scanfile", "billno", "IMG-1", "fileid", "f2", "filename", "scan.txt", "fscantype", 1, "filepath", "/img/inv.png");
        // billid is stored as a string, hence the concatenation with an empty string; imagenumber
        // IMG-1 links the bill to both scan files.
        save("task_billimagemap", "billid", bill.getPkValue() + "", "imagenumber", "IMG-1", "imagestate", "1");
        DynamicObject audit = review(bill, config);
        DynamicObject pre = BusinessDataServiceHelper.loadSingle("fgptas_modal_pre_new", new QFilter("billid", "=", bill.getPkValue()).toArray());
        // uniqueid of the first pre-processing entry is expected to be f1, the image-system file
        // id rather than an attachment id.
        assertEquals("3 C f1", audit.getString("runtimestatus") + " " + audit.getString("ocr_status") + " "
                + pre.getDynamicObjectCollection("entryentity").get(0).getString("uniqueid"));
        // the RAG repo takes the panel's text files only: an image-system file has no attachment path
        Map<?, ?> repoFiles = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService",
                "queryRepoFilesInfo", audit.getDynamicObject("gairepo").getPkValue());
        assertEquals(1, ((List<?>) repoFiles.get("data")).size());
    }

    /** Runs the review of the bill as the status page's background task does, until its first risk item is run. */
    private static DynamicObject review(DynamicObject bill, DynamicObject config) throws InterruptedException {
        // "no-page" is the page id handed to the task; run() executes on the current thread, so
        // the task's own steps are done when it returns.
        new AuditProgressTaskV2("no-page", new BillAuditHelperParam().entityId(bill.getPkValue())
                .entityNumber("test_review_bill").configIds(Collections.singletonList((Long) config.getPkValue()))).run();
        DynamicObject audit = FGPTASAuditHelper.loadBillAudit(bill.getPkValue(), config.getPkValue());
        // Polls at most 100 times, 100 ms apart (about 10 s), stopping as soon as the first risk
        // row has a status; if it never does, the last load is returned and the caller's
        // assertions fail instead of hanging. This needs at least one risk row, which config()
        // always adds.
        for (int i = 0; i < 100 && audit.getDynamicObjectCollection("riskentry").get(0).getString("riskstatus") == null; i++) {
            Thread.sleep(100);
            audit = FGPTASAuditHelper.loadBillAudit(bill.getPkValue(), config.getPkValue());
        }
        return audit;
    }

    private DynamicObject config() {
        // Set before LoopbackServer.start() and before any file upload, so stub file storage goes
        // under this test's temp directory.
        System.setProperty("fgptas.stub.filesRoot", files.toString());
        // putIfAbsent keeps a port already given on the command line and only otherwise sets "0".
        System.getProperties().putIfAbsent("fgptas.stub.port", "0");
        LoopbackServer.start();
        // Runs after the server starts and before any seeding; it wipes rows left by earlier
        // tests, which is why every test calls config() first.
        DataStore.reset();
        DynamicObject user = save("bos_user", "name", "u");
        RequestContext ctx = new RequestContext();
        // The user id is stored as a string in the context; bill() later reads it back as the
        // bill's creator.
        ctx.setUserId(user.getPkValue() + "");
        RequestContext.set(ctx);
        // Tenant-level and user-level privacy agreements for the new user, both with agree set to
        // true.
        save("gai_privacy_agreement", "agreetype", "tenant", "agree", true);
        save("gai_privacy_agreement", "agreetype", "user", "user", user.getPkValue(), "agree", true);
        // The param value BD matches the number of the OCR config saved next, whose URL is the
        // loopback /baidu path.
        save("idi_param_config", "param_key", "ocr_system", "param_val", "BD");
        save("fgptas_ocrsys_config", "number", "BD", "url", LoopbackServer.url() + "/baidu", "clientid", "c",
                "clientsecret", "s", "plugin", "kd.fi.fgptas.business.audit.strategy.impl.BaiDuOcr");
        save("fgptas_attachtemplate", "id", 2164722604450412544L, "number", "vat", "isextract", false);
        // Prompt fields hold gai_prompt primary keys created by prompt(); the config is bound to
        // the test_review_bill entity and to the seeded user.
        DynamicObject config = save("fgptas_auditconfig", "name", "报销审核", "entityobject", "test_review_bill",
                "enable", "1", "userkey", "creator", "fgptasuser", user.getPkValue(), "index_method", "m",
                "embbeding_timeout", 1500, "prompt", prompt("要素${input}：${repo}"),
                "prompt_img", prompt("图片${v1}"), "prompt_risk", prompt("{\"result\":\"${input}\",\"pass\":false,\"bill\":${v1}}"));
        // Type "1" makes a text file type and any other makes an invoice type; see element().
        element(config, "报销金额", "1");
        element(config, "发票号码", "2");
        // R1's filter matches the bill's billno RV-1; R2's asks for RV-2 and so does not match it.
        risk(config, "R1", "RV-1");
        risk(config, "R2", "RV-2");
        // Returns the saved instance, whose primary key the tests use as configId.
        return SaveServiceHelper.save(new DynamicObject[]{config})[0];
    }

    private static DynamicObject bill(String... attachments) {
        // Every bill gets billno RV-1, which matches only R1's filter.
        DynamicObject bill = save("test_review_bill", "billno", "RV-1", "creator", RequestContext.get().getCurrUserId());
        for (String name : attachments) {
            // Names ending in .txt get the text 报销金额：100元; any other name gets invoice-like lines.
            attach(bill, name, name.endsWith(".txt") ? "报销金额：100元" : "type: vat_invoice\nInvoiceNum: 8866");
        }
        return bill;
    }

    private static String call(String method, String json) {
        // Returns the raw JSON string; callers parse it and read the data field.
        return DispatchServiceHelper.invokeBizService("fi", "fgptas", "FileAnalysisService", method, json);
    }

    private static void attach(DynamicObject bill, String name, String text) {
        // The file content is uploaded first at /att/<name>, then registered on the bill's
        // attachmentpanel with a url pointing to that same path.
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, "/att/" + name,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
        Map<String, Object> a = new HashMap<>();
        a.put("name", name);
        a.put("url", "/att/" + name);
        AttachmentServiceHelper.upload("test_review_bill", bill.getPkValue(), "attachmentpanel", Collections.singletonList(a));
    }

    private static Object prompt(String template) {
        return save("gai_prompt", "template", template).getPkValue();
    }

    /**
     * Each call saves a new fgptas_filetype row, so the two elements never share a file type.
     */
    private static void element(DynamicObject config, String element, String type) {
        DynamicObject row = config.getDynamicObjectCollection("entryentity").addNew();
        row.set("element", element);
        row.set("filetype", save("fgptas_filetype", "name", type.equals("1") ? "文本" : "发票", "type", type));
    }

    private static void risk(DynamicObject config, String name, String billNo) {
        DynamicObject row = config.getDynamicObjectCollection("riskentry").addNew();
        row.set("item_name", name);
        row.set("multi_field", "billno");
        row.set("item_rule", name + "规则");
        row.set("item_enable", true);
        // The filter is JSON nested as an escaped string inside the condition field, so it is
        // decoded twice: the outer object, then the condition string holding filterRow on billno.
        row.set("riskfilterback_tag", "{\"condition\":\"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"billno\\\","
                + "\\\"compareType\\\":\\\"=\\\",\\\"value\\\":[{\\\"value\\\":\\\"" + billNo + "\\\"}]}]}\"}");
    }

    /**
     * kv alternates field name and value; an odd length throws ArrayIndexOutOfBoundsException on
     * the last name, and each name must be a String or the cast fails.
     */
    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            row.set((String) kv[i], kv[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{row})[0];
    }
}
