/*
 * Runs bill-audit pre-processing through the dispatched fgptas services. seed resets the data
 * store and builds OCR systems whose urls point at a loopback server, along with prompts, two
 * templates and a bill with optional PDF attachments. Each test then calls the services and
 * compares the stored pre-processing record, flattened by result, with an expected string. seed
 * must run first in each test because it also sets the request context and the file root that the
 * later calls use.
 */
package kd.fi.fgptas.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
import kd.bos.stub.host.ConsoleHost;
import kd.bos.stub.http.LoopbackServer;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.attachtemplate.DateParser;

/** BillAuditService pre-processes a bill's pictures: a VAT invoice (MatchTemplate + parser) and a hotel folio (LLM). */
class BillAuditPreProcessTest {
    static final String BILL = "test_travel_bill";
    /** header status, then per entry "template|ocrStatus|elementStatus|invoice_num|amount". */
    static final String OK = "2 vat_invoice|2|1|04512345|106.00 hotel_folio|2|1|H20240501|880.00";
    /**
     * The folder is static so that seed, itself static, can set the file root from it, and every
     * test in the class shares this one folder.
     */
    @TempDir
    static Path files;

    /**
     * kv alternates field names and values, so it needs an even length, and the saved object is
     * returned so callers can read its id and primary key.
     */
    static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{o})[0];
    }

    /**
     * The template gets two element rows, invoice_num with field type 1 and the named amount field
     * with type 2, so vat_invoice gets invoice_num and amount_in_figuers. It is saved once bare
     * and again with its rows.
     */
    static DynamicObject template(Object id, String number, String parser, String amount) {
        DynamicObject t = save("fgptas_attachtemplate", "id", id, "number", number, "isextract", true, "transplugin", parser);
        for (String no : new String[]{"invoice_num", amount}) {
            DynamicObject e = t.getDynamicObjectCollection("entryentity").addNew();
            e.set("auditelementno", no);
            e.set("auditelementname", no);
            e.set("fieldtype", no.equals(amount) ? "2" : "1");
        }
        return SaveServiceHelper.save(new DynamicObject[]{t})[0];
    }

    static Object call(String service, String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("fi", "fgptas", service, method, args);
    }

    static DynamicObject pre(long bill) {
        return BusinessDataServiceHelper.loadSingle("fgptas_modal_pre_new", new QFilter[]{new QFilter("billid", "=", bill)});
    }

    static long seed(String ocr, String vatParser, boolean attach) throws Exception {
        DataStore.reset();
        System.setProperty("fgptas.stub.filesRoot", files.toString());
        // putIfAbsent keeps a port set from outside, and otherwise 0 is passed to the loopback
        // server.
        System.getProperties().putIfAbsent("fgptas.stub.port", "0");
        LoopbackServer.start();
        RequestContext ctx = new RequestContext();
        ctx.setUserId("1");
        ctx.setGlobalSessionId("s1");
        RequestContext.set(ctx);
        // ocr_system picks which of the two OCR systems below, BD or AL, the run uses.
        save("idi_param_config", "param_key", "ocr_system", "param_val", ocr);
        for (String[] sys : new String[][]{{"BD", "/baidu", "BaiDuOcr"}, {"AL", "/ali", "AliOcr"}}) {
            save("fgptas_ocrsys_config", "number", sys[0], "url", LoopbackServer.url() + sys[1], "clientid", "id",
                    "clientsecret", "s", "plugin", "kd.fi.fgptas.business.audit.strategy.impl." + sys[2]);
        }
        // The image prompt's template holds the invoice number and amount that OK expects for
        // hotel_folio, with the amount prefixed by CNY.
        save("fgptas_audit_init", "fgptasuser", 1L,
                "prompt_img_clarify", save("gai_prompt", "template", "${input}").getPkValue(),
                "prompt_img", save("gai_prompt", "template", "{\"invoice_num\":\"H20240501\",\"amount\":\"CNY 880.00\"}").getPkValue());
        template(2164722604450412544L, "vat_invoice", "kd.fi.fgptas.business.audit." + vatParser, "amount_in_figuers");
        template(null, "hotel_folio", null, "amount");
        long bill = save(BILL, "billno", "BX-1").getLong("id");
        if (attach) {
            // The VAT PDF carries its number and amount under two spellings, and the BD and AL
            // runs both upload this same file.
            upload(bill, "vat.pdf", "type: vat_invoice", "InvoiceNum: 04512345", "AmountInFiguers: 106.00",
                    "invoiceNumber: 04512345", "totalAmount: 106.00");
            upload(bill, "folio.pdf", "hotel_folio", "Folio H20240501", "Total 880.00");
        }
        return bill;
    }

    static void upload(long bill, String name, String... lines) throws Exception {
        attach(BILL, bill, name, ConsoleHost.pdf(String.join("\n", lines), false));
    }

    static void attach(String entity, long bill, String name, byte[] bytes) {
        Map<String, Object> a = new HashMap<>();
        a.put("name", name);
        // The file goes to the attachment file service under /t/<bill>/<name>, for example
        // /t/42/vat.pdf, and the returned url is what the bill's attachmentpanel records along
        // with the name and size.
        a.put("url", FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem(name, "/t/" + bill + "/" + name, new ByteArrayInputStream(bytes))));
        a.put("size", bytes.length);
        AttachmentServiceHelper.upload(entity, bill, "attachmentpanel", Collections.singletonList(a));
    }

    static String result(long bill) {
        DynamicObject pre = pre(bill);
        StringBuilder out = new StringBuilder(pre.getString("status"));
        // Entries are read in stored order, so OK lists vat_invoice before hotel_folio, matching
        // the upload order in seed.
        for (DynamicObject e : pre.getDynamicObjectCollection("entryentity")) {
            JSONObject el = JSONObject.parseObject(e.getString("auditelementresult_tag"));
            // The amount is read from amount when that key is present and from amount_in_figuers
            // otherwise, because the two templates name their amount field differently.
            out.append(' ').append(e.getString("attachtemplate.number")).append('|').append(e.getString("ocrstatus"))
                    .append('|').append(e.getString("auditelementstatus")).append('|').append(el.getString("invoice_num"))
                    .append('|').append(el.containsKey("amount") ? el.get("amount") : el.get("amount_in_figuers"));
        }
        return out.toString();
    }

    void runs(String ocr, String vatParser) throws Exception {
        long bill = seed(ocr, vatParser, true);
        call("BillAuditService", "gptAudit", BILL, bill, false);
        assertEquals(OK, result(bill));
        Map<String, Object> read = (Map<String, Object>) call("IModalPreProcessService", "getPreProcessResult", bill);
        // One data item per attachment is expected back from the read service.
        assertEquals(2, ((List<?>) read.get("data")).size());
        DynamicObject pre = pre(bill);
        // Blanking every stored element result to {} means the later check can only pass if the
        // retry writes them again.
        pre.getDynamicObjectCollection("entryentity").forEach(e -> e.set("auditelementresult_tag", "{}"));
        SaveServiceHelper.save(new DynamicObject[]{pre});
        Map<String, Object> retry = (Map<String, Object>) call("BillAuditService", "manualRetryBillAudit", BILL, bill, "all");
        assertEquals(true, retry.get("success"));
        assertEquals(OK, result(bill));
    }

    @Test
    void baidu() throws Exception {
        runs("BD", "baidu.structure.BaiDuVatInvoiceStructure");
    }

    @Test
    void ali() throws Exception {
        runs("AL", "ali.structure.AliInvoiceStructure");
    }

    @Test
    void billWithoutAttachments() throws Exception {
        long bill = seed("BD", "baidu.structure.BaiDuVatInvoiceStructure", false);
        // batchGptAudit takes a JSON array of entityNumber and entityId pairs, with the id given
        // as a string.
        call("BillAuditService", "batchGptAudit", "[{\"entityNumber\":\"" + BILL + "\",\"entityId\":\"" + bill + "\"}]");
        Map<String, Object> read = (Map<String, Object>) call("IModalPreProcessService", "getPreProcessResult", bill);
        assertEquals(PreProcessError.NO_ATTACHMENT.getErrCode(), read.get("errorCode"));
    }

    /** The LLM answers the hotel folio's amount with a currency code holding a K: no thousands. */
    @Test
    void amountWithCurrencyCode() throws Exception {
        long bill = seed("BD", "baidu.structure.BaiDuVatInvoiceStructure", true);
        // Only the image prompt's template contains CNY, so this finds it, and after the swap its
        // answer reads HKD 880.00 while the folio amount must still come out as 880.00.
        DynamicObject prompt = BusinessDataServiceHelper.loadSingle("gai_prompt", new QFilter[]{new QFilter("template", "like", "%CNY%")});
        prompt.set("template", prompt.getString("template").replace("CNY", "HKD"));
        SaveServiceHelper.save(new DynamicObject[]{prompt});
        call("BillAuditService", "gptAudit", BILL, bill, false);
        assertEquals(OK, result(bill));
    }

    /** Dates of the LLM's answers: month or day first with dashes, Chinese with a time, formatted by threads at once. */
    @Test
    void dates() {
        // All three inputs name the same day: short_date yields only the date, and long_date also
        // yields the time.
        assertEquals("2024-05-19 2024-05-19 2024-05-19 10:30:15", DateParser.parseDate("05-19-2024", "short_date") + " "
                + DateParser.parseDate("19-05-2024", "short_date") + " " + DateParser.parseDate("2024年05月19日 10时30分15秒", "long_date"));
        // i % 10 gives ten day strings, each repeated 200 times across parallel threads, and every
        // parse must give back its own input unchanged.
        IntStream.range(0, 2000).parallel().forEach(i ->
                assertEquals("2024-05-1" + i % 10, DateParser.parseDate("2024-05-1" + i % 10, "short_date")));
    }

    /** A PNG whose Baidu answer is a general text: the LLM picks a template whose OCR system (AL) answers a ticket. */
    @Test
    void llmTemplateOfTheOtherOcr() throws Exception {
        long bill = seed("BD", "baidu.structure.BaiDuVatInvoiceStructure", false);
        // The extra template is tied to the AL system even though the run is configured for BD.
        DynamicObject t = template(null, "shopping_receipt", null, "amount");
        t.set("ocrsys", BusinessDataServiceHelper.loadSingle("fgptas_ocrsys_config", new QFilter[]{new QFilter("number", "=", "AL")}));
        SaveServiceHelper.save(new DynamicObject[]{t});
        byte[] text = "Comment\0type: shopping_receipt\ntotal: 880.00".getBytes(StandardCharsets.UTF_8);
        // The buffer is 20 bytes plus the text: eight leading bytes, a 4-byte length, the 4-byte
        // tEXt type, the text, and four trailing bytes left zero.
        attach(BILL, bill, "receipt.png", ByteBuffer.allocate(20 + text.length).put(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10})
                .putInt(text.length).put("tEXt".getBytes(StandardCharsets.US_ASCII)).put(text).array());
        call("BillAuditService", "gptAudit", BILL, bill, false);
        // The expected invoice number appears only in the image prompt's template, not in the
        // attached text.
        assertEquals("2 shopping_receipt|2|1|H20240501|880.00", result(bill));
    }
}
