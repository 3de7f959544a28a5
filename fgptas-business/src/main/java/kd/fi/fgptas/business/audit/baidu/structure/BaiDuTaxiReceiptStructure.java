/*
 * Converts the OCR payload of a taxi receipt into a flat JSON object of sixteen fields and returns
 * it as the parser response. parse takes the ocrDetail object of the first OCR result and passes
 * it to transform. If transform throws, the error is logged and a failure response with the
 * PLUGIN_TRANSFER_ERROR code and message is returned instead of data.
 */
package kd.fi.fgptas.business.audit.baidu.structure;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.sdk.fi.fgptas.extpoint.attachment.AuditElementParseResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.IAuditElementParser;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;

public class BaiDuTaxiReceiptStructure implements IAuditElementParser {

    private static final Log log = LogFactory.getLog(BaiDuTaxiReceiptStructure.class);

    public JSONObject transform(JSONObject ocr) {
        JSONObject out = new JSONObject();
        // Without a result object this is null and the first field lookup throws, which parse
        // turns into a failure response.
        JSONObject result = ocr.getJSONObject("result");
        // Every field reads only the word of the first element of its array and falls back to an
        // empty string when the array is missing or empty. Fares, times and distance stay as
        // recognized text and are not parsed into numbers.
        String serviceType = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("ServiceType"));
        out.put("service_type", serviceType);
        String invoiceCode = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("InvoiceCode"));
        out.put("invoice_code", invoiceCode);
        String invoiceNum = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("InvoiceNum"));
        out.put("invoice_num", invoiceNum);
        String taxiNum = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("TaxiNum"));
        out.put("taxi_num", taxiNum);
        String date = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Date"));
        out.put("date", date);
        String pickupTime = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("PickupTime"));
        out.put("pickup_time", pickupTime);
        String dropOffTime = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("DropoffTime"));
        out.put("dropoff_time", dropOffTime);
        String fare = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Fare"));
        out.put("fare", fare);
        String fuelOilSurcharge = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("FuelOilSurcharge"));
        out.put("fueloil_surcharge", fuelOilSurcharge);
        String callServiceSurcharge = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("CallServiceSurcharge"));
        out.put("callservice_surcharge", callServiceSurcharge);
        String totalFare = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("TotalFare"));
        out.put("total_fare", totalFare);
        String location = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Location"));
        out.put("location", location);
        String province = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Province"));
        out.put("province", province);
        String city = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("City"));
        out.put("city", city);
        String pricePerKm = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("PricePerkm"));
        out.put("price_perkm", pricePerKm);
        String distance = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Distance"));
        out.put("distance", distance);
        return out;
    }

    @Override
    public AuditElementParseResponse parse(OcrData ocrData, Long templateId) {
        AuditElementParseResponse response = new AuditElementParseResponse();
        // Only the first OCR result is read, and since this runs outside the try, an empty result
        // list or a missing result throws to the caller.
        JSONObject ocrInfo = ocrData.getOcrResultList().get(0).getResult().getJSONObject("ocrDetail");
        JSONObject out = null;
        try {
            out = this.transform(ocrInfo);
        } catch (Exception e) {
            log.error("百度出租车票识别错误: "  + e.getMessage(), e);
            response.setSuccess(false);
            response.setErrCode(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrCode());
            response.setErrMsg(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrMsg());
            return response;
        }
        response.setSuccess(true);
        // out is non-null here because transform either returns a new object or throws into the
        // catch above.
        response.setData(out.toJSONString());
        return response;
    }
}
