/*
 * Scheduled task that runs stored bill audits again. Each record from RetryOrmHelper.getRetryList
 * carries a BillAuditHelperParam as JSON and a method name, and each record whose method is
 * preaudit is run again through BillAuditHelper.process, one after another.
 */
package kd.fi.fgptas.business.audit.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.audit.helper.RetryOrmHelper;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 单据审核任务重试
 */
public class RetryBillAuditTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(RetryBillAuditTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        log.info("RetryBillAuditTask:" + SerializationUtils.toJsonString(params));
        DynamicObjectCollection retryList = RetryOrmHelper.getRetryList(params);
        // A null or empty list means there is nothing to retry.
        if(retryList == null || retryList.isEmpty()) return;
        for(DynamicObject retry : retryList) {
            String auditHelperParam = retry.getString("parameter");
            BillAuditHelperParam parameter = SerializationUtils.fromJsonString(auditHelperParam, BillAuditHelperParam.class);
            // A missing or non-numeric timeoutSeconds task parameter becomes -1, because a null
            // value joined with "" gives the text null. manualRetry is switched off for this
            // scheduled run.
            parameter.waitTimeoutSeconds(NumberUtils.toInt(params.get("timeoutSeconds") + "", -1)).manualRetry(false);
            String method = retry.getString("method");
            // Records with any other method are skipped without a log line.
            if ("preaudit".equals(method)) {
                BillAuditHelper.process(parameter);
            }
        }
    }

}
