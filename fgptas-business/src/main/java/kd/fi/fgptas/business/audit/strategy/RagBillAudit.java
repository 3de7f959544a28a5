/*
 * Audits a bill's attachments with the retrieval-augmented model as a long-text strategy,
 * recording problems on the result rather than throwing. Unfinished embedding sets one error and a
 * failed audit call sets another. When the audit record still shows embedding in progress, the
 * context is passed to RagWaiting for a background wait.
 */
package kd.fi.fgptas.business.audit.strategy;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.FGPTASAuditStatus;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;
import kd.fi.fgptas.business.audit.schedule.RagWaiting;

/**
 * 监听附件，如果有向量化未完成，需发起后台等待任务，不抛异常
 */
public class RagBillAudit extends AbsBillAudit {
    private static final Log log = LogFactory.getLog(RagBillAudit.class);

    {
        type = BillAuditFactory.LONG_TEXT;
    }

    @Override
    protected void enhance(List<Map<String, Object>> attachInfos) {
        boolean embedding = context.embedding();
        if (!embedding) {
            // 向量化未完成，记录错误
            result.setError(AuditErrorCode.EMBEDDING_NOT_OK);
        }
    }

    @Override
    protected void gptCall() {
        // 调用RAG大模型进行附件审核
        String outTag = billAudit.getString("output_tag");
        boolean attachmentOk = context.attachmentAudit(); // 运行审核
        if (!attachmentOk) {// 审核请求过程异常
            result.setError(AuditErrorCode.RAG_CALL_NOT_OK);
        } else if (outTag != null && !outTag.equals(billAudit.getString("output_tag"))) {
            result.setChanged(true);
        }
    }

    @Override
    protected void beforeFinally() {
        // 从context重新获取billAudit
        DynamicObject billAudit = context.getBillAudit();
        if (billAudit != null && FGPTASAuditStatus.EMBEDDING_PROCESSING.getKey().equals(billAudit.getString("runtimestatus"))) {
            log.info(String.format("附件审核单据%s向量化仍在运行中，发起后台等待任务", context.getParameter().getEntityId()));
            RagWaiting.execute(context);
        }
    }
}
