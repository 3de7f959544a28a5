/*
 * Turns the OCR output for a motor vehicle sales invoice into a flat JSON object for the
 * audit-element pipeline. parse takes the ocrDetail object of the first OCR result, passes it to
 * transform, and wraps either the JSON text or the PLUGIN_TRANSFER_ERROR code and message in an
 * AuditElementParseResponse. transform reads thirty-four arrays whose source names are lower case
 * and mostly hyphenated, reducing each to one string with BaiDuStructUtil.getFirstValue4Array and
 * storing it under the same name with hyphens turned into underscores.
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
 * 百度机动车销售发票
 *
 * @Package: kd.fi.fgptas.business.audit.baidu.structure
 */
public class BaiDuMotorVehicleInvoiceStructure implements IAuditElementParser {

    private static final Log log = LogFactory.getLog(BaiDuMotorVehicleInvoiceStructure.class);


    /**
     * Failure inside transform is reported through the response rather than thrown; failure while
     * reading the first OCR result happens before the try and propagates.
     */
    @Override
    public AuditElementParseResponse parse(OcrData ocrData, Long id) {
        AuditElementParseResponse response = new AuditElementParseResponse();

        List<OcrResult> ocrResults = ocrData.getOcrResultList();
        // Only index 0 of the result list is read; a missing ocrDetail key gives null here, which
        // fails inside transform and becomes the error response.
        JSONObject baiDu = ocrResults.get(0).getResult().getJSONObject("ocrDetail");

        JSONObject r;
        try {
            // A missing result object or any throwing helper call aborts the whole mapping; no
            // partial object is returned.
            r = transform(baiDu);
        } catch (Exception e) {
            log.error("百度机动车销售发票识别错误: " + e.getMessage(), e);

            // Only the fixed plugin-transfer error reaches the caller; the exception message and
            // stack trace go to the log.
            response.setSuccess(false);
            response.setErrCode(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrCode());
            response.setErrMsg(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrMsg());

            return response;
        }

        response.setSuccess(true);
        // The response data is the object's JSON text; fastjson leaves null values out by default,
        // so fields the helper returns as null do not appear.
        response.setData(r.toJSONString());

        return response;
    }

    /**
     * Output keys follow the source names: for example the array printed-daima is stored under
     * printed_daima; every value is a string, amounts and rates included.
     */
    public JSONObject transform(JSONObject ocr) {
        JSONObject out = new JSONObject();

        // Without a result object this is null and the first getJSONArray call throws
        // NullPointerException, which parse catches.
        JSONObject result = ocr.getJSONObject("result");
        {
            // Unlike the other parsers, the source names here are lower case, so the lookups must
            // match them exactly.
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("date"));
            out.put("date", s);
        }
        {
            // fapiao_daima and fapiao_haoma keep their source names unchanged, since these contain
            // no hyphen.
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("fapiao_daima"));
            out.put("fapiao_daima", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("fapiao_haoma"));
            out.put("fapiao_haoma", s);
        }
        {
            // printed-haoma and printed-daima are separate arrays from fapiao_haoma and
            // fapiao_daima and are stored as separate keys.
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("printed-haoma"));
            out.put("printed_haoma", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("printed-daima"));
            out.put("printed_daima", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("machine-num"));
            out.put("machine_num", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("buyer-name"));
            out.put("buyer_name", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("payer-tax-num"));
            out.put("payer_tax_num", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("car-class"));
            out.put("car_class", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("car-model"));
            out.put("car_model", s);
        }
        {
            // The one key that is not a plain hyphen-to-underscore copy: production-location is
            // published as product_location.
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("production-location"));
            out.put("product_location", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("certificate-num"));
            out.put("certificate_num", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("engine-num"));
            out.put("engine_num", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("vin-num"));
            out.put("vin_num", s);
        }
        {
            // The big and small price-tax values are both kept, each as the raw string from the
            // helper, with no conversion between them.
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("price-tax-big"));
            out.put("price_tax_big", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("price-tax-small"));
            out.put("price_tax_small", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("saler"));
            out.put("saler", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("saler-phone"));
            out.put("saler_phone", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("saler-tax-num"));
            out.put("saler_tax_num", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("saler-bank-num"));
            out.put("saler_bank_num", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("saler-address"));
            out.put("saler_address", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("saler-bank"));
            out.put("saler_bank", s);
        }
        {
            // Tax rate and tax are copied as strings; no arithmetic links them to price.
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("tax-rate"));
            out.put("tax_rate", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("tax"));
            out.put("tax", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("tax-jiguan"));
            out.put("tax_jiguan", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("tax-jiguan-daima"));
            out.put("tax_jiguan_daima", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("price"));
            out.put("price", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("limit-mount"));
            out.put("limit_mount", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("toonage"));
            out.put("toonage", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("sheet-num"));
            out.put("sheet_num", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("drawer"));
            out.put("drawer", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("remarks"));
            out.put("remarks", s);
        }

        {
            // The last three fields follow the same pattern and are placed after remarks in the
            // output.
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("import-certificate-num"));
            out.put("import_certificate_num", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("tax-payment-voucher-no"));
            out.put("tax_payment_voucher_no", s);
        }
        {
            String s = BaiDuStructUtil.getFirstValue4Array(result.getJSONArray("inspection-form-num"));
            out.put("inspection_form_num", s);
        }
        // The object holds one entry per block, keyed as above, and parse serializes it directly.
        return out;
    }

}
