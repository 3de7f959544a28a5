/*
 * Checks RetryBillAuditTask against retry records left by failed pre-processing. Two bills are
 * pre-processed before any OCR system exists, which records both for retry with count 0. The test
 * then configures the Baidu OCR plug-in on the loopback server and runs the task three times,
 * snapshotting the retry table after each run. Bill A, whose file holds invoice text, is expected
 * to leave the table; bill B's count is expected to rise to 2 and stay there.
 */
package kd.fi.fgptas.business.audit.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.http.LoopbackServer;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;

class RetryBillAuditTaskTest {
    @TempDir
    Path files;

    @Test
    void retriesFailedPreProcessingUntilSuccessOrMaxPriority() {
        System.setProperty("fgptas.stub.filesRoot", files.toString());
        System.getProperties().putIfAbsent("fgptas.stub.port", "0");
        LoopbackServer.start();
        // Empties the store so retries() sees only this test's rows.
        DataStore.reset();
        RequestContext.set(new RequestContext());
        // no OCR system yet: both bills' pre-processing fails and is recorded for retry; B by a manual retry
        preProcess("A", "type: vat_invoice\nInvoiceNum: 1", false);
        preProcess("B", "no ticket here", true);
        // Both failures are recorded, each with retrytimes 0.
        assertEquals("{A=0, B=0}", retries());
        // Names BD as the OCR system, matching the config number saved next.
        save("idi_param_config", "param_key", "ocr_system", "param_val", "BD");
        // Points BD at the loopback /baidu endpoint and names the plug-in class that performs the
        // recognition.
        save("fgptas_ocrsys_config", "number", "BD", "url", LoopbackServer.url() + "/baidu", "clientid", "c",
                "clientsecret", "s", "plugin", "kd.fi.fgptas.business.audit.strategy.impl.BaiDuOcr");
        // A vat template saved under a fixed id with isextract false.
        save("fgptas_attachtemplate", "id", 2164722604450412544L, "number", "vat", "isextract", false);
        // Task parameters; under these values the assertion below expects B's count to stop at 2.
        Map<String, Object> params = new HashMap<>();
        params.put("top", 50);
        params.put("maxPriority", 1);
        params.put("timeoutSeconds", 1);
        StringBuilder after = new StringBuilder();
        // Three runs, appending the table after each, give one snapshot per run.
        for (int i = 0; i < 3; i++) {
            new RetryBillAuditTask().execute(RequestContext.get(), params);
            after.append(retries());
        }
        // A is gone after the first run; B reads 1, then 2, then still 2.
        assertEquals("{B=1}{B=2}{B=2}", after.toString());
    }

    /**
     * Saves a bill, uploads the given text as <billNo>.png at /att/<billNo>, attaches that file to
     * the bill's attachmentpanel and runs pre-processing, passing the manual flag as manualRetry.
     */
    private static void preProcess(String billNo, String text, boolean manual) {
        DynamicObject bill = save("test_expense_bill", "billno", billNo);
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(billNo + ".png", "/att/" + billNo,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("name", billNo + ".png");
        attachment.put("url", "/att/" + billNo);
        AttachmentServiceHelper.upload("test_expense_bill", bill.getPkValue(), "attachmentpanel",
                Collections.singletonList(attachment));
        BillAuditHelper.process(new BillAuditHelperParam().entityNumber("test_expense_bill").entityId(bill.getPkValue())
                .manualRetry(manual));
    }

    /**
     * A TreeMap orders the bills by number, so the string is stable, e.g. {A=0, B=0}; if two rows
     * share a billno, the later one wins.
     */
    private static String retries() {
        Map<String, Integer> times = new java.util.TreeMap<>();
        QueryServiceHelper.query("fgptas_audit_retry_new", "billno,retrytimes", null)
                .forEach(r -> times.put(r.getString("billno"), r.getInt("retrytimes")));
        return times.toString();
    }

    /**
     * Same pair-wise save as elsewhere, but it returns the row object that was passed to save.
     */
    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }
}
