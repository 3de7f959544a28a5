/*
 * Converts the OCR JSON for a hotel bill into a flat JSON object with snake_case keys, plus a
 * consumeentry array of charge lines. parse takes ocrDetail from the first OCR result and hands it
 * to transform. If transform throws, parse returns a failed response with PLUGIN_TRANSFER_ERROR;
 * otherwise it returns the serialized object. Values are copied as strings without parsing.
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

public class AliHotelConsumeStructure implements IAuditElementParser {

    private static final Log log = LogFactory.getLog(AliHotelConsumeStructure.class);


    /**
     * Requires the input to have the shape result.data. A missing "result" causes a
     * NullPointerException, which parse turns into an error response.
     */
    public JSONObject transform(JSONObject ocr) {
        JSONObject out = new JSONObject();
        JSONObject result = ocr.getJSONObject("result");
        JSONObject data = result.getJSONObject("data");
        // With no data, the output is empty and has no consumeentry key, and parse still reports
        // success with "{}".
        if (data == null)
            return out;

        // 入住日期
        String checkInDate = data.getString("checkInDate");
        out.put("checkin_date", checkInDate);
        // 退房日期
        String departureDate = data.getString("departureDate");
        out.put("departure_date", departureDate);
        // 房间号
        String roomNo = data.getString("roomNo");
        out.put("room_no", roomNo);
        // 客人姓名
        String guestName = data.getString("name");
        // The guest name is read from the source key "name" and stored as guest_name.
        out.put("guest_name", guestName);
        // 客数
        String numberOfGuest = data.getString("numberOfGuests");
        // The guest count stays a string, so a value such as "2" is not checked or converted to a
        // number.
        out.put("number_of_guests", numberOfGuest);
        // 房租
        String roomRate = data.getString("roomRate");
        out.put("room_rate", roomRate);
        // 地址
        String address = data.getString("address");
        out.put("address", address);
        // 开票日期
        String date = data.getString("date");
        out.put("date", date);

        // 消费明细
        JSONArray outItemArray = new JSONArray();
        JSONArray items = data.getJSONArray("consumptionDetails");
        // A null or empty consumptionDetails array leaves consumeentry as an empty array.
        if (items != null && !items.isEmpty()) {
            for (int i = 0; i < items.size(); ++i) {
                JSONObject item = items.getJSONObject(i);
                JSONObject outItem = new JSONObject();
                // Each line keeps the same four key names as its source item; any other fields on
                // the item are dropped.
                outItem.put("item", item.getString("item"));
                outItem.put("consumption", item.getString("consumption"));
                outItem.put("payment", item.getString("payment"));
                outItem.put("date", item.getString("date"));
                outItemArray.add(outItem);
            }
        }
        out.put("consumeentry", outItemArray);
        return out;
    }

    @Override
    public AuditElementParseResponse parse(OcrData ocrData, Long attachTemplateId) {
        AuditElementParseResponse response = new AuditElementParseResponse();
        // The OCR result list must be non-empty with a result object, because this lookup runs
        // before the try block and its failures are not caught.
        JSONObject ocrInfo = ocrData.getOcrResultList().get(0).getResult().getJSONObject("ocrDetail");
        JSONObject out = null;
        try{
            out = transform(ocrInfo);
        }
        catch (Exception e){
            log.error("阿里酒店水单: " + e.getMessage(), e);
            response.setSuccess(false);
            response.setErrCode(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrCode());
            response.setErrMsg(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrMsg());
            return response;
        }

        response.setSuccess(true);
        response.setData(out.toJSONString());
        return response;
    }
}
