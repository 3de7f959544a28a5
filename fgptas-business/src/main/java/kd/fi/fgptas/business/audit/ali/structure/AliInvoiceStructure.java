/*
 * Converts one OCR recognition result for a VAT invoice into a flat JSON object with snake_case
 * keys and returns it inside a parse response. parse takes the first OCR result, pulls out its
 * ocrDetail object and passes it to transform. transform reads result.data and copies each header
 * field, then each line of invoiceDetails, into the output under new names. An exception thrown
 * inside transform becomes a failed response carrying the PLUGIN_TRANSFER_ERROR code and message;
 * otherwise the output object is serialized into the response data. No state is kept between calls
 * apart from the static logger.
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
 * 阿里增值税发票
 */
public class AliInvoiceStructure implements IAuditElementParser {

    private static final Log log = LogFactory.getLog(AliInvoiceStructure.class);

    @Override
    public AuditElementParseResponse parse(OcrData ocrData, Long templateId) {
        AuditElementParseResponse response = new AuditElementParseResponse();
        // Only the first entry of the OCR result list is read. This lookup runs before the try
        // block, so an empty list or a missing result raises to the caller instead of producing an
        // error response.
        JSONObject ocrInfo = ocrData.getOcrResultList().get(0).getResult().getJSONObject("ocrDetail");

        JSONObject out = null;

        // A null ocrDetail, or one without a result object, makes transform throw a
        // NullPointerException. That exception lands in this catch and yields the error response.
        try {
            out = transform(ocrInfo);
        } catch (Exception e) {
            log.error("阿里增值税发票识别错误: " + e.getMessage(), e);
            response.setSuccess(false);
            response.setErrCode(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrCode());
            response.setErrMsg(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrMsg());
            return response;
        }

        response.setSuccess(true);
        // When data was absent, out is empty and the response still reports success with the
        // string {}.
        response.setData(out.toJSONString());

        return response;
    }

    /**
     * Reads ocr.result.data and fills a new object. Every value is copied with getString, so
     * numbers arrive in their text form. A missing source key puts a null under the output key,
     * which fastjson's default toJSONString leaves out of the string.
     */
    public JSONObject transform(JSONObject ocr) {
        // 构造输出结果
        JSONObject out = new JSONObject();

        JSONObject result = ocr.getJSONObject("result");
        JSONObject data = result.getJSONObject("data");

        // With no data object there is nothing to map, and an empty object is returned rather than
        // an exception.
        if (data == null) {
            return out;
        }

        String invoiceCode = data.getString("invoiceCode");
        out.put("invoice_code", invoiceCode);
        String invoiceNum = data.getString("invoiceNumber");
        out.put("invoice_num", invoiceNum);
        String taxCode = data.getString("taxCode");
        out.put("tax_code", taxCode);
        // The title text is kept separately as invoice_type_org, while invoice_type takes the
        // invoiceType field.
        String invoiceTypeOrg = data.getString("title");
        out.put("invoice_type_org", invoiceTypeOrg);
        String invoiceType = data.getString("invoiceType");
        out.put("invoice_type", invoiceType);
        String formType = data.getString("formType");
        out.put("form_type", formType);
        String invoiceTag = data.getString("specialTag");
        out.put("invoice_tag", invoiceTag);
        String checkCode = data.getString("checkCode");
        out.put("check_code", checkCode);
        String invoiceDate = data.getString("invoiceDate");
        out.put("invoice_date", invoiceDate);
        String purchaserName = data.getString("purchaserName");
        out.put("purchaser_name", purchaserName);
        String purchaserRegisterNum = data.getString("purchaserTaxNumber");
        out.put("purchaser_register_num", purchaserRegisterNum);
        String PurchaserAddress = data.getString("purchaserContactInfo");
        out.put("purchaser_address", PurchaserAddress);
        String PurchaserBank = data.getString("purchaserBankAccountInfo");
        out.put("purchaser_bank", PurchaserBank);
        // Key lookups are case-sensitive, so this matches only a capitalised Password key in the
        // source.
        String password = data.getString("Password");
        out.put("password", password);
        String sellerRegisterNum = data.getString("sellerTaxNumber");
        out.put("seller_register_num", sellerRegisterNum);
        String sellerName = data.getString("sellerName");
        out.put("seller_name", sellerName);
        String sellerAddress = data.getString("sellerContactInfo");
        out.put("seller_address", sellerAddress);
        String sellerBank = data.getString("sellerBankAccountInfo");
        out.put("seller_bank", sellerBank);

        // Amount names shift here. For example, invoiceAmountPreTax 100.00, invoiceTax 13.00 and
        // totalAmount 113.00 become total_amount 100.00, total_tax 13.00 and amount_in_figuers
        // 113.00.
        String totalAmount = data.getString("invoiceAmountPreTax");
        out.put("total_amount", totalAmount);
        String totalTax = data.getString("invoiceTax");
        out.put("total_tax", totalTax);
        String amountInWords = data.getString("totalAmountInWords");
        out.put("amount_in_words", amountInWords);
        String amountInFiguers = data.getString("totalAmount");
        out.put("amount_in_figuers", amountInFiguers);

        // Signer fields are renamed: recipient becomes payee, reviewer becomes checker and drawer
        // becomes note_drawer.
        String recipient = data.getString("recipient");
        out.put("payee", recipient);
        String reviewer = data.getString("reviewer");
        out.put("checker", reviewer);
        String drawer = data.getString("drawer");
        out.put("note_drawer", drawer);
        String remarks = data.getString("remarks");
        out.put("remarks", remarks);
        // 处理明细信息
        JSONArray outItemArray = new JSONArray();
        JSONArray items = data.getJSONArray("invoiceDetails");
        // invoice_entry is written only when invoiceDetails holds at least one line. An invoice
        // without lines therefore has no invoice_entry key at all, rather than an empty array.
        if (items != null && !items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                // Lines keep their order, each becoming one object with eight commodity_ keys; for
                // example, specification goes to commodity_type and taxRate to commodity_tax_rate.
                // A null element gives a null item, so the getString below throws and parse
                // returns the error response.
                JSONObject item = items.getJSONObject(i);
                JSONObject outItem = new JSONObject();

                String itemName = item.getString("itemName");
                outItem.put("commodity_name", itemName);
                String specification = item.getString("specification");
                outItem.put("commodity_type", specification);
                String unit = item.getString("unit");
                outItem.put("commodity_unit", unit);
                String quantity = item.getString("quantity");
                outItem.put("commodity_num", quantity);
                String unitPrice = item.getString("unitPrice");
                outItem.put("commodity_price", unitPrice);
                String amount = item.getString("amount");
                outItem.put("commodity_amount", amount);
                String taxRate = item.getString("taxRate");
                outItem.put("commodity_tax_rate", taxRate);
                String tax = item.getString("tax");
                outItem.put("commodity_tax", tax);

                outItemArray.add(outItem);
            }
            out.put("invoice_entry", outItemArray);
        }

        return out;
    }
}
