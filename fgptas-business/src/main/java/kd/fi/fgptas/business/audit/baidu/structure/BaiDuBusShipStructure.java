/*
 * Parses a bus or ferry ticket OCR result into a common set of audit elements, so both ticket
 * kinds share the same output keys. The "type" field of the first result's "ocrDetail" picks the
 * branch. The two branches differ only in which key supplies the title and in the localized
 * transport label. Any exception while the fields are being filled becomes a plugin transfer error
 * response.
 */
package kd.fi.fgptas.business.audit.baidu.structure;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.sdk.fi.fgptas.extpoint.attachment.AuditElementParseResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.IAuditElementParser;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;

public class BaiDuBusShipStructure
        implements IAuditElementParser
{
    private static final Log log = LogFactory.getLog(BaiDuBusShipStructure.class);

    @Override
    public AuditElementParseResponse parse(OcrData ocrData, Long attachTemplateId)
    {
        // Read outside the try, so an empty result list or a missing "ocrDetail" throws to the
        // caller. A missing "result" only fails inside the try below, where it becomes an error
        // response.
        JSONObject ocrInfo = ocrData.getOcrResultList().get(0).getResult().getJSONObject("ocrDetail");
        String type = ocrInfo.getString("type");
        log.info("百度车船票解析，type = " + type);
        AuditElementParseResponse response = new AuditElementParseResponse();
        JSONObject out = new JSONObject();
        JSONObject baiDuResultJSON = ocrInfo.getJSONObject("result");
        try
        {
            // These codes match the BUS_TICKET and FERRY_TICKET numbers. Any other type matches
            // neither branch and leaves out empty, so the response still reports success with data
            // "{}".
            if ("bus_ticket".equals(type))
            {
                out.put("title", BaiDuStructUtil.getFirstValue4Array(baiDuResultJSON.getJSONArray("ServiceType")));
                // The label comes from the resource bundle rather than the OCR result, so it is
                // localized and always present.
                out.put("transportation", ResManager.loadKDString("汽车", "BaiDuBusShipStructure_0", "fi-fgptas-business", new Object[0]));
                out.put("invoice_code", BaiDuStructUtil.getFirstValue4Array(baiDuResultJSON.getJSONArray("InvoiceCode")));
                out.put("invoice_num", BaiDuStructUtil.getFirstValue4Array(baiDuResultJSON.getJSONArray("InvoiceNum")));
                out.put("date", BaiDuStructUtil.getFirstValue4Array(baiDuResultJSON.getJSONArray("Date")));
                out.put("time", BaiDuStructUtil.getFirstValue4Array(baiDuResultJSON.getJSONArray("Time")));
                // Keys are renamed to the common output names; for example, "ExitStation" becomes
                // "departure_station" and "Amount" becomes "total_amount".
                out.put("departure_station", BaiDuStructUtil.getFirstValue4Array(baiDuResultJSON.getJSONArray("ExitStation")));
                out.put("arrival_station", BaiDuStructUtil.getFirstValue4Array(baiDuResultJSON.getJSONArray("ArrivalStation")));
                out.put("total_amount", BaiDuStructUtil.getFirstValue4Array(baiDuResultJSON.getJSONArray("Amount")));
                out.put("passenger_name", BaiDuStructUtil.getFirstValue4Array(baiDuResultJSON.getJSONArray("PassengerName")));
                out.put("idcard_no", BaiDuStructUtil.getFirstValue4Array(baiDuResultJSON.getJSONArray("IdCard")));

            }
            else if ("ferry_ticket".equals(type))
            {
                // Ferry results carry the title under "service_type" rather than "ServiceType";
                // every other key is read the same way as for bus tickets.
                out.put("title", BaiDuStructUtil.getFirstValue4Array(baiDuResultJSON.getJSONArray("service_type")));
                out.put("transportation", ResManager.loadKDString("船", "BaiDuBusShipStructure_1", "fi-fgptas-business", new Object[0]));
                out.put("invoice_code", BaiDuStructUtil.getFirstValue4Array(baiDuResultJSON.getJSONArray("InvoiceCode")));
                out.put("invoice_num", BaiDuStructUtil.getFirstValue4Array(baiDuResultJSON.getJSONArray("InvoiceNum")));
                out.put("date", BaiDuStructUtil.getFirstValue4Array(baiDuResultJSON.getJSONArray("Date")));
                out.put("time", BaiDuStructUtil.getFirstValue4Array(baiDuResultJSON.getJSONArray("Time")));
                out.put("departure_station", BaiDuStructUtil.getFirstValue4Array(baiDuResultJSON.getJSONArray("ExitStation")));
                out.put("arrival_station", BaiDuStructUtil.getFirstValue4Array(baiDuResultJSON.getJSONArray("ArrivalStation")));
                out.put("total_amount", BaiDuStructUtil.getFirstValue4Array(baiDuResultJSON.getJSONArray("Amount")));
                out.put("passenger_name", BaiDuStructUtil.getFirstValue4Array(baiDuResultJSON.getJSONArray("PassengerName")));
                out.put("idcard_no", BaiDuStructUtil.getFirstValue4Array(baiDuResultJSON.getJSONArray("IdCard")));

            }
        }
        catch(Exception e)
        {
            log.error("百度车船票识别错误: " + e.getMessage(), e);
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
