package kd.fi.fgptas.business.audit.baidu.structure;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.sdk.fi.fgptas.extpoint.attachment.AuditElementParseResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.IAuditElementParser;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;

/**
 * Parses an online ride-hailing itinerary into header fields and a "tripentry" list of trips.
 */
public class BaiDuTaxiOnlineTicketStructure implements IAuditElementParser {

    private static final Log log = LogFactory.getLog(BaiDuTaxiOnlineTicketStructure.class);

    @Override
    public AuditElementParseResponse parse(OcrData ocrData, Long templateId) {
        AuditElementParseResponse response = new AuditElementParseResponse();
        // Only the first OCR result is read, and this is outside the try, so a failure here
        // reaches the caller.
        JSONObject ocrInfo = ocrData.getOcrResultList().get(0).getResult().getJSONObject("ocrDetail");
        JSONObject out = null;
        try {
            out = transform(ocrInfo);
        } catch (Exception e) {
            log.error("百度网约车行程单识别错误: "  + e.getMessage(), e);
            response.setSuccess(false);
            response.setErrCode(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrCode());
            response.setErrMsg(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrMsg());
            return response;
        }
        response.setSuccess(true);
        response.setData(out.toJSONString());
        return response;
    }
    
    
    /**
     * Expects a "result" object in ocr, or a NullPointerException is thrown. Each header field is
     * the first recognized word of its array, or "" when the array is absent.
     */
    public JSONObject transform(JSONObject ocr) {
        JSONObject out = new JSONObject();
        JSONObject result = ocr.getJSONObject("result");
        String serviceType = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("ServiceType"));
        out.put("service_type",serviceType);
        String serviceProvider = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("service_provider"));
        out.put("service_provider",serviceProvider);
        String startTime = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("start_time"));
        out.put("start_time",startTime);
        String destinationTime = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("destination_time"));
        out.put("destination_time",destinationTime);
        String phone = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("phone"));
        out.put("phone",phone);
        String applicationDate = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("application_date"));
        out.put("application_date",applicationDate);
        String totalFare = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("total_fare"));
        out.put("total_fare",totalFare);
        String itemNum = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("item_num"));
        out.put("iten_num",itemNum);
        
        JSONArray outItemArray = new JSONArray();
        // Unlike the header fields, each entry of "items" is an object whose fields are objects
        // holding "word", not arrays. "tripentry" is always written, and is empty when "items" is
        // null or empty.
        JSONArray items = result.getJSONArray("items");
        if (items != null && !items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                // Each element must be a JSON object. Each trip always carries all ten keys, with
                // "" for any field the OCR left out.
                JSONObject item = items.getJSONObject(i);
                JSONObject outItem = new JSONObject();
                outItem.put("item_id", getItemsField(item, "item_id"));
                outItem.put("item_provider", getItemsField(item, "item_provider"));
                outItem.put("pickup_time", getItemsField(item, "pickup_time"));
                outItem.put("pickup_date", getItemsField(item, "pickup_date"));
                outItem.put("car_type", getItemsField(item, "car_type"));
                outItem.put("distance", getItemsField(item, "distance"));
                outItem.put("start_place", getItemsField(item, "start_place"));
                outItem.put("destination_place", getItemsField(item, "destination_place"));
                outItem.put("city", getItemsField(item, "city"));
                outItem.put("fare", getItemsField(item, "fare"));
                outItemArray.add(outItem);
            }
        }

        out.put("tripentry", outItemArray);
        return out;
    }
    
    /**
     * Returns "" when the field object is absent, and null when it is present without "word".
     */
    private String getItemsField(JSONObject item, String fieldKey) {
        JSONObject fieldJSONObject = item.getJSONObject(fieldKey);
        if (fieldJSONObject != null) {
            return fieldJSONObject.getString("word");
        } 
        return "";
    }
}
