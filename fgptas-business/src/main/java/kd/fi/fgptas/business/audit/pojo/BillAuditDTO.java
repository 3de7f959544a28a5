/*
 * Builds the status view of one bill audit record: up to two attachment results (text, then image)
 * and one risk result per risk entry row. fromDynamicObject maps stored status codes to running,
 * error, success or error_invalid, and copies the output tag only on success. Risk results whose
 * model response cannot be parsed get status "10". Unrecognized attachment statuses are logged as
 * errors.
 */
package kd.fi.fgptas.business.audit.pojo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.FGPTASAuditStatus;
import kd.fi.fgptas.business.audit.OcrStatus;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;

/**
 * 单据校验结果对象
 */
public class BillAuditDTO {

    private long id;

    /**
     *  附件分析结果（包括文本环节和图片环节）
     */
    private List<AttachmentAnalysis> attachmentAnalysis;

    /**
     * 风险分析结果
     */
    private List<RiskAnalysis> riskAnalysis;

    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public List<AttachmentAnalysis> getAttachmentAnalysis() {
        return attachmentAnalysis;
    }
    public void setAttachmentAnalysis(List<AttachmentAnalysis> attachmentAnalysis) {
        this.attachmentAnalysis = attachmentAnalysis;
    }
    public List<RiskAnalysis> getRiskAnalysis() {
        return riskAnalysis;
    }
    public void setRiskAnalysis(List<RiskAnalysis> riskAnalysis) {
        this.riskAnalysis = riskAnalysis;
    }

    private static final Log log = LogFactory.getLog(BillAuditDTO.class);

    public static BillAuditDTO fromDynamicObject(DynamicObject billAudit) {
        if (billAudit == null) {
            return null;
        }
        BillAuditDTO billAuditDTO = new BillAuditDTO();
        billAuditDTO.setId(billAudit.getLong("id"));

        // 获取文本 附件分析结果
        // 2个附件分析结果，最多只生成2个
        // 生成规则：
        // 存在文件时，生成文件分析结果
        // 无文件时，不生成文件分析结果
        List<AttachmentAnalysis> aList = new ArrayList<>(2);
        // The list is attached before it is filled. Entries added below show through the same
        // reference.
        billAuditDTO.setAttachmentAnalysis(aList);

        // 获取长文本解析结果
        FGPTASAuditStatus longTextStatus = FGPTASAuditStatus.keyOf(billAudit.getString("runtimestatus"));
        // Only the explicit no-attachment status suppresses the text entry. Any other value
        // returned by keyOf produces one.
        if (FGPTASAuditStatus.NO_ATTACHMENT != longTextStatus) {
            // 不存在无附件，则生成长文本解析结果
            AttachmentAnalysis longText = new AttachmentAnalysis();
            longText.setType("text");
            // Running is tested before repairable, so a status meeting both reports running.
            // Anything that is not running, repairable or SUCCESS falls to error_invalid.
            if (FGPTASAuditStatus.isRunning(longTextStatus)) {
                longText.setStatus("running");
            } else if (FGPTASAuditStatus.isRepairable(longTextStatus)) {
                longText.setStatus("error");
            } else if (FGPTASAuditStatus.SUCCESS == longTextStatus) {
                longText.setStatus("success");

                longText.setResult(billAudit.getString("output_tag"));
            } else {
                longText.setStatus("error_invalid");
                log.error("非法长文本解析状态：" + billAudit.getString("runtimestatus"));
            }
            aList.add(longText);
        }

        OcrStatus ocrStatus = OcrStatus.keyOf(billAudit.getString("ocr_status"));
        String errorMsg = billAudit.getString("ocr_error");
        // The image entry is skipped only when the stored OCR error text contains the
        // no-attachment code. A null error message always produces the entry.
        if (errorMsg == null || !errorMsg.contains(AuditErrorCode.NO_ATTACHMENT.getCode())) {
            // 错误信息中不含无附件错误码时，生成图片解析结果

            AttachmentAnalysis image = new AttachmentAnalysis();
            image.setType("image");
            // NEW and RUNNING both report running. Any OCR status other than these, FAIL and
            // SUCCESS, including null, ends as error_invalid.
            if (ocrStatus == OcrStatus.NEW || ocrStatus == OcrStatus.RUNNING) {
                image.setStatus("running");
            } else if (ocrStatus == OcrStatus.FAIL) {
                image.setStatus("error");
            } else if (ocrStatus == OcrStatus.SUCCESS) {
                image.setStatus("success");

                image.setResult(billAudit.getString("ocr_output_tag"));
            } else {
                image.setStatus("error_invalid");
                log.error("非法图片解析状态：" + billAudit.getString("ocr_status"));
            }
            aList.add(image);
        }


        // 风险点分析结果
        List<RiskAnalysis> rList = new ArrayList<>(2);
        billAuditDTO.setRiskAnalysis(rList);
        // Each row yields one RiskAnalysis whose status is the stored riskstatus string, except as
        // adjusted below.
        DynamicObjectCollection riskEntry = billAudit.getDynamicObjectCollection("riskentry");
        for (DynamicObject risk : riskEntry) {
            RiskAnalysis riskAnalysis = new RiskAnalysis();
            riskAnalysis.setItemName(risk.getString("item_name"));
            riskAnalysis.setItemRule(risk.getString("item_rule"));
            String riskStatus = risk.getString("riskstatus");
            riskAnalysis.setStatus(riskStatus);

            // Only status "1" carries a model response. If parsing leaves either result or pass
            // null, the status is overwritten with "10" so the entry counts as invalid data.
            if ("1".equals(riskStatus)) {
                // 1-已校验
                riskAnalysis.parseLLMResult(risk.getString("riskresponse_tag"));
                // 判断是否合法
                if (riskAnalysis.getResult() == null || riskAnalysis.getPass() == null) {
                    // 无法解析为大模型结果，认为数据非法
                    riskAnalysis.setStatus("10");
                }
            }

            rList.add(riskAnalysis);
        }
        return billAuditDTO;
    }

    @Override
    public String toString() {
        return "BillAuditDTO{" +
                "id=" + id +
                ", attachmentAnalysis=" + attachmentAnalysis +
                ", riskAnalysis=" + riskAnalysis +
                '}';
    }
}
