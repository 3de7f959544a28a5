/*
 * Turns the OCR output for a ferry ticket into a flat JSON object with snake_case keys. parse
 * takes the ocrDetail object of the first OCR result, runs transform on it, and returns either the
 * JSON text or the PLUGIN_TRANSFER_ERROR code and message in an AuditElementParseResponse.
 * transform maps eighteen named arrays, each reduced to one string by
 * BaiDuStructUtil.getFirstValue4Array.
 */
package kd.fi.fgptas.business.audit.baidu.structure;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.sdk.fi.fgptas.extpoint.attachment.AuditElementParseResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.IAuditElementParser;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrResult;

/**
 * 百度过船票
 *
 * @Package: kd.fi.fgptas.business.audit.baidu.structure
 */
public class BaiDuFerryTicketStructure implements IAuditElementParser {

    private static final Log log = LogFactory.getLog(BaiDuFerryTicketStructure.class);

    /**
     * Any exception from transform, including a NullPointerException from missing OCR objects,
     * becomes a failure response with success false; an empty result list throws at get(0) before
     * the try and is not caught here.
     */
    @Override
    public AuditElementParseResponse parse(OcrData ocrData, Long id) {
        AuditElementParseResponse response = new AuditElementParseResponse();

        List<OcrResult> ocrResults = ocrData.getOcrResultList();
        // Only the first OCR result is used; later entries are ignored.
        JSONObject baiDu = ocrResults.get(0).getResult().getJSONObject("ocrDetail");

        JSONObject r;
        try {
            r = transform(baiDu);
        } catch (Exception e) {
            log.error("百度过船票识别错误: " + e.getMessage(), e);

            // The caller sees only the fixed error code and message; the cause stays in the log.
            response.setSuccess(false);
            response.setErrCode(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrCode());
            response.setErrMsg(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrMsg());

            return response;
        }

        response.setSuccess(true);
        // On success the data is the serialized output object; null values are dropped by
        // fastjson's default serialization.
        response.setData(r.toJSONString());

        return response;
    }


    /**
     * The output keeps one key per block, so adding a field means adding one block with its source
     * array name and output key.
     */
    public JSONObject transform(JSONObject ocr) {
        JSONObject out = new JSONObject();

        // A missing result object makes this null, and the first getJSONArray call throws, which
        // parse turns into the transfer error.
        JSONObject result = ocr.getJSONObject("result");
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("ServiceType"));
            out.put("service_type", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("InvoiceCode"));
            out.put("invoice_code", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("InvoiceNum"));
            out.put("invoice_num", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("ExitStation"));
            out.put("exit_station", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("ArrivalStation"));
            out.put("arrival_station", s);
        }
        {
            // Here Amount is published as amount, whereas the bus ticket parser publishes the same
            // source name as fare.
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Amount"));
            out.put("amount", s);
        }
        {
            // This array name is read in lower case, unlike the capitalised names around it, so
            // the lookup matches only a lower-case date key.
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("date"));
            out.put("date", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("MoneyType"));
            out.put("money_type", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("BarCode"));
            out.put("bar_code", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("BarCodeNum"));
            out.put("bar_code_num", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Province"));
            out.put("province", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("City"));
            out.put("city", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("InvoiceTitle"));
            out.put("invoice_title", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("QrCode"));
            out.put("qr_code", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Time"));
            out.put("time", s);
        }
        {
            // TicketDate is kept apart from the date and time values read above.
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("TicketDate"));
            out.put("ticket_date", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("PassengerName"));
            out.put("passenger_name", s);
        }
        {
            // IdCard is published as id_card here.
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("IdCard"));
            out.put("id_card", s);
        }
        return out;
    }

}
