/*
 * Picks the form id shown for a bill audit record.
 */
package kd.fi.fgptas.formplugin.fileanalysis.state;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fgptas.business.audit.FGPTASAuditStatus;
import kd.fi.fgptas.business.audit.OcrStatus;

/**
 * 附件分析展示页选择：分析已完成（文本或图片任一成功）时展示分析结果页，否则展示状态页。
 */
public class FormFactory {

    /**
     * A null record leads to the status page; otherwise either a successful run status or a
     * successful OCR status is enough.
     */
    public static String getTarget(DynamicObject billAudit) {
        if (billAudit != null
                && (FGPTASAuditStatus.keyOf(billAudit.getString("runtimestatus")) == FGPTASAuditStatus.SUCCESS
                || OcrStatus.keyOf(billAudit.getString("ocr_status")) == OcrStatus.SUCCESS)) {
            return "fgptas_audit_show";
        }
        return "fgptas_no_audit_show";
    }
}
