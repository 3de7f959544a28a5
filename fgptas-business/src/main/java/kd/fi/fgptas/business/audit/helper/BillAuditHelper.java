/*
 * Entry points for the attachment pre-processing and audit of one bill. process serializes work
 * per bill with a distributed lock and a cache marker, and can run under the configured GPT user.
 * It runs BillAttachPreProcessHelper, records retries, and then builds the audit in the same
 * context unless only pre-processing was requested, folding all results into one. The other
 * methods load a bill's audit record or configuration and read the state of its matched risk
 * entries.
 */
package kd.fi.fgptas.business.audit.helper;

import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fgptas.business.audit.BillAttachPreProcessHelper;
import kd.fi.fgptas.business.audit.BillAuditResult;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件审核入口
 */
public class BillAuditHelper {

    private static final Log log = LogFactory.getLog(BillAuditHelper.class);

    /**
     * 预处理互斥锁，与AbsBillAudit、预处理结果界面的清除互斥一致
     */
    private static final String MODAL_PRE_LOCK_PATH = "modal_pre_lock/";

    /**
     * The bill id is appended to this prefix; the value is the UUID of the run currently holding
     * that bill's lock.
     */
    private static final String CACHE_KEY = "modalPreBillUUID_";

    /**
     * 单据附件预处理：加锁、按需切换GPT用户、预处理、登记重试，再执行附件审核
     *
     * @param param 预处理参数
     * @return 汇总的预处理结果，预处理正在执行时返回PRE_PROCESS_DOING
     */
    public static BillAuditResult process(BillAuditHelperParam param) {
        Object billId = param.getEntityId();
        String lockKey = MODAL_PRE_LOCK_PATH + billId;
        DLock lock = DLock.create(lockKey, "fgptas modal pre process");
        int waitSeconds = param.getWaitTimeoutSeconds();
        // A positive wait is given in seconds and converted to milliseconds, so 3 becomes 3000;
        // zero or less tries once without waiting.
        boolean locked = waitSeconds > 0 ? lock.tryLock(waitSeconds * 1000L) : lock.tryLock();
        if (!locked) {
            log.warn(String.format("单据%s_%s的预处理正在执行", param.getEntityNumber(), billId));
            return BillAuditResult.toError(new ErrorCode(PreProcessError.PRE_PROCESS_DOING.getErrCode(),
                    PreProcessError.PRE_PROCESS_DOING.getErrMsg()));
        }
        // A caller may supply its own UUID to recognise its run; otherwise a random one is used.
        String lockUUID = StringUtils.isBlank(param.getLockUUID()) ? UUID.randomUUID().toString() : param.getLockUUID();
        AppCache.get("fgptas").put(CACHE_KEY + billId, lockUUID);
        RequestContext origin = RequestContext.get();
        try {
            if (param.isUseFgptasUser()) {
                DynamicObject init = QueryServiceHelper.queryOne("fgptas_audit_init", "fgptasuser.id", null);
                long fgptasUser = init == null ? 0L : init.getLong("fgptasuser.id");
                // A missing record or unset user gives id 0 and ends the run with a configuration
                // error; the finally block still releases the lock.
                if (fgptasUser == 0L) {
                    log.error("附件审核初始化未配置GPT用户");
                    return BillAuditResult.toError(new ErrorCode(PreProcessError.NO_GPT_USER_CONFIG.getErrCode(),
                            PreProcessError.NO_GPT_USER_CONFIG.getErrMsg()));
                }
                // The context in place before this call was captured above and is set back in the
                // finally block on every exit path.
                RequestContextHelper.copy(origin, fgptasUser + "");
            }
            BillAttachPreProcessHelper helper = new BillAttachPreProcessHelper(param);
            List<BillAuditResult> results = helper.preAudit();
            RetryOrmHelper.dealPreAuditRetry(helper.getModalPreResult(), param);
            // 预建成功（已加载预处理结果）时在同一上下文中审核：用预处理保存后的结果，复用已完成的预处理
            FGPTASAuditHelper context = helper.getContext();
            // Auditing runs here only when a pre-process result was loaded into the helper's
            // context; the context gets the helper's latest result so the audit sees what
            // pre-processing saved.
            if (!param.isPreProcessModalOnly() && context.getModalPreResult() != null) {
                context.setModalPreResult(helper.getModalPreResult());
                results.addAll(context.buildBillAudit());
            }
            return fold(results);
        } catch (Exception e) {
            log.error(String.format("单据%s_%s预处理异常", param.getEntityNumber(), billId), e);
            BillAuditResult result = toError(e);
            // Saving retry info is attempted after the error result is built, and its own failure
            // is only logged, so the original error is still returned.
            try {
                RetryOrmHelper.saveRetryInfo(param);
            } catch (Exception ex) {
                log.error("fail to save retry info", ex);
            }
            return result;
        } finally {
            RequestContext.set(origin);
            // The marker is removed only if it still holds this run's UUID, so a marker written by
            // another run is left in place.
            if (lockUUID.equals(AppCache.get("fgptas").get(CACHE_KEY + billId, String.class))) {
                AppCache.get("fgptas").remove(CACHE_KEY + billId);
            }
            lock.unlock();
        }
    }

