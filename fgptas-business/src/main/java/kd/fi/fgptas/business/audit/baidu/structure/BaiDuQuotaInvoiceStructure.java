/*
 * Turns the OCR payload of a quota invoice into a flat JSON string of ten fields for the audit
 * element parser interface. parse takes the ocrDetail object of the first OCR result and hands it
 * to transform. It wraps the outcome in a response: success with the JSON text, or failure with
 * the PLUGIN_TRANSFER_ERROR code and message when transform throws.
 */
package kd.fi.fgptas.business.audit.baidu.structure;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.sdk.fi.fgptas.extpoint.attachment.AuditElementParseResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.IAuditElementParser;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;

public class BaiDuQuotaInvoiceStructure implements IAuditElementParser {

    private static final Log log = LogFactory.getLog(BaiDuQuotaInvoiceStructure.class);

    @Override
    public AuditElementParseResponse parse(OcrData ocrData, Long templateId) {
        AuditElementParseResponse response = new AuditElementParseResponse();
        // Only the first entry of the OCR result list is read, and this line sits outside the try,
        // so an empty list or missing result throws to the caller instead of producing a failure
        // response.
        JSONObject ocrInfo = ocrData.getOcrResultList().get(0).getResult().getJSONObject("ocrDetail");
        JSONObject out = null;
        try {
            out = transform(ocrInfo);
        } catch (Exception e) {
            log.error("百度定额发票识别错误: "  + e.getMessage(), e);
            response.setSuccess(false);
            response.setErrCode(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrCode());
            response.setErrMsg(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrMsg());
            return response;
        }
        response.setSuccess(true);
        response.setData(out.toJSONString());
        return response;
    }
    
    public JSONObject transform(JSONObject ocr) {
        JSONObject out = new JSONObject();
        // A payload without a result object makes this null, so the first getJSONArray call throws
        // and parse reports the failed conversion.
        JSONObject result = ocr.getJSONObject("result");
        // Source keys mix names like ServiceType and invoice_code. Each value is copied under a
        // lower-case snake_case key, and a field missing or empty in the payload becomes an empty
        // string.
        String serviceType = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("ServiceType"));
        out.put("service_type",serviceType);
        String invoiceCode = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("invoice_code"));
        out.put("invoice_code",invoiceCode);
        String invoiceNumber = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("invoice_number"));
        out.put("invoice_number",invoiceNumber);
        String invoiceRate = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("invoice_rate"));
        out.put("invoice_rate",invoiceRate);
        String invoiceRateInFigure = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("invoice_rate_in_figure"));
        out.put("invoice_rate_in_figure",invoiceRateInFigure);
        String invoiceRateInWord = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("invoice_rate_in_word"));
        out.put("invoice_rate_in_word",invoiceRateInWord);
        String province = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Province"));
        out.put("province",province);
        String city = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("City"));
        out.put("city",city);
        String location = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Location"));
        out.put("location",location);
        String invoiceType = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("invoice_type"));
        out.put("invoice_type",invoiceType);
        return out;
    }

}
