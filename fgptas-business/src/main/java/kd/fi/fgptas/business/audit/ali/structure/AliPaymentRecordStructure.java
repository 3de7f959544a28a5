/*
 * Turns one OCR result for a payment detail record into a JSON object with six snake_case fields
 * and returns it in a parse response. parse reads ocrDetail from the first OCR result and calls
 * transform. An exception inside transform yields a failed response with PLUGIN_TRANSFER_ERROR;
 * otherwise the serialized object becomes the response data.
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
 * 阿里支付详情
 */
public class AliPaymentRecordStructure implements IAuditElementParser {

    private static final Log log = LogFactory.getLog(AliPaymentRecordStructure.class);

    @Override
    public AuditElementParseResponse parse(OcrData ocrData, Long templateId) {
        AuditElementParseResponse response = new AuditElementParseResponse();
        // The first OCR result is read outside the try block, so an empty result list fails in the
        // caller rather than in this response.
        JSONObject ocrInfo = ocrData.getOcrResultList().get(0).getResult().getJSONObject("ocrDetail");

        JSONObject out = null;

        try {
            out = transform(ocrInfo);
        } catch (Exception e) {
            log.error("阿里支付详情错误: " + e.getMessage(), e);
            response.setSuccess(false);
            response.setErrCode(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrCode());
            response.setErrMsg(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrMsg());
            return response;
        }

        response.setSuccess(true);
        // If data was missing, the response still succeeds and carries {}.
        response.setData(out.toJSONString());

        return response;
    }

    /**
     * Source names are kept and only converted to snake_case; for example, recipientName becomes
     * recipient_name. Each value is copied as text, so a totalAmount of 25.5 is stored as "25.5".
     */
    public JSONObject transform(JSONObject ocr) {
        // 构造输出结果
        JSONObject out = new JSONObject();

        JSONObject result = ocr.getJSONObject("result");
        JSONObject data = result.getJSONObject("data");

        // A missing data object returns an empty result instead of throwing.
        if (data == null) {
            return out;
        }

        String orderNumber = data.getString("orderNumber");
        out.put("order_number", orderNumber);
        String description = data.getString("description");
        out.put("description", description);
        String paymentMethod = data.getString("paymentMethod");
        out.put("payment_method", paymentMethod);
        String paymentTime = data.getString("paymentTime");
        out.put("payment_time", paymentTime);
        String recipientName = data.getString("recipientName");
        out.put("recipient_name", recipientName);
        String totalAmount = data.getString("totalAmount");
        out.put("total_amount", totalAmount);

        return out;
    }
}
