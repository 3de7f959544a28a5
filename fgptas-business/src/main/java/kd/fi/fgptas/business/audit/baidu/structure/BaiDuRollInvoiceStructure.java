/*
 * Maps the OCR payload of a roll invoice into a flat JSON object of header fields plus a
 * detailentry array of commodity lines, serialized as the parser response. parse takes the
 * ocrDetail object of the first OCR result and calls transform, and any exception thrown inside
 * transform yields a failure response carrying PLUGIN_TRANSFER_ERROR. transform reads each header
 * field through BaiDuStructUtil.getFirstValue4Array. It builds the line items by grouping four
 * column arrays by row number through getRollInvoiceItems and then joining them with
 * buildCommodity.
 */
package kd.fi.fgptas.business.audit.baidu.structure;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.sdk.fi.fgptas.extpoint.attachment.AuditElementParseResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.IAuditElementParser;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;

public class BaiDuRollInvoiceStructure implements IAuditElementParser {

    private static final Log log = LogFactory.getLog(BaiDuRollInvoiceStructure.class);


    public JSONObject transform(JSONObject ocr) {
        JSONObject out = new JSONObject();
        // A missing result object leaves this null and the next lookup throws, which parse reports
        // as a failed conversion.
        JSONObject result = ocr.getJSONObject("result");
        // Each header field keeps only the word of the first array element, or an empty string
        // when the key is absent or its array is empty. The output key is the snake_case form of
        // the source key.
        String invoiceType = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("InvoiceType"));
        out.put("invoice_type",invoiceType);
        String invoiceCode = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("InvoiceCode"));
        out.put("invoice_code",invoiceCode);
        String invoiceNum = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("InvoiceNum"));
        out.put("invoice_num",invoiceNum);
        String machineNum = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("MachineNum"));
        out.put("machine_num",machineNum);
        String machineCode = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("MachineCode"));
        out.put("machine_code",machineCode);
        String  invoiceData = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("InvoiceDate"));
        out.put("invoice_date",invoiceData);
        String purchaserName = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("PurchaserName"));
        out.put("purchaser_name",purchaserName);
        String purchaserRegisterNum = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("PurchaserRegisterNum"));
        out.put("purchaser_register_num",purchaserRegisterNum);
        String sellerName = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("SellerName"));
        out.put("seller_name",sellerName);
        String sellerRegisterNum = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("SellerRegisterNum"));
        out.put("seller_register_num",sellerRegisterNum);
        String totalTax = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("TotalTax"));
        out.put("total_tax",totalTax);
        String amountInWords = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("AmountInWords"));
        out.put("amount_in_words",amountInWords);
        String amountInFigures = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("AmountInFiguers"));
        out.put("amount_in_figuers",amountInFigures);
        String payee = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Payee"));
        out.put("payee",payee);
        String checkCode = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("CheckCode"));
        out.put("check_code",checkCode);
        String province = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("Province"));
        out.put("province",province);
        String city = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("City"));
        out.put("city",city);

        // 商品信息
        Map<String, JSONObject> commodityNameMap = BaiDuStructUtil.getRollInvoiceItems(result.getJSONArray("CommodityName"), "commodity_name");
        Map<String, JSONObject> commodityNumMap = BaiDuStructUtil.getRollInvoiceItems(result.getJSONArray("CommodityNum"), "commodity_num");
        Map<String, JSONObject> commodityPriceMap = BaiDuStructUtil.getRollInvoiceItems(result.getJSONArray("CommodityPrice"), "commodity_price");
        Map<String, JSONObject> commodityAmountMap = BaiDuStructUtil.getRollInvoiceItems(result.getJSONArray("CommodityAmount"), "commodity_amount");
        JSONArray array = BaiDuStructUtil.buildCommodity(commodityNameMap, commodityNumMap, commodityPriceMap, commodityAmountMap);
        out.put("detailentry", array);
        return out;
    }

    @Override
    public AuditElementParseResponse parse(OcrData ocrData, Long templateId) {
        AuditElementParseResponse response = new AuditElementParseResponse();
        // Only the first OCR result is used, and this lookup runs before the try, so its failures
        // propagate to the caller rather than becoming a failure response.
        JSONObject ocrInfo = ocrData.getOcrResultList().get(0).getResult().getJSONObject("ocrDetail");
        JSONObject out = null;
        try {
            out = transform(ocrInfo);
        } catch (Exception e) {
            log.error("百度卷票发票识别错误: " + e.getMessage(), e);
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
