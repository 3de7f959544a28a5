/*
 * Maps one OCR result for a motor-vehicle sales invoice onto a flat JSON object with fixed output
 * keys and wraps it in a parse response. parse extracts ocrDetail from the first OCR result and
 * calls transform, which reads result.data and copies its top-level fields one by one; this
 * document type has no line items. An exception inside transform becomes a failed response with
 * the PLUGIN_TRANSFER_ERROR code and message. Otherwise the serialized object is set as the
 * response data.
 */
package kd.fi.fgptas.business.audit.ali.structure;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.sdk.fi.fgptas.extpoint.attachment.AuditElementParseResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.IAuditElementParser;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;

/**
 * 阿里机动车 销售发票
 */
public class AliMotorVehicleInvoiceStructure implements IAuditElementParser {

    private static final Log log = LogFactory.getLog(AliMotorVehicleInvoiceStructure.class);

    @Override
    public AuditElementParseResponse parse(OcrData ocrData, Long templateId) {
        AuditElementParseResponse response = new AuditElementParseResponse();
        // Only the first OCR result is used, and this lookup sits outside the try block, so a
        // failure here reaches the caller instead of becoming an error response.
        JSONObject ocrInfo = ocrData.getOcrResultList().get(0).getResult().getJSONObject("ocrDetail");

        JSONObject out = null;

        // A missing ocrDetail or result object surfaces as a NullPointerException from transform
        // and is reported as PLUGIN_TRANSFER_ERROR.
        try {
            out = transform(ocrInfo);
        } catch (Exception e) {
            log.error("阿里机动车销售发票识别错误: " + e.getMessage(), e);
            response.setSuccess(false);
            response.setErrCode(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrCode());
            response.setErrMsg(PreProcessError.PLUGIN_TRANSFER_ERROR.getErrMsg());
            return response;
        }

        response.setSuccess(true);
        // An absent data object still counts as success, with the data set to {}.
        response.setData(out.toJSONString());

        return response;
    }

    /**
     * Copies every value as text via getString. Any source key that is absent leaves a null under
     * its output key.
     */
    public JSONObject transform(JSONObject ocr) {
        // 构造输出结果
        JSONObject out = new JSONObject();

        JSONObject result = ocr.getJSONObject("result");
        JSONObject data = result.getJSONObject("data");

        // Without a data object, an empty result is returned rather than a failure.
        if (data == null) {
            return out;
        }

        String date = data.getString("invoiceDate");
        out.put("date", date);
        String fapiaoDaima = data.getString("invoiceCode");
        out.put("fapiao_daima", fapiaoDaima);
        String fapiaoHaoma = data.getString("invoiceNumber");
        out.put("fapiao_haoma", fapiaoHaoma);
        // The printed number and code go to their own keys, next to the invoiceCode and
        // invoiceNumber values read just above, so both pairs can appear together.
        String printedHaoMa = data.getString("printedInvoiceNumber");
        out.put("printed_haoma", printedHaoMa);
        String printedDaiMa = data.getString("printedInvoiceCode");
        out.put("printed_daima", printedDaiMa);
        String machineNum = data.getString("machineCode");
        out.put("machine_num", machineNum);
        String buyerName = data.getString("purchaserName");
        out.put("buyer_name", buyerName);
        // The buyer's tax number is taken from purchaseCode, whereas the seller's comes from
        // sellerTaxNumber further down.
        String payerTaxNum = data.getString("purchaseCode");
        out.put("payer_tax_num", payerTaxNum);
        String carClass = data.getString("vehicleType");
        out.put("car_class", carClass);
        String carModel = data.getString("brandMode");
        out.put("car_model", carModel);
        String productionLocation = data.getString("origin");
        out.put("product_location", productionLocation);
        String certificateNum = data.getString("certificateNumber");
        out.put("certificate_num", certificateNum);
        String engineNum = data.getString("engineNumber");
        out.put("engine_num", engineNum);
        String vinNum = data.getString("vinCode");
        out.put("vin_num", vinNum);
        // Amounts are split across three keys. For example, invoiceAmount 113000, preTaxAmount
        // 100000 and tax 13000 end up as price_tax_small 113000, price 100000 and tax 13000, while
        // invoiceAmountCn fills price_tax_big.
        String priceTaxBig = data.getString("invoiceAmountCn");
        out.put("price_tax_big", priceTaxBig);
        String priceTaxSmall = data.getString("invoiceAmount");
        out.put("price_tax_small", priceTaxSmall);
        String saler = data.getString("sellerName");
        out.put("saler", saler);
        String salerPhone = data.getString("sellerContact");
        out.put("saler_phone", salerPhone);
        String salerTaxNum = data.getString("sellerTaxNumber");
        out.put("saler_tax_num", salerTaxNum);
        String salerBankNum = data.getString("sellerBankAccount");
        out.put("saler_bank_num", salerBankNum);
        String salerAddress = data.getString("sellerAddress");
        out.put("saler_address", salerAddress);
        String salerBank = data.getString("sellerDepositaryBank");
        out.put("saler_bank", salerBank);
        String taxRate = data.getString("taxRate");
        out.put("tax_rate", taxRate);
        String tax = data.getString("tax");
        out.put("tax", tax);
        String taxJiGuan = data.getString("taxAuthoritiesName");
        out.put("tax_jiguan", taxJiGuan);
        String taxJiGuanDaiMa = data.getString("taxAuthoritiesCode");
        out.put("tax_jiguan_daima", taxJiGuanDaiMa);
        String price = data.getString("preTaxAmount");
        out.put("price", price);
        String limitMount = data.getString("passengerLimitNumber");
        out.put("limit_mount", limitMount);
        String toonage = data.getString("tonnage");
        out.put("toonage", toonage);
        // The source issuer field is stored under drawer.
        String drawer = data.getString("issuer");
        out.put("drawer", drawer);
        String importCertificateNum = data.getString("importCertificateNumber");
        out.put("import_certificate_num", importCertificateNum);
        String taxPaymentVoucherNo = data.getString("taxPaymentNumber");
        out.put("tax_payment_voucher_no", taxPaymentVoucherNo);
        String inspectionFormNum = data.getString("commodityInspectionNumber");
        out.put("inspection_form_num", inspectionFormNum);


        // Unlike the VAT invoice mapping, no detail array is added here.
        return out;
    }
}