    private static BillAuditResult toError(Exception e) {
        BillAuditResult result = (e instanceof KDException) ? BillAuditResult.toError(((KDException) e).getErrorCode())
                : BillAuditResult.toError(AuditErrorCode.UNEXPECTED_ERROR_BUILDER.apply(e.getMessage()));
        result.setException(e);
        return result;
    }

    /**
     * The result is changed if any input changed and takes the error of the first failed input; a
     * failure without an error code gets an unexpected error holding that result's text. For
     * [changed success, failure E1, failure E2] it returns changed with E1; an empty list gives a
     * plain success.
     */
    private static BillAuditResult fold(List<BillAuditResult> results) {
        BillAuditResult folded = BillAuditResult.toSuccess();
        for (BillAuditResult result : results) {
            if (result.isChanged()) {
                folded.setChanged(true);
            }
            if (!result.isSuccess() && folded.isSuccess()) {
                folded.setError(result.getError() == null
                        ? AuditErrorCode.UNEXPECTED_ERROR_BUILDER.apply(String.valueOf(result)) : result.getError());
            }
        }
        return folded;
    }

    /**
     * 预创建附件审核
     */
    public static BillAuditResult preBuildBillAudit(BillAuditHelperParam param) {
        try {
            return new FGPTASAuditHelper(param).preBuildBillAudit();
        } catch (Exception e) {
            log.error(e);
            return toError(e);
        }
    }

    /**
     * 查询单据的附件审核记录：指定了方案时按方案加载，否则搜索单据命中的方案
     *
     * @return fgptas_billaudit，无方案或无记录时为null
     */
    public static DynamicObject searchBillAudit(BillAuditHelperParam param) {
        List<Long> configIds = param.getConfigIds();
        Object configId;
        if (configIds != null && !configIds.isEmpty()) {
            // Only the first given configuration id is used.
            configId = configIds.get(0);
        } else {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(param.getEntityId(), param.getEntityNumber());
            DynamicObject config = new AuditConfigSearcher().search(bill);
            if (config == null) {
                return null;
            }
            configId = config.getPkValue();
        }
        return FGPTASAuditHelper.loadBillAudit(param.getEntityId(), configId);
    }

    /**
     * @return 审核方案，已删除时为null
     */
    public static DynamicObject loadAuditConfig(Long configId) {
        QFilter[] filters = new QFilter("id", "=", configId).toArray();
        if (configId == null || !QueryServiceHelper.exists("fgptas_auditconfig", filters)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(configId, "fgptas_auditconfig");
    }

    /**
     * @return 是否有命中的风险项
     */
    public static boolean enableRisk(DynamicObject billAudit) {
        return billAudit.getDynamicObjectCollection("riskentry").stream().anyMatch(r -> r.getBoolean("riskmatch"));
    }

    /**
     * @return 是否有命中的风险项仍在执行
     */
    public static boolean riskRunning(DynamicObject billAudit) {
        return billAudit.getDynamicObjectCollection("riskentry").stream()
                .anyMatch(r -> r.getBoolean("riskmatch") && StringUtils.isBlank(r.getString("riskstatus")));
    }

    /**
     * @return 命中的风险项：有未执行的为null，有风险的为false，全部无风险为true
     */
    public static Boolean riskStatus(DynamicObject billAudit) {
        DynamicObjectCollection riskEntry = billAudit.getDynamicObjectCollection("riskentry");
        boolean pass = true;
        for (DynamicObject risk : riskEntry) {
            if (!risk.getBoolean("riskmatch")) {
                continue;
            }
            String status = risk.getString("riskstatus");
            // A blank status on any matched entry returns null at once. Otherwise the result is
            // true only if every matched entry has status "1", and true when no entry is matched;
            // statuses "1" then "0" give false.
            if (StringUtils.isBlank(status)) {
                return null;
            }
            pass = pass && "1".equals(status);
        }
        return pass;
    }
}
