/*
 * Callback run after bill audit with the bill, entity and preprocessing result id.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 附件预处理完成后扩展点
 */
public interface IBillAuditHandler {

    void afterExecuteBillAudit(boolean forceAll, Object billId, String entityNumber, long preResultId);
}
