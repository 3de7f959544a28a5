/*
 * Converts the OCR JSON for a bank acceptance draft into a flat JSON object with snake_case keys
 * and returns it inside an AuditElementParseResponse. parse reads ocrDetail from the first OCR
 * result and calls transform. If transform throws, parse returns a failed response with the
 * PLUGIN_TRANSFER_ERROR code and message; otherwise the result is serialized. Every field is a
 * scalar string; there is no nested array.
 */
package kd.fi.fgptas.business.audit.ali.structure;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.sdk.fi.fgptas.extpoint.attachment.AuditElementParseResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.IAuditElementParser;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;

public class AliBankAcceptanceStructure implements IAuditElementParser {

    private static final Log log = LogFactory.getLog(AliBankAcceptanceStructure.class);


    @Override
    public AuditElementParseResponse parse(OcrData ocrData, Long attachTemplateId) {
        AuditElementParseResponse response = new AuditElementParseResponse();
        // This lookup runs outside the try block. An empty result list or a missing result object
        // raises an exception to the caller rather than producing a PLUGIN_TRANSFER_ERROR
        // response.
        JSONObject ocrInfo = ocrData.getOcrResultList().get(0).getResult().getJSONObject("ocrDetail");
        JSONObject out = null;
        try{
            out = transform(ocrInfo);
        } catch (Exception e){
            log.error("阿里云银行承兑汇票识别错误: " + e.getMessage(), e);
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
     * Copies nineteen fields one to one from result.data. A missing "result" object throws a
     * NullPointerException at the next call, which parse catches.
     */
    public JSONObject transform(JSONObject ocr) {
        JSONObject out = new JSONObject();
        JSONObject result = ocr.getJSONObject("result");
        JSONObject data = result.getJSONObject("data");
        // When data is absent, the returned object is empty and parse serializes it as "{}" with
        // success set.
        if (data == null)
            return out;

        //出票日期
        String issueDate = data.getString("issueDate");
        out.put("issue_date", issueDate);
        //汇票到期日
        String validToDate = data.getString("validToDate");
        out.put("valid_to_date", validToDate);

        //汇票状态
        String draftStatus = data.getString("draftStatus");
        out.put("draft_status", draftStatus);
        //汇票号码
        String draftNumber = data.getString("draftNumber");
        out.put("draft_number", draftNumber);

        //出票人全称
        String issuerName = data.getString("issuerName");
        out.put("issuer_name", issuerName);
        //出票人账号
        String issuerAccountNumber = data.getString("issuerAccountNumber");
        out.put("issuer_account_number", issuerAccountNumber);
        //开户银行
        String issuserAccountBank = data.getString("issuerAccountBank");
        // The output key is issuser_account_bank, which differs from the source spelling
        // issuerAccountBank; consumers have to read this exact key.
        out.put("issuser_account_bank", issuserAccountBank);

        //收款人开户行
        String payeeAccountBank = data.getString("payeeAccountBank");
        out.put("payee_account_bank", payeeAccountBank);
        //汇票金额（大写）
        String totalAmountInWords = data.getString("totalAmountInWords");
        // The amount in words and the numeric amount are both kept as raw strings, and nothing
        // checks that they agree.
        out.put("total_amount_in_words", totalAmountInWords);
        //汇票金额（小写）
        String totalAmount = data.getString("totalAmount");
        out.put("total_amount", totalAmount);

        //承兑人全称
        String acceptorName = data.getString("acceptorName");
        out.put("acceptor_name", acceptorName);
        //承兑人账号
        String acceptorAccountNumber = data.getString("acceptorAccountNumber");
        out.put("acceptor_account_number", acceptorAccountNumber);
        //承兑人行号
        String acceptorBankNumber = data.getString("acceptorBankNumber");
        out.put("acceptor_bank_number", acceptorBankNumber);
        //承兑人开户行
        String acceptorAccountBank = data.getString("acceptorAccountBank");
        out.put("acceptor_account_bank", acceptorAccountBank);

        //合同编号
        String agreementNumber = data.getString("agreementNumber");
        out.put("agreement_number", agreementNumber);
        //可转让
        String assignability = data.getString("assignability");
        out.put("assignability", assignability);

        //承兑日期
        String acceptanceDate = data.getString("acceptanceDate");
        out.put("acceptance_date", acceptanceDate);
        //子票据号码
        String subDraftNumber = data.getString("subDraftNumber");
        out.put("sub_draft_number", subDraftNumber);

        return out;
    }

}
