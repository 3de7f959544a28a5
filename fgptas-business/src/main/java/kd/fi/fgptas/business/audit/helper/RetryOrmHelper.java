/*
 * Keeps retry records for bill audits in fgptas_billaudit_re and hands them to a retry job, plus a
 * separate pre-audit retry table, fgptas_audit_retry_new. The public save(DynamicObject) checks
 * the run status first, then the OCR status, then the risk status. It either upserts one record
 * keyed by billaudit_pk or deletes an earlier record. The private save, delete and query each
 * commit in their own new transaction. query returns the lowest-priority rows and raises their
 * priority by one. A bill that keeps failing therefore drifts behind newer work.
 */
package kd.fi.fgptas.business.audit.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.business.audit.FGPTASAuditStatus;
import kd.fi.fgptas.business.audit.OcrStatus;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;
import kd.fi.fgptas.business.enums.ModalPreStatus;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * @Description 异常处理状态记录
 */
public class RetryOrmHelper {

    /**
     * Entity and field keys of the retry record; billaudit_pk holds the bill audit's id and is the
     * key for every upsert, delete and existence check here.
     */
    private static final String ENTITY = "fgptas_billaudit_re";
    private static final String BILL_AUDIT_PK = "billaudit_pk";
    private static final String BILL_AUDIT_STATUS = "billaudit_status";
    private static final String PRIORITY = "priority";
    private static final String TRACE_ID = "traceid";
    private static final String BILL_NO = "billno";

    private static final Log log = LogFactory.getLog(RetryOrmHelper.class);
    /**
     * Covers the fields save(DynamicObject) reads here (billno, runtimestatus, ocr_status,
     * ocr_error) plus riskentry.
     */
    public static final String SELECT_PROPERTIES_BILL_AUDIT = "billno,runtimestatus,ocr_status,ocr_error,riskentry";

    /**
     * 判断ocr结果并记录
     */
    public static void save(DynamicObject billAudit) {
        // Set once any check writes a record; checks after that are skipped, and if it stays false
        // the old record is deleted.
        boolean repairable = false;
        String billNo = billAudit.getString("billno");
        // 扫描状态
        FGPTASAuditStatus status = FGPTASAuditStatus.keyOf(billAudit.getString("runtimestatus"));
        // These two statuses fall through to the OCR checks instead of ending the method.
        if (status == FGPTASAuditStatus.NO_ATTACHMENT || status == FGPTASAuditStatus.SUCCESS) {
            // 无附件或成功都不用记录，不需要修复。
        } else if (FGPTASAuditStatus.isRunning(status)) {
            // A running audit adds 0, so its priority stays where it was and it keeps its place in
            // query's ascending order.
            save(billNo, billAudit.getPkValue(), 0, status.key);
            repairable = true;
        } else {
            // 其他失败的状态
            save(billNo, billAudit.getPkValue(), 1, status == null ? null : status.key);
            repairable = true;
        }

        if (repairable) {
            return;
        }
        // ocr 状态
        OcrStatus ocrStatus = OcrStatus.keyOf(billAudit.getString("ocr_status"));
        if (ocrStatus == OcrStatus.RUNNING) {
            save(billNo, billAudit.getPkValue(), 0, ocrStatus.getKey());
            repairable = true;
        } else if (ocrStatus == OcrStatus.FAIL) { // 失败
            String ocrError = billAudit.getString("ocr_error");
            // An OCR failure whose error text carries the no-attachment code is not recorded and
            // goes on to the risk check.
            if (ocrError == null || !ocrError.contains(AuditErrorCode.NO_ATTACHMENT.getCode())) { // 排除无附件的状态
                save(billNo, billAudit.getPkValue(), 1, ocrStatus.getKey());
                repairable = true;
            }
        } else if (ocrStatus == null) {
            // 状态为空，也自动重试。
            save(billNo, billAudit.getPkValue(), 1, null);
            repairable = true;
        }

        if (repairable) {
            return;
        }

        // ocr 相关结果都保存完后，进行风险警示的状态的判断
        if (BillAuditHelper.enableRisk(billAudit) && (BillAuditHelper.riskStatus(billAudit) == null || !BillAuditHelper.riskStatus(billAudit))){
            save(billNo, billAudit.getPkValue(), 1, null);
            repairable = true;
        }

        // 如果此前有记录，需要删除
        if (!repairable) {
            // Nothing to repair, so any record left from an earlier failure is removed.
            delete(billAudit.getPkValue());
        }
    }

