/*
 * Turns the OCR output for a bus ticket into a flat JSON object with snake_case keys for the
 * audit-element pipeline. parse takes the ocrDetail object of the first OCR result, hands it to
 * transform, and wraps either the JSON text or the PLUGIN_TRANSFER_ERROR code in an
 * AuditElementParseResponse. transform reduces each of eleven named arrays to one string with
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
 * 百度汽车票
 *
 * @Package: kd.fi.fgptas.business.audit.baidu.structure
 */
public class BaiDuBusTicketStructure implements IAuditElementParser {

    private static final Log log = LogFactory.getLog(BaiDuBusTicketStructure.class);

    /**
     * Only exceptions thrown inside transform become a failure response; an empty result list
     * makes get(0) throw before the try, so that exception reaches the caller.
     */
    @Override
    public AuditElementParseResponse parse(OcrData ocrData, Long id) {
        AuditElementParseResponse response = new AuditElementParseResponse();

        List<OcrResult> ocrResults = ocrData.getOcrResultList();
        // Results after index 0 are never read; a missing ocrDetail key leaves baiDu null, which
        // then fails inside transform and takes the error path.
        JSONObject baiDu = ocrResults.get(0).getResult().getJSONObject("ocrDetail");

        JSONObject r;
        try {
            r = transform(baiDu);
        } catch (Exception e) {
            log.error("百度汽车票识别错误: " + e.getMessage(), e);

            // The exception text goes only to the log; the response carries the fixed
            // plugin-transfer code and message.
            response.setSuccess(false);
            response.setErrCode(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrCode());
            response.setErrMsg(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrMsg());

            return response;
        }

        response.setSuccess(true);
        // Keys whose helper value is null are left out of this text, since fastjson's toJSONString
        // omits null map values by default.
        response.setData(r.toJSONString());

        return response;
    }

    /**
     * Each brace block only scopes the reused variable s: it reads one array from ocr.result and
     * stores the helper's string under a renamed key.
     */
    public JSONObject transform(JSONObject ocr) {
        JSONObject out = new JSONObject();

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
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Date"));
            out.put("date", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Time"));
            out.put("time", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("ExitStation"));
            out.put("exit_station", s);
        }
        {
            // The Amount array is published as fare, not amount.
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Amount"));
            out.put("fare", s);
        }
        {
            // IdCard is published as id_num.
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("IdCard"));
            out.put("id_num", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("ArrivalStation"));
            out.put("arrival_station", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Name"));
            out.put("name", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("InvoiceTime"));
            out.put("invoice_time", s);
        }
        return out;
    }
}
