/*
 * Converts one OCR result for an online purchase record into a JSON object holding order fields
 * and a list of purchased items, and returns it in a parse response. parse reads ocrDetail from
 * the first OCR result and calls transform, which maps result.data and its shoppingDetails array.
 * An exception in transform gives a failed response with PLUGIN_TRANSFER_ERROR; otherwise the
 * serialized object is the response data.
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

/**
 * 阿里电商详情
 */
public class AliPurchaseRecordStructure implements IAuditElementParser {

    private static final Log log = LogFactory.getLog(AliPurchaseRecordStructure.class);

    @Override
    public AuditElementParseResponse parse(OcrData ocrData, Long templateId) {
        AuditElementParseResponse response = new AuditElementParseResponse();
        // The first OCR result is fetched outside the try block, so a failure here is not turned
        // into an error response.
        JSONObject ocrInfo = ocrData.getOcrResultList().get(0).getResult().getJSONObject("ocrDetail");

        JSONObject out = null;

        try {
            out = transform(ocrInfo);
        } catch (Exception e) {
            log.error("阿里电商详情识别错误: " + e.getMessage(), e);
            response.setSuccess(false);
            response.setErrCode(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrCode());
            response.setErrMsg(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrMsg());
            return response;
        }

        response.setSuccess(true);
        // A missing data object yields success with {} as the data.
        response.setData(out.toJSONString());

        return response;
    }

    /**
     * Header fields are renamed to snake_case, such as shopName to shop_name. Item fields keep
     * their source names, and all values are copied as text.
     */
    public JSONObject transform(JSONObject ocr) {
        // 构造输出结果
        JSONObject out = new JSONObject();

        JSONObject result = ocr.getJSONObject("result");
        JSONObject data = result.getJSONObject("data");

        if (data == null) {
            return out;
        }

        String orderNumber = data.getString("orderNumber");
        out.put("order_number", orderNumber);
        String transactionTime = data.getString("transactionTime");
        out.put("transaction_time", transactionTime);
        String deliveryInfo = data.getString("deliveryInfo");
        out.put("delivery_info", deliveryInfo);
        String totalAmount = data.getString("totalAmount");
        out.put("total_amount", totalAmount);
        String shopName = data.getString("shopName");
        out.put("shop_name", shopName);
        // 处理明细信息
        JSONArray outItemArray = new JSONArray();
        // A missing or empty shoppingDetails skips the loop but still leaves an empty array to be
        // written.
        JSONArray items = data.getJSONArray("shoppingDetails");
        if (items != null && !items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject outItem = new JSONObject();

                outItem.put("name", item.getString("name"));
                outItem.put("specification", item.getString("specification"));
                outItem.put("price", item.getString("price"));
                outItem.put("quantity", item.getString("quantity"));

                outItemArray.add(outItem);
            }
        }
        // details is always present, so an order without items gives details: [].
        out.put("details", outItemArray);

        return out;
    }
}
