/*
 * Converts one air-itinerary OCR result into a flat JSON object of audit elements and wraps it in
 * an AuditElementParseResponse. parse takes the "ocrDetail" object from the first OCR result and
 * hands it to transform. Any failure inside transform is reported as a plugin transfer error
 * instead of being thrown. transform copies one value per field from the service's "result"
 * object, where each field arrives as an array.
 */
package kd.fi.fgptas.business.audit.baidu.structure;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.sdk.fi.fgptas.extpoint.attachment.AuditElementParseResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.IAuditElementParser;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;

public class BaiDuAirTicketStructure
        implements IAuditElementParser
{
    private static final Log log = LogFactory.getLog(BaiDuAirTicketStructure.class);

    /**
     * Output keys match the input keys, except "ServiceType", which becomes "service_type". Only
     * the value that BaiDuStructUtil.getFirstValue4Array picks from each field's array is kept. If
     * "result" is missing, getJSONObject returns null and the first read throws, which parse turns
     * into an error response.
     */
    public JSONObject transform(JSONObject ocr)
    {
        JSONObject out = new JSONObject();

        JSONObject result = ocr.getJSONObject("result");

        String serviceType = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("ServiceType")); out.put("service_type", serviceType);
        String name = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("name"));     out.put("name", name);
        String startingStation = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("starting_station"));     out.put("starting_station", startingStation);
        String destinationStation = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("destination_station"));     out.put("destination_station", destinationStation);
        String flight = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("flight"));     out.put("flight", flight);
        String date = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("date"));     out.put("date", date);
        String ticketNumber = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("ticket_number"));     out.put("ticket_number", ticketNumber);
        String fare = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("fare"));     out.put("fare", fare);
        String devFund = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("dev_fund"));     out.put("dev_fund", devFund);
        String oilMoney = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("oil_money"));     out.put("oil_money", oilMoney);
        String otherTax = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("other_tax"));     out.put("other_tax", otherTax);
        String ticketRates = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("ticket_rates"));     out.put("ticket_rates", ticketRates);
        String startDate = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("start_date"));     out.put("start_date", startDate);
        String idNum = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("id_no"));     out.put("id_no", idNum);
        String carrier = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("carrier"));     out.put("carrier", carrier);
        String time = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("time"));     out.put("time", time);
        String issuedBy = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("issued_by"));     out.put("issued_by", issuedBy);
        String serialNumber = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("serial_number"));     out.put("serial_number", serialNumber);
        String insurance = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("insurance"));     out.put("insurance", insurance);
        String fareBasis = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("fare_basis"));     out.put("fare_basis", fareBasis);
        // The "class" key is kept as is; only the Java variable has a different name, because
        // class is a reserved word.
        String seatClass = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("class"));     out.put("class", seatClass);
        String agentCode = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("agent_code"));     out.put("agent_code", agentCode);
        String endorsement = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("endorsement"));     out.put("endorsement", endorsement);
        String allow = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("allow"));     out.put("allow", allow);
        String ck = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("ck"));     out.put("ck", ck);
        String effectiveDate = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("effective_date"));     out.put("effective_date", effectiveDate);
        String expirationDate = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("expiration_date"));     out.put("expiration_date", expirationDate);

        return out;
    }

    @Override
    public AuditElementParseResponse parse(OcrData ocrData, Long attachTemplateId)
    {
        AuditElementParseResponse response = new AuditElementParseResponse();

        // Only the first OCR result is read. This line sits outside the try, so an empty result
        // list or a null result object throws to the caller rather than producing an error
        // response.
        JSONObject ocrInfo = ocrData.getOcrResultList().get(0).getResult().getJSONObject("ocrDetail");
        JSONObject out = null;
        try
        {
            out = transform(ocrInfo);
        }
        catch(Exception e)
        {
            log.error("百度飞机行程单识别错误: " + e.getMessage(), e);
            // On failure the response carries no data, only the error code and message taken from
            // PLUGIN_TRANSFER_ERROR.
            response.setSuccess(false);
            response.setErrCode(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrCode());
            response.setErrMsg(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrMsg());
            return response;
        }

        response.setSuccess(true);
        // The success data is the serialized transform output, with one key for each field read
        // there.
        response.setData(out.toJSONString());
        return response;
    }
}
