/*
 * Converts the OCR JSON for an air itinerary into a flat JSON object with snake_case keys, plus a
 * detailentry array of flight segments. parse takes the ocrDetail object of the first OCR result
 * and passes it to transform. If transform throws, parse returns a failed response carrying the
 * PLUGIN_TRANSFER_ERROR code and message; otherwise it returns the serialized JSON. Every value is
 * copied as a string with no parsing or checking. Source fields that are absent are put as null,
 * which fastjson's toJSONString leaves out by default.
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

public class AliAirTicketStructure implements IAuditElementParser {

    private static final Log log = LogFactory.getLog(AliAirTicketStructure.class);

    /**
     * Expects the input to have the shape result.data. If "result" is missing, result is null and
     * the next line throws a NullPointerException, which parse turns into an error response.
     */
    public JSONObject transform(JSONObject ocr) {
        JSONObject out = new JSONObject();
        JSONObject result = ocr.getJSONObject("result");
        JSONObject data = result.getJSONObject("data");
        // A missing data object gives an empty object with no detailentry key, and parse still
        // reports success with "{}".
        if (data == null)
            return out;

        // 乘客姓名
        String name = data.getString("passengerName");
        out.put("name", name);

        // 电子客票号码
        String ticketNumber = data.getString("ticketNumber");
        out.put("ticket_number", ticketNumber);

        // 票价
        String fare = data.getString("fare");
        out.put("fare", fare);

        // 建设基金
        String devFund = data.getString("caacDevelopmentFund");
        out.put("dev_fund", devFund);

        // 燃油费
        String oilMoney = data.getString("fuelSurcharge");
        out.put("oil_money", oilMoney);

        // 其他税费
        String otherTax = data.getString("otherTaxes");
        out.put("other_tax", otherTax);

        // 票价合计
        String ticketRates = data.getString("totalAmount");
        out.put("ticket_rates", ticketRates);

        // 出票日期
        String startDate = data.getString("issueDate");
        out.put("start_date", startDate);

        // 身份证号
        String idNum = data.getString("idCardNumber");
        out.put("id_no", idNum);

        // 出票单位
        String issuedBy = data.getString("issueCompany");
        out.put("issued_by", issuedBy);

        // insurance 航意险
        String insurance = data.getString("insurance");
        out.put("insurance", insurance);

        // agent_code 销售单位代号
        String agentCode = data.getString("agentCode");
        out.put("agent_code", agentCode);

        // endorsement 签注
        String endorsement = data.getString("endorsement");
        out.put("endorsement", endorsement);

        // ck 验证码
        String ck = data.getString("validationCode");
        out.put("ck", ck);

        // 航段信息
        JSONArray outItemArray = new JSONArray();
        JSONArray items = data.getJSONArray("flights");
        // A null or empty flights array leaves detailentry as an empty array rather than omitting
        // the key.
        if (items != null && !items.isEmpty()) {
            for (int i = 0; i < items.size(); ++i) {
                // Each segment is rebuilt with eleven fixed keys; any other fields on the source
                // item are dropped.
                JSONObject item = items.getJSONObject(i);
                JSONObject outItem = new JSONObject();

                // 起飞站
                String startingStation = item.getString("departureStation");
                outItem.put("starting_station", startingStation);

                // 到达站
                String destinationStation = item.getString("arrivalStation");
                outItem.put("destination_station", destinationStation);

                // 航班
                String flight = item.getString("flightNumber");
                outItem.put("flight", flight);

                // 出发日期
                String date = item.getString("flightDate");
                outItem.put("date", date);

                // 承运人
                String carrier = item.getString("carrier");
                outItem.put("carrier", carrier);

                // 时间
                String time = item.getString("flightTime");
                outItem.put("time", time);

                // 运价基础
                String fareBasis = item.getString("cabinClass");
                outItem.put("fare_basis", fareBasis);

                // 等级
                String seatClass = item.getString("seatClass");
                outItem.put("class", seatClass);

                // 生效日期
                String effectiveDate = item.getString("validFromDate");
                outItem.put("effective_date", effectiveDate);

                // 截止日期
                String expirationDate = item.getString("validToDate");
                outItem.put("expiration_date", expirationDate);

                // 允许
                String allow = item.getString("freeBaggageAllowance");
                outItem.put("allow", allow);

                outItemArray.add(outItem);
            }
        }

        // Whenever data exists, detailentry is always set, even if it holds no segments.
        out.put("detailentry", outItemArray);
        return out;
    }

    @Override
    public AuditElementParseResponse parse(OcrData ocrData, Long attachTemplateId) {
        AuditElementParseResponse response = new AuditElementParseResponse();
        // Requires at least one OCR result that carries an ocrDetail object. This chain runs
        // before the try block, so a failure here escapes parse instead of becoming an error
        // response.
        JSONObject ocrInfo = ocrData.getOcrResultList().get(0).getResult().getJSONObject("ocrDetail");
        JSONObject out = null;
        try{
            out = transform(ocrInfo);
        }
        catch (Exception e){
            // Any exception from transform is logged with its stack trace and reported as
            // PLUGIN_TRANSFER_ERROR, and no partial data is set.
            log.error("阿里飞机行程单识别错误: " + e.getMessage(), e);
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
