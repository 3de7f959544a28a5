/*
 * Exercises the Baidu and Ali OCR clients against loopback vendor endpoints. Each read renders
 * text lines into a one-page PDF, uploads it to the file service and passes its path to
 * getOcrResult; the response is then checked for its ticket type and fed to a structure parser.
 * Further tests build a review prompt from a result, expect failures rather than empty successes
 * from Ali, and append seals to audit elements through SealOcrHelper. The server and the BD and AL
 * configs are set up once for the whole class.
 */
package kd.fi.fgptas.business.audit.strategy.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;

import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.host.ConsoleHost;
import kd.bos.stub.http.LoopbackServer;
import kd.fi.fgptas.business.audit.ali.structure.AliInvoiceStructure;
import kd.fi.fgptas.business.audit.ali.structure.AliPrintedInvoiceStructure;
import kd.fi.fgptas.business.audit.baidu.structure.BaiDuVatInvoiceStructure;
import kd.fi.fgptas.business.audit.helper.SealOcrHelper;
import kd.sdk.fi.fgptas.extpoint.attachment.AttachmentSource;
import kd.sdk.fi.fgptas.extpoint.attachment.IAuditElementParser;
import kd.sdk.fi.fgptas.extpoint.attachment.IOcr4Picture;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrResponse;

class OcrTest {
    @TempDir
    static Path files;

    @BeforeAll
    static void startVendors() {
        System.setProperty("fgptas.stub.filesRoot", files.toString());
        System.getProperties().putIfAbsent("fgptas.stub.port", "0");
        LoopbackServer.start();
        // Each pair is a config number and the loopback path it is served on.
        for (String[] vendor : new String[][]{{"BD", "/baidu"}, {"AL", "/ali"}}) {
            DynamicObject config = BusinessDataServiceHelper.newDynamicObject("fgptas_ocrsys_config");
            config.set("number", vendor[0]);
            config.set("url", LoopbackServer.url() + vendor[1]);
            config.set("clientid", "id");
            config.set("clientsecret", "secret");
            SaveServiceHelper.save(new DynamicObject[]{config});
        }
    }

    @Test
    void baiduReadsInvoicePdf() throws IOException {
        String fields = read(new BaiDuOcr(), new BaiDuVatInvoiceStructure(), "vat_invoice",
                "type: vat_invoice", "InvoiceNum: 04512345", "AmountInFiguers: 106.00");
        // The parser's invoice_num and amount_in_figuers, joined by a space.
        assertEquals("04512345 106.00", fields);
    }

    @Test
    void aliReadsInvoicePdf() throws IOException {
        String fields = read(new AliOcr(), new AliInvoiceStructure(), "invoice",
                "type: invoice", "invoiceNumber: 04567890", "totalAmount: 212.00");
        assertEquals("04567890 212.00", fields);
        // The printed-invoice structure yields the same two fields from its own ticket type.
        assertEquals("01234567 30.00", read(new AliOcr(), new AliPrintedInvoiceStructure(), "common_printed_invoice",
                "type: common_printed_invoice", "invoiceNumber: 01234567", "totalAmount: 30.00"));
    }

    @Test
    void reviewPromptOfAnOcrResultHoldsTheRecognisedFields() throws IOException {
        OcrResponse response = ocr(new BaiDuOcr(), "vat_invoice", "type: vat_invoice", "InvoiceNum: 04512345",
                "AmountInFiguers: 106.00");
        // The prompt is built from the JSON text of the first result.
        String prompt = new PictureAnalysis().toPrompt(response.getData().getOcrResultList().get(0).getResult().toJSONString());
        assertTrue(prompt.contains("04512345") && prompt.contains("106.00"), prompt);
    }

