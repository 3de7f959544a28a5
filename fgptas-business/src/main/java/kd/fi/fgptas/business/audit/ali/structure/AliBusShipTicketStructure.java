/*
 * Converts the OCR JSON for a bus or ship ticket into a flat JSON object with snake_case keys and
 * returns it inside an AuditElementParseResponse. parse reads ocrDetail from the first OCR result
 * and calls transform. An exception in transform becomes a failed response with
 * PLUGIN_TRANSFER_ERROR. Twelve string fields are copied, and there is no nested array.
 */
package kd.fi.fgptas.business.audit.ali.structure;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.sdk.fi.fgptas.extpoint.attachment.AuditElementParseResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.IAuditElementParser;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;

public class AliBusShipTicketStructure implements IAuditElementParser {
    private static final Log log = LogFactory.getLog(AliBusShipTicketStructure.class);

    @Override
    public AuditElementParseResponse parse(OcrData ocrData, Long attachTemplateId) {
        AuditElementParseResponse response = new AuditElementParseResponse();
        // The first OCR result must exist and carry a result object, because this chain sits
        // outside the try block and its failures reach the caller.
        JSONObject ocrInfo = ocrData.getOcrResultList().get(0).getResult().getJSONObject("ocrDetail");
        JSONObject out = null;
        try{
            out = transform(ocrInfo);
        }
        catch (Exception e){
            // Exceptions from transform are logged with their stack trace and returned as
            // PLUGIN_TRANSFER_ERROR with no data set.
            log.error("阿里客运车船票识别错误: " + e.getMessage(), e);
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
     * Reads result.data and copies each value as a string. A missing "result" throws here, and
     * parse catches it.
     */
    public JSONObject transform(JSONObject ocr) {
        JSONObject out = new JSONObject();
        JSONObject result = ocr.getJSONObject("result");
        JSONObject data = result.getJSONObject("data");
        // Missing data yields an empty object, which parse reports as a successful "{}".
        if (data == null)
            return out;

        //title 车票标题类型 火车票、汽车票等
        String title = data.getString("title");
        out.put("title", title);

        //transportation 交通方式
        String transportation = data.getString("transportation");
        out.put("transportation", transportation);

        //form_type 票据类型
        String formType = data.getString("formType");
        out.put("form_type", formType);

        //invoice_code 发票代码
        String invoiceCode = data.getString("invoiceCode");
        out.put("invoice_code", invoiceCode);

        //invoice_num发票号码
        String invoiceNum = data.getString("invoiceNumber");
        // The source key invoiceNumber is stored under the shorter output key invoice_num.
        out.put("invoice_num", invoiceNum);

        //日期
        String date = data.getString("date");
        out.put("date", date);

        //时间
        String time = data.getString("time");
        out.put("time", time);

        //出发站或出发码头
        String departureStation = data.getString("departureStation");
        out.put("departure_station", departureStation);

        //到达站或到达码头
        String arrivalStation = data.getString("arrivalStation");
        out.put("arrival_station", arrivalStation);

        //总金额
        String totalAmount = data.getString("totalAmount");
        out.put("total_amount", totalAmount);

        //乘客姓名
        String passengerName = data.getString("passengerName");
        out.put("passenger_name", passengerName);

        //身份证号
        String idcardNo = data.getString("idcardNo");
        // The identity number is read from the source key idcardNo, unlike the air itinerary
        // parser, which reads idCardNumber.
        out.put("idcard_no", idcardNo);


        return out;
    }

}
