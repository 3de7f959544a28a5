/*
 * Converts one OCR result for a machine-printed invoice into a flat JSON object with a detail
 * array and returns it in a parse response. parse takes ocrDetail from the first OCR result and
 * calls transform. transform reads result.data, copies header fields, then builds detailentry from
 * invoiceDetails. Exceptions from transform produce a failed response with the
 * PLUGIN_TRANSFER_ERROR code and message; otherwise the serialized output is set as the response
 * data.
 */
package kd.fi.fgptas.business.audit.ali.structure;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.sdk.fi.fgptas.extpoint.attachment.AuditElementParseResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.IAuditElementParser;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;

/**
 * 阿里机打发票
 */
public class AliPrintedInvoiceStructure implements IAuditElementParser {

    private static final Log log = LogFactory.getLog(AliPrintedInvoiceStructure.class);

    @Override
    public AuditElementParseResponse parse(OcrData ocrData, Long templateId) {
        AuditElementParseResponse response = new AuditElementParseResponse();
        // Only the first OCR result is used. A failure in this lookup is not caught below and goes
        // to the caller.
        JSONObject ocrInfo = ocrData.getOcrResultList().get(0).getResult().getJSONObject("ocrDetail");

        JSONObject out = null;

        try {
            // NullPointerExceptions from a missing ocrDetail or result object are caught here and
            // reported as PLUGIN_TRANSFER_ERROR.
            out = transform(ocrInfo);
        } catch (Exception e) {
            log.error("阿里机打发票识别错误: " + e.getMessage(), e);
            response.setSuccess(false);
            response.setErrCode(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrCode());
            response.setErrMsg(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrMsg());
            return response;
        }

        response.setSuccess(true);
        // An absent data object still reports success, with the data set to {}.
        response.setData(out.toJSONString());

        return response;
    }

    /**
     * Values are copied as text via getString. A missing source key leaves a null under its output
     * key.
     */
    public JSONObject transform(JSONObject ocr) {
        // 构造输出结果
        JSONObject out = new JSONObject();

        JSONObject result = ocr.getJSONObject("result");
        JSONObject data = result.getJSONObject("data");

        if (data == null) {
            return out;
        }

        // Here invoice_type is filled from title, not from an invoiceType field.
        String invoiceType = data.getString("title");
        out.put("invoice_type", invoiceType);
        String formType = data.getString("formType");
        out.put("form_type", formType);
        String invoiceCode = data.getString("invoiceCode");
        out.put("invoice_code", invoiceCode);
        String invoiceNum = data.getString("invoiceNumber");
        out.put("invoice_num", invoiceNum);
        String date = data.getString("invoiceDate");
        out.put("invoice_date", date);
        String amountInFiguers = data.getString("totalAmount");
        out.put("amount_in_figuers", amountInFiguers);
        // printedInvoiceNumber is stored under machine_num.
        String machineNum = data.getString("printedInvoiceNumber");
        out.put("machine_num", machineNum);

        String sellerName = data.getString("sellerName");
        out.put("seller_name", sellerName);
        String sellerRegisterNum = data.getString("sellerTaxNumber");
        out.put("seller_register_num", sellerRegisterNum);
        String purchaserName = data.getString("purchaserName");
        out.put("purchaser_name", purchaserName);
        String purchaserRegisterNum = data.getString("purchaserTaxNumber");
        out.put("purchaser_register_num", purchaserRegisterNum);
        // formType is read a second time, so sheet_num always carries the same value as form_type.
        String sheetNum = data.getString("formType");
        out.put("sheet_num", sheetNum);

        // 发票明细
        JSONArray invoiceDetails = data.getJSONArray("invoiceDetails");
        JSONArray detailEntry = new JSONArray();
        // The null check sits in the loop condition, so a missing invoiceDetails simply skips the
        // loop.
        for (int i = 0; invoiceDetails != null && i < invoiceDetails.size(); i++) {
            JSONObject detailObject = new JSONObject();
            JSONObject invoice = invoiceDetails.getJSONObject(i);
            // Only five fields per line are mapped: name, unit, unit price, amount and quantity.
            detailObject.put("commodity_name", invoice.getString("itemName"));
            detailObject.put("commodity_unit", invoice.getString("unit"));
            detailObject.put("commodity_price", invoice.getString("unitPrice"));
            detailObject.put("commodity_amount", invoice.getString("amount"));
            detailObject.put("commodity_num", invoice.getString("quantity"));

            detailEntry.add(detailObject);
        }

        // detailentry is always written, as an empty array when there are no lines.
        out.put("detailentry", detailEntry);

        return out;
    }
}
