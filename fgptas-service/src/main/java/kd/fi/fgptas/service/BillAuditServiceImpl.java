/*
 * Starts attachment audits for bills by filling a BillAuditHelperParam and passing it to
 * BillAuditHelper.process. The parameters come either from an explicit entity number and id or
 * from JSON. Every method then sets forceAll false, forceRisk true, useFgptasUser true and the
 * current request's trace id, so callers cannot change these settings. Only manualRetryBillAudit
 * turns the BillAuditResult into a reply. The other methods return true once process returns, and
 * any exception thrown by process reaches the caller.
 */
package kd.fi.fgptas.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.BillAuditResult;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;

public class BillAuditServiceImpl implements IBillAuditService {
    /**
     * Log entries from this class are written under FGPTASAuditHelper's logger name, not under
     * this class's name.
     */
    private final static Log log = LogFactory.getLog(FGPTASAuditHelper.class);

    /**
     * 单据通过共享创建任务发起附件审核
     */
    @Override
    @Deprecated
    public boolean gptAudit(String entityNumber, Object entityId, boolean forced) {
        log.info(String.format("单据%s_%s通过共享创建任务发起附件审核。 ", entityNumber, entityId));
        BillAuditHelperParam params = new BillAuditHelperParam();
        params.entityNumber(entityNumber)
                // 单据标识
                .entityId(entityId)
                // 强制标识
                .forceAll(false)
                // 强制附件审核
                .forceRisk(true)
                // 使用附件审核账号
                .useFgptasUser(true)
                // traceId
                .traceId(RequestContext.get().getTraceId());
        BillAuditHelper.process(params);
        return true;
    }

    /**
     * 单据通过共享创建任务发起附件审核，指定洞察方案编码
     */
    @Override
    public boolean gptAudit(String entityNumber, Object entityId, boolean forced, List<String> schemaNumbers) {
        log.info(String.format("单据%s_%s通过共享创建任务发起附件审核。洞察方案编码：%s ", entityNumber, entityId, schemaNumbers));
        BillAuditHelperParam params = new BillAuditHelperParam();
        // This uses the same settings as the overload above, with the schema codes added to the
        // parameter before it is processed.
        params.entityNumber(entityNumber)
                // 洞察方案编码
                .schemaNumbers(schemaNumbers)
                // 单据标识
                .entityId(entityId)
                // 强制标识
                .forceAll(false)
                // 强制附件审核
                .forceRisk(true)
                // 使用附件审核账号
                .useFgptasUser(true)
                // traceId
                .traceId(RequestContext.get().getTraceId());
        BillAuditHelper.process(params);
        return true;
    }

    @Override
    public boolean gptAudit(String param) {
        log.info(String.format("gptAudit 入参：%s ", param));
        // The JSON supplies fields such as entity number and id, and the chained setters below
        // then overwrite forceAll, forceRisk, useFgptasUser and traceId; for example, a payload
        // with "forceAll":true still runs with forceAll false.
        BillAuditHelperParam params = SerializationUtils.fromJsonString(param, BillAuditHelperParam.class);
        params.forceAll(false)
                // 强制附件审核
                .forceRisk(true)
                // 使用附件审核账号
                .useFgptasUser(true)
                // traceId
                .traceId(RequestContext.get().getTraceId());
        BillAuditHelper.process(params);
        return true;
    }

    @Override
    public boolean batchGptAudit(String params) {
        log.info(String.format("batchGptAudit 入参：%s ", params));
        List<Object> paramList = SerializationUtils.fromJsonString(params, List.class);
        // Elements are processed one after another, so an exception from process for one element
        // ends the loop and leaves the later elements unprocessed; all elements share the trace id
        // of the current request.
        for (Object param : paramList) {
            // The list is parsed without an element type, so each element is written back to JSON
            // and read again to bind it to BillAuditHelperParam.
            BillAuditHelperParam billAuditHelperParam = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(param), BillAuditHelperParam.class);
            billAuditHelperParam.forceAll(false)
                    .forceRisk(true).useFgptasUser(true)
                    .traceId(RequestContext.get().getTraceId());
            BillAuditHelper.process(billAuditHelperParam);
        }
        return true;
    }

    @Override
    public Map<String, Object> manualRetryBillAudit(String entityNumber, Object entityId, String scope) {
        log.info(String.format("手动重试附件审核：entityNumber=%s，entityId=%s，scope=%s", entityNumber, entityId, scope));
        BillAuditHelperParam params = new BillAuditHelperParam();
        // These are the same base settings as gptAudit, plus manualRetry true and the caller's
        // retry scope passed as given.
        params.entityNumber(entityNumber)
                // 单据标识
                .entityId(entityId)
                // 强制标识
                .forceAll(false)
                // 强制附件审核
                .forceRisk(true)
                // 使用附件审核账号
                .useFgptasUser(true)
                // 手动重试标识
                .manualRetry(true)
                // 重试范围
                .retryScope(scope)
                // traceId
                .traceId(RequestContext.get().getTraceId());
        BillAuditResult billAuditResult = BillAuditHelper.process(params);
        // On success the reply is {success: true}; otherwise it is {success: false, errCode,
        // errMsg}, with both values taken from the result's error object.
        Map<String, Object> result = new HashMap<>();
        if (billAuditResult.isSuccess()) {
            result.put("success", true);
        } else {
            result.put("success", false);
            result.put("errCode", billAuditResult.getError().getCode());
            result.put("errMsg", billAuditResult.getError().getMessage());
        }
        return result;
    }
}
