/*
 * Converts one OCR result for a fixed-amount invoice into a JSON object with six fields and
 * returns it in a parse response. parse takes ocrDetail from the first OCR result and calls
 * transform, which copies the fields from result.data as text. An exception in transform gives a
 * failed response with the PLUGIN_TRANSFER_ERROR code and message; otherwise the serialized object
 * is the response data.
 */
package kd.fi.fgptas.business.audit.ali.structure;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.sdk.fi.fgptas.extpoint.attachment.AuditElementParseResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.IAuditElementParser;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;

/**
 * 阿里云定额发票
 */
public class AliQuotaInvoiceStructure implements IAuditElementParser {

    private static final Log log = LogFactory.getLog(AliQuotaInvoiceStructure.class);

    @Override
    public AuditElementParseResponse parse(OcrData ocrData, Long templateId) {
        AuditElementParseResponse response = new AuditElementParseResponse();
        // This lookup runs before the try block, so an empty OCR result list fails in the caller.
        JSONObject ocrInfo = ocrData.getOcrResultList().get(0).getResult().getJSONObject("ocrDetail");

        JSONObject out = null;

        try {
            out = transform(ocrInfo);
        } catch (Exception e) {
            log.error("阿里云定额发票识别错误: " + e.getMessage(), e);
            response.setSuccess(false);
            response.setErrCode(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrCode());
            response.setErrMsg(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrMsg());
            return response;
        }

        response.setSuccess(true);
        // With no data object, the response is still successful and the data is {}.
        response.setData(out.toJSONString());

        return response;
    }

    /**
     * A missing source key puts a null under its output key instead of failing.
     */
    public JSONObject transform(JSONObject ocr) {
        // 构造输出结果
        JSONObject out = new JSONObject();

        JSONObject result = ocr.getJSONObject("result");
        JSONObject data = result.getJSONObject("data");

        if (data == null) {
            return out;
        }

        String invoiceCode = data.getString("invoiceCode");
        out.put("invoice_code", invoiceCode);
        String invoiceNumber = data.getString("invoiceNumber");
        out.put("invoice_number", invoiceNumber);
        // Lookups are case-sensitive, so only the capitalised keys Amount and AmountInWords match.
        // Their values fill invoice_rate_in_figure and invoice_rate_in_word.
        String invoiceRateInFigure = data.getString("Amount");
        out.put("invoice_rate_in_figure", invoiceRateInFigure);
        String invoiceRateInWord = data.getString("AmountInWords");
        out.put("invoice_rate_in_word", invoiceRateInWord);
        // The title text is stored as invoice_type.
        String invoiceType = data.getString("title");
        out.put("invoice_type", invoiceType);
        String formType = data.getString("formType");
        out.put("form_type", formType);

        return out;
    }
}
