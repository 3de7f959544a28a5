/*
 * Turns the OCR output for a machine-printed invoice into a JSON object with snake_case header
 * fields and a detailentry array of commodity lines. parse takes the ocrDetail object of the first
 * OCR result, runs transform, and returns the JSON text or the PLUGIN_TRANSFER_ERROR code in an
 * AuditElementParseResponse. transform reduces eighteen header arrays to one string each with
 * BaiDuStructUtil.getFirstValue4Array, then builds keyed maps for five commodity columns with
 * getRollInvoiceItems and merges them with buildCommodityArray.
 */
package kd.fi.fgptas.business.audit.baidu.structure;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.sdk.fi.fgptas.extpoint.attachment.AuditElementParseResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.IAuditElementParser;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrResult;

/**
 * 百度机打发票
 *
 * @Package: kd.fi.fgptas.business.audit.baidu.structure
 */
public class BaiDuPrintedInvoiceStructure implements IAuditElementParser {

    private static final Log log = LogFactory.getLog(BaiDuPrintedInvoiceStructure.class);


    /**
     * Exceptions from transform, header and commodity parts alike, yield success false with the
     * transfer error; an empty result list throws at get(0) outside the try.
     */
    @Override
    public AuditElementParseResponse parse(OcrData ocrData, Long id) {
        AuditElementParseResponse response = new AuditElementParseResponse();

        List<OcrResult> ocrResults = ocrData.getOcrResultList();
        // Only the first OCR result is read; a missing ocrDetail key gives null, which fails
        // inside transform and takes the error path.
        JSONObject baiDu = ocrResults.get(0).getResult().getJSONObject("ocrDetail");

        JSONObject r;
        try {
            r = transform(baiDu);
        } catch (Exception e) {
            log.error("百度机打发票识别错误: " + e.getMessage(), e);

            // The response carries only the fixed error code and message; the cause is logged.
            response.setSuccess(false);
            response.setErrCode(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrCode());
            response.setErrMsg(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrMsg());

            return response;
        }

        response.setSuccess(true);
        // The data holds the header strings plus the detailentry array as one JSON text; null
        // header values are dropped by fastjson's default serialization.
        response.setData(r.toJSONString());

        return response;
    }

    /**
     * Header fields come first, each read from one named array; the commodity columns are handled
     * together in the last block.
     */
    public JSONObject transform(JSONObject ocr) {
        JSONObject out = new JSONObject();

        // A missing result object makes this null, so the first lookup throws and parse returns
        // the error response.
        JSONObject result = ocr.getJSONObject("result");
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("ServiceType"));
            out.put("service_type", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("InvoiceType"));
            out.put("invoice_type", s);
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
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("InvoiceDate"));
            out.put("invoice_date", s);
        }
        {
            // The source name and output key are used with this spelling in both places, so a
            // lookup with another spelling would not match.
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("AmountInFiguers"));
            out.put("amount_in_figuers", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("AmountInWords"));
            out.put("amount_in_words", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("MachineNum"));
            out.put("machine_num", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("CheckCode"));
            out.put("check_code", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("SellerName"));
            out.put("seller_name", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("SellerRegisterNum"));
            out.put("seller_register_num", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("PurchaserName"));
            out.put("purchaser_name", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("PurchaserRegisterNum"));
            out.put("purchaser_register_num", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("TotalTax"));
            out.put("total_tax", s);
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
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Time"));
            out.put("time", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("SheetNum"));
            out.put("sheet_num", s);
        }
        {
            // Each commodity column is read from its own array and passed with the output key name
            // its values go under.
            Map<String, JSONObject> name = BaiDuStructUtil.getRollInvoiceItems(result.getJSONArray("CommodityName"), "commodity_name");
            Map<String, JSONObject> unit = BaiDuStructUtil.getRollInvoiceItems(result.getJSONArray("CommodityUnit"), "commodity_unit");
            Map<String, JSONObject> price = BaiDuStructUtil.getRollInvoiceItems(result.getJSONArray("CommodityPrice"), "commodity_price");
            Map<String, JSONObject> amount = BaiDuStructUtil.getRollInvoiceItems(result.getJSONArray("CommodityAmount"), "commodity_amount");
            Map<String, JSONObject> num = BaiDuStructUtil.getRollInvoiceItems(result.getJSONArray("CommodityNum"), "commodity_num");

            // The maps are passed as name, unit, num, price, amount, not in the order they were
            // built; all share one type, so a swapped argument would still compile.
            JSONArray array = BaiDuStructUtil.buildCommodityArray(name, unit, num, price, amount);
            // The commodity lines are stored as one JSON array under detailentry, next to the
            // header strings.
            out.put("detailentry", array);
        }
        return out;
    }

}