    /**
     * 插入或更新重试记录
     */
    private static void save(String billNo, Object billAuditPK, int timesAddOn, String status) {
        // The pk is parsed from its string form; null gives "null" and any non-numeric value gives
        // 0, which is logged and skipped. For example, 1234567 stays 1234567.
        long pk = NumberUtils.toLong(billAuditPK + "", 0);
        if (pk == 0) {
            log.error("invalid pk:" + billAuditPK);
            return;
        }

        // 使用独立的事务保存
        try (TXHandle txHandle = TX.requiresNew("kd.fi.fgptas.business.audit.helper.RetryOrmUtil.save" + pk)) {
            try {
                QFilter[] qFilters = new QFilter(BILL_AUDIT_PK, "=", pk).toArray();
                DynamicObject dyo;
                // 存在此前的记录
                if (QueryServiceHelper.exists(ENTITY, qFilters)) {
                    dyo = BusinessDataServiceHelper.loadSingle(ENTITY, qFilters);
                    // 不存在，创建一个
                } else {
                    dyo = BusinessDataServiceHelper.newDynamicObject(ENTITY, true, null);
                    dyo.set(BILL_AUDIT_PK, pk);
                    dyo.set(BILL_NO, billNo);
                }
                // Priority accumulates: an existing record at 2 that fails again becomes 3. A new
                // record starts from the field's default.
                int times = dyo.getInt(PRIORITY);
                dyo.set(PRIORITY, times + timesAddOn);

                // A blank status keeps the previously stored status, so only the last known status
                // key survives.
                if (StringUtils.isNotBlank(status)) {
                    dyo.set(BILL_AUDIT_STATUS, status);
                }
                // Stamps the trace id of the request that last touched the record.
                dyo.set(TRACE_ID, RequestContext.get().getTraceId());

                // 保存
                SaveServiceHelper.save(new DynamicObject[]{dyo});
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                // Rolls back only this inner transaction, then rethrows so the caller still sees
                // the failure.
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    public static void delete(Object billAuditPK) {
        // Uses the same pk rule as save: unparsable or zero ids are logged and nothing is deleted.
        long pk = NumberUtils.toLong(billAuditPK + "", 0);
        if (pk == 0) {
            log.error("invalid pk:" + billAuditPK);
            return;
        }
        // 使用独立的事务删除
        try (TXHandle txHandle = TX.requiresNew("kd.fi.fgptas.business.audit.helper.RetryOrmUtil.delete" + pk)) {
            try {
                QFilter[] qFilters = new QFilter(BILL_AUDIT_PK, "=", pk).toArray();
                DeleteServiceHelper.delete(ENTITY, qFilters);
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    /**
     * 查询优先级比较高的数据，处理后 priority + 1
     *
     * @param params 参数
     * @return 需要重试处理的单据id
     */
    public static Set<Long> query(Map<String, Object> params) {
        // Missing params become the string "null" and fall back to the defaults: 50 rows and no
        // priority limit.
        int top = NumberUtils.toInt(params.get("top") + "", 50);
        int maxPriority = NumberUtils.toInt(params.get("maxPriority") + "", Integer.MIN_VALUE);
        QFilter[] qFilters = null;
        // With maxPriority 5 only records at priority 5 or lower load; without it every record is
        // eligible.
        if (maxPriority > Integer.MIN_VALUE) {
            qFilters = new QFilter[]{new QFilter(PRIORITY, "<=", maxPriority)};
        }
        // Ordered by priority ascending and capped at top rows, so the lowest counters are retried
        // first.
        DynamicObject[] objects = BusinessDataServiceHelper.load(ENTITY, String.join(",", PRIORITY, BILL_AUDIT_PK), qFilters, PRIORITY, top);
        Set<Long> ids = new HashSet<>(objects.length);
        for (DynamicObject object : objects) {
            // The increment happens in memory before the save. A row at 3 comes back as an id and
            // is stored as 4.
            object.set(PRIORITY, object.getInt(PRIORITY) + 1);
            ids.add(object.getLong(BILL_AUDIT_PK));
        }

        // 使用独立的事务保存
        try (TXHandle txHandle = TX.requiresNew("kd.fi.fgptas.business.audit.helper.RetryOrmUtil.addOn")) {
            try {
                SaveServiceHelper.save(objects);
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                txHandle.markRollback();
                throw ex;
            }
        }
        return ids;
    }

    /**
     * 不存在记录时才判断状态并记录
     */
    public static boolean insert(DynamicObject billAudit) {
        // Evaluates and records only when no retry record exists for this pk. It returns true
        // whenever save was called, even if save found nothing to record.
        Object pkValue = billAudit.getPkValue();
        if (!QueryServiceHelper.exists(ENTITY, new QFilter(BILL_AUDIT_PK, "=", pkValue).toArray())) {
            save(billAudit);
            return true;
        }
        return false;
    }


    /**
     * 处理预检失败重试
     * @param modalPreResult 预检结果
     * @param parameter 审核参数
     */
    public static void dealPreAuditRetry(DynamicObject modalPreResult, BillAuditHelperParam parameter) {
        String status = modalPreResult.getString("status");
        // The entity id goes through its string form; a non-numeric id throws
        // NumberFormatException.
        Long billId = Long.valueOf(String.valueOf(parameter.getEntityId()));
        log.info(String.format("%s的预处理状态为：%s", billId, status));
        // Any status other than SUCCESS, including null, creates or updates the row keyed by
        // billid and method "preaudit"; SUCCESS deletes it.
        if (!ModalPreStatus.SUCCESS.getStatus().equals(status)) {
            DynamicObject retryInfo = BusinessDataServiceHelper.loadSingle("fgptas_audit_retry_new", "id,retrytimes,retrytime", new QFilter[]{new QFilter("billid", "=", billId),
                    new QFilter("method", "=", "preaudit")});
            if (retryInfo == null) {
                // A new row stores the serialized parameter for a later replay; retrytimes is not
                // set here.
                DynamicObject auditRetry = BusinessDataServiceHelper.newDynamicObject("fgptas_audit_retry_new");
                auditRetry.set("parameter", SerializationUtils.toJsonString(parameter));
                auditRetry.set("method", "preaudit");
                auditRetry.set("billid", billId);
                auditRetry.set("billno", modalPreResult.getString("billno"));
                SaveServiceHelper.save(new DynamicObject[]{auditRetry});
            } else {
                // Manual retries do not count toward retrytimes, but retrytime is still refreshed.
                if (!parameter.isManualRetry()) {
                    retryInfo.set("retrytimes", (retryInfo.getInt("retrytimes") + 1));
                }
                retryInfo.set("retrytime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{retryInfo});
            }
        } else {
            DeleteServiceHelper.delete("fgptas_audit_retry_new", new QFilter[]{new QFilter("billid", "=", billId),
                    new QFilter("method", "=", "preaudit")});
        }
    }

    public static void saveRetryInfo(BillAuditHelperParam billAuditHelperParam) {
        // Unlike dealPreAuditRetry, this neither checks a status nor stores billno. A manual retry
        // leaves an existing row completely untouched.
        Long billId = Long.valueOf(String.valueOf(billAuditHelperParam.getEntityId()));
        DynamicObject retryInfo = BusinessDataServiceHelper.loadSingle("fgptas_audit_retry_new", "id,retrytimes,retrytime", new QFilter[]{new QFilter("billid", "=", billId),
                new QFilter("method", "=", "preaudit")});
        if (retryInfo == null) {
            DynamicObject auditRetry = BusinessDataServiceHelper.newDynamicObject("fgptas_audit_retry_new");
            auditRetry.set("parameter", SerializationUtils.toJsonString(billAuditHelperParam));
            auditRetry.set("method", "preaudit");
            auditRetry.set("billid", billId);
            SaveServiceHelper.save(new DynamicObject[]{auditRetry});
        } else if (!billAuditHelperParam.isManualRetry()) {
            retryInfo.set("retrytimes", retryInfo.getInt("retrytimes") + 1);
            retryInfo.set("retrytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{retryInfo});
        }
    }

    public static DynamicObjectCollection getRetryList(Map<String, Object> param) {
        // Parses params the same way as query, but limits on retrytimes, orders by id, and changes
        // nothing in the rows it returns.
        int top = NumberUtils.toInt(param.get("top") + "", 50);
        int maxPriority = NumberUtils.toInt(param.get("maxPriority") + "", Integer.MIN_VALUE);
        QFilter[] qFilters = null;
        if (maxPriority > Integer.MIN_VALUE) {
            qFilters = new QFilter[]{new QFilter("retrytimes", "<=", maxPriority)};
        }
        return QueryServiceHelper.query("fgptas_audit_retry_new", "parameter, method, billid, id", qFilters, "id", top);
    }
}
