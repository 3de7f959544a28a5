/*
 * Waits for a bill's knowledge repository to finish embedding, then runs the audit through the
 * helper's process() once the repository reports SUCCESS. execute builds a new RagWaiting with a
 * copied parameter, the caller's request context and a check count. A single scheduler thread only
 * waits out the configured delay, then hands run to a two-thread pool. run reads the stored bill
 * audit and records EMBEDDING_PROCESSING or EMBEDDING_ERROR on it. While the repository is still
 * RUNNING, run calls execute again with the count raised by one, so the checks form a chain of
 * delayed tasks rather than a loop.
 */
package kd.fi.fgptas.business.audit.schedule;

import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.FGPTASAuditStatus;
import kd.fi.fgptas.business.audit.GaiRepoStatus;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.audit.helper.RequestContextHelper;
import kd.fi.fgptas.business.audit.helper.RetryOrmHelper;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;

/**
 * 延迟重新检查知识库嵌入的状态，嵌入成功后再执行审核
 */
public class RagWaiting implements Runnable {
    /**
     * Feeds the number at the end of the scheduler thread name, starting at 1 for the first thread
     * created.
     */
    private static final AtomicLong THREAD_SEQ = new AtomicLong(0);
    private static final Log log = LogFactory.getLog(RagWaiting.class);
    private static final ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Execute_RagWaiting-" + THREAD_SEQ.incrementAndGet()));
    /**
     * Runs the checks themselves, so a slow process() or database call does not hold the single
     * scheduler thread and delay other pending waits.
     */
    private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("RagWaiting", 2);
    private FGPTASAuditHelper context;
    private RequestContext requestContext;
    /**
     * How many checks came before this one in the chain; run stops once it reaches 3.
     */
    private int count;

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public void run() {
        try {
            log.info(String.format("附件审核调度：检测单据%s的知识库是否已经执行", context.getParameter().getEntityId()));
            // run happens later on a pool thread, so the request context captured in execute is
            // put in place before any data access.
            if (requestContext != null) RequestContextHelper.copy(requestContext, "");
            // Counts 0, 1 and 2 each do a real check. A repository still RUNNING after the check
            // at count 2 schedules count 3, which only logs and ends, so the bill keeps
            // EMBEDDING_PROCESSING.
            if (count >= 3) {
                log.info("[count = 3]stop the waiting");
                return;
            }
            // Config ids are not empty here because execute fills them before scheduling; only the
            // first one is used.
            final DynamicObject obj = FGPTASAuditHelper.loadBillAudit(context.getParameter().getEntityId(), context.getParameter().getConfigIds().get(0));
            final long repoId = obj.getLong("gairepo.id");
            final FGPTASAuditStatus status = FGPTASAuditStatus.keyOf(obj.getString("runtimestatus"));
            // With no linked repository id or an unknown runtime status, the chain ends without
            // writing anything or scheduling another check.
            if (repoId == 0 || status == null) {
                return;
            }
            final GaiRepoStatus repoStatus = GaiRepoStatus.keyOf(FGPTASAuditHelper.queryRepoInfo(repoId, data -> data.get("status")) + "");
            log.info("current repo status:" + repoStatus + ", current runtime status:" + FGPTASAuditStatus.keyOf(obj.getString("runtimestatus")));
            // SUCCESS runs the audit on this pool thread, and no further check is scheduled.
            if (repoStatus == GaiRepoStatus.SUCCESS) {
                this.context.process();
            } else if (repoStatus == GaiRepoStatus.RUNNING) {
                // Writes only when the status changes, so later checks of a repository that is
                // still running save nothing.
                if (status != FGPTASAuditStatus.EMBEDDING_PROCESSING) {
                    obj.set("runtimestatus", FGPTASAuditStatus.EMBEDDING_PROCESSING.getKey());
                    FGPTASAuditHelper.saveRequiresNew(obj);

                    // Loads just the runtimestatus field of the same record by its primary key,
                    // sets the same value and saves it again in a separate new transaction.
                    final DynamicObject billAudit = BusinessDataServiceHelper.loadSingle("fgptas_billaudit",
                            "runtimestatus",
                            new QFilter("id", "=", obj.getPkValue()).toArray());
                    billAudit.set("runtimestatus", FGPTASAuditStatus.EMBEDDING_PROCESSING.getKey());
                    FGPTASAuditHelper.saveRequiresNew(billAudit);
                }

                // Schedules the next check after another full delay. With the default 5000 ms, the
                // checks land at about 5, 10 and 15 seconds, and the run at about 20 seconds only
                // stops.
                execute(context, count + 1);
            } else {
                // Reached for any other repository status, including one that keyOf cannot map.
                // The bill is marked EMBEDDING_ERROR and no further check is scheduled.
                if (status != FGPTASAuditStatus.EMBEDDING_ERROR) {
                    obj.set("runtimestatus", FGPTASAuditStatus.EMBEDDING_ERROR.getKey());
                    FGPTASAuditHelper.saveRequiresNew(obj);

                    DynamicObject billAudit = BusinessDataServiceHelper.loadSingle("fgptas_billaudit",
                            "runtimestatus",
                            new QFilter("id", "=", obj.getPkValue()).toArray());
                    billAudit.set("runtimestatus", FGPTASAuditStatus.EMBEDDING_ERROR.getKey());
                    billAudit = FGPTASAuditHelper.saveRequiresNew(billAudit)[0];
                    // The first record returned by saveRequiresNew is also passed to
                    // RetryOrmHelper.save.
                    RetryOrmHelper.save(billAudit);
                }
            }
        } catch (Exception e) {
            // A failure at any step is only logged; nothing is rescheduled, so the chain ends
            // here.
            log.error(e);
        }
    }

    /**
     * Entry point for the first check, starting the count at 0.
     */
    public static void execute(FGPTASAuditHelper context) {
        execute(context, 0);
    }

    public static void execute(FGPTASAuditHelper context, int count) {
        // The mode and config ids set below go on the object returned by copy().
        final BillAuditHelperParam parameter = context.getParameter().copy();
        // When no config id is given, the configid of the bill audit found by searchBillAudit is
        // used, so run and the config lookup below can always take element 0.
        if (parameter.getConfigIds() == null || parameter.getConfigIds().isEmpty()) {
            parameter.configIds(Collections.singletonList(BillAuditHelper.searchBillAudit(parameter).getLong("configid")));
        }
        parameter.mode(BillAuditHelperParam.MODE_LOAD);
        RagWaiting ragWaiting = new RagWaiting();
        ragWaiting.context = new FGPTASAuditHelper(parameter);
        ragWaiting.count = count;
        // Captured on the caller's thread now, because run executes later on a pool thread and
        // restores the context from this field.
        ragWaiting.requestContext = RequestContext.copy(RequestContext.get());
        DynamicObject config = BillAuditHelper.loadAuditConfig(parameter.getConfigIds().get(0));
        // Delay in milliseconds, read from the audit config. Zero or a negative value falls back
        // to 5000, so an unset value of 0 waits 5 seconds.
        int timeout = config.getInt("embbeding_timeout");
        timeout = timeout <= 0 ? 5000 : timeout;
        // The scheduler thread only hands the task to POOL when the delay ends; the check itself
        // runs on the pool.
        ses.schedule(() -> POOL.execute(ragWaiting) ,timeout, TimeUnit.MILLISECONDS);
    }
}