    /** Ali OCR of a PDF that can't be loaded, of a file that can't be read, with no server answering: failures. */
    @Test
    void aliFailuresAreNoEmptySuccesses() throws IOException {
        // A one-byte file stands in as a PDF that cannot be loaded; upload returns the stored
        // path.
        String pdf = FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem("bad.pdf", "/t/bad.pdf", new ByteArrayInputStream(new byte[]{'%'})));
        // The whole response must report failure.
        assertFalse(new AliOcr().getSealOcrResult(pdf, "pdf", -1, -1).isSuccess());
        // Nothing was uploaded at this path, so the failure is expected on the first list entry.
        assertFalse(new AliOcr().getSealOcrResult("/t/none.png", "png", -1, -1).getSealOcrResultList().get(0).isSuccess());
        // Aims AL at port 1 on localhost, where no server is expected to answer.
        DynamicObject al = BusinessDataServiceHelper.loadSingle("fgptas_ocrsys_config", new QFilter[]{new QFilter("number", "=", "AL")});
        al.set("url", "http://127.0.0.1:1/ali");
        SaveServiceHelper.save(new DynamicObject[]{al});
        try {
            // A single type line is enough, since the call is expected to fail before any
            // recognition.
            assertFalse(ocr(new AliOcr(), "invoice", "type: invoice").isSuccess());
        } finally {
            // Restores the loopback URL even on failure, because the other tests in this class
            // depend on it.
            al.set("url", LoopbackServer.url() + "/ali");
            SaveServiceHelper.save(new DynamicObject[]{al});
        }
    }

    /** The seals read by a custom OCR system that also read the content are appended to the audit elements. */
    @Test
    void sealsOfACustomOcrSystem() {
        // A custom config numbered XY; its number matches the ocrSysNo in the seal JSON below.
        DynamicObject sys = BusinessDataServiceHelper.newDynamicObject("fgptas_ocrsys_config");
        sys.set("number", "XY");
        // The entry belongs to an unsaved pre-processing record; SealOcrHelper works on it in
        // memory.
        DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("fgptas_modal_pre_new")
                .getDynamicObjectCollection("entryentity").addNew();
        // save returns the stored objects, and the first becomes the entry's OCR system reference.
        entry.set("ocrsys", SaveServiceHelper.save(new DynamicObject[]{sys})[0]);
        // Starts from empty audit elements, so anything found afterwards came from the seals.
        entry.set("auditelementresult_tag", "{}");
        entry.set("sealresult_tag", "{\"success\":true,\"ocrSysNo\":\"XY\",\"sealOcrResultList\":[{\"sealInfoList\":[{\"major\":\"某公司\"}]}]}");
        SealOcrHelper.pickSealInfoAndAppendToAuditElement(entry);
        // The seal's major text must now appear in the audit elements.
        assertTrue(entry.getString("auditelementresult_tag").contains("某公司"), entry.getString("auditelementresult_tag"));
    }

    /** OCRs a one-page PDF of the lines, checks the ticket type, answers "invoice_num amount_in_figuers". */
    private static String read(IOcr4Picture ocr, IAuditElementParser parser, String type, String... lines) throws IOException {
        OcrResponse response = ocr(ocr, type, lines);

        // ocrDetail of the first result is where the ticket type is checked.
        JSONObject detail = response.getData().getOcrResultList().get(0).getResult().getJSONObject("ocrDetail");
        // The type is read from op when that key exists, otherwise from type.
        assertEquals(type, detail.containsKey("op") ? detail.getString("op") : detail.getString("type"));
        // The parser takes the response data and 0L and returns JSON text in getData.
        JSONObject out = JSONObject.parseObject(parser.parse(response.getData(), 0L).getData());
        // A missing key yields the text null, e.g. "null null" when neither field is parsed.
        return out.getString("invoice_num") + " " + out.getString("amount_in_figuers");
    }

    /**
     * The upload file name and path are derived from the ticket type, e.g. /t/invoice.pdf.
     */
    private static OcrResponse ocr(IOcr4Picture ocr, String type, String... lines) throws IOException {
        byte[] pdf = ConsoleHost.pdf(String.join("\n", lines), false);
        String path = FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem(type + ".pdf", "/t/" + type + ".pdf", new ByteArrayInputStream(pdf)));
        // Asks for recognition of the stored PDF as an attachment, with an empty last argument.
        return ocr.getOcrResult(path, "pdf", AttachmentSource.ATTACHMENT, "");
    }
}
