/*
 * Runnable that keeps a page's task_running cache flag set while a bill's audit is being
 * processed. run first registers a retry record and starts back-end processing. It then polls the
 * bill audit every three seconds while the page stays open and stops once OCR, the RAG status and
 * risk checks are all idle or the record disappears. Pages opened from fgptas_no_audit_show stop
 * earlier, as soon as either check succeeds. The first embedding-processing status found starts
 * one RagWaiting process, and on exit the flag is set to false.
 */
package kd.fi.fgptas.business.audit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.audit.helper.RetryOrmHelper;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;
import kd.fi.fgptas.business.audit.schedule.RagWaiting;

/**
 * 文档审核进度监控任务
 */
public class AuditProgressTaskV2 implements Runnable {

    private final String pageId;
    private final BillAuditHelperParam param;
    /**
     * Cache keys shared with the page: its source page name, and a running flag stored as "true"
     * or "false".
     */
    public static final String CACHE_SOURCE_PAGE = "CACHE_SOURCE_PAGE";
    public static final String TASK_RUNNING = "task_running";

    private static final Log log = LogFactory.getLog(AuditProgressTaskV2.class);

    public AuditProgressTaskV2(final String pageId, final BillAuditHelperParam param) {
        this.pageId = pageId;
        this.param = param;
    }

    @Override
    public void run() {
        final SessionManager sm = SessionManager.getCurrent();
        boolean existView = sm.existView(pageId);
        // When the page does not exist the loop never runs, so this default has no effect in that
        // case.
        boolean fromExceptionPage = true;
        if (existView) {
            final IPageCache pageCache = sm.getPageCache(pageId);
            final String sourcePage = pageCache.get(CACHE_SOURCE_PAGE);
            fromExceptionPage = StringUtils.equals("fgptas_no_audit_show", sourcePage);
            // 传递跟踪号
            final String traceId = this.param.getTraceId();
            log.info("cache trace:" + traceId);
            if (StringUtils.isNotBlank(traceId)) {
                RequestContext.get().setTraceId(traceId);
            }
        }
        boolean running = true;
        final long start = System.currentTimeMillis();

        int sleep = 3000;
        // Runs even when the page is already gone, so processing is still started.
        checkRetryInfo();
        final Object entityId = this.param.getEntityId();
        final String entityObject = this.param.getEntityNumber();


        // Ensures RagWaiting is started at most once per run.
        boolean startCheckRag = true;
        try {
            log.info("start AuditProgressTaskV2 for page: " + this.pageId + ", parameter: " + this.param);
            threadSleep(1000);
            while (existView && running) {
                // The flag is rewritten as true on every cycle while polling.
                commitCache(sm.getPageCache(pageId), Boolean.TRUE.toString());

                final DynamicObject billAudit = BillAuditHelper.searchBillAudit(this.param);
                if (billAudit == null) {
                    // Returning here skips the end-of-task logging, so the flag is cleared at this
                    // point instead.
                    commitCache(sm.getPageCache(pageId), Boolean.FALSE.toString());
                    return;
                }
                final OcrStatus ocrStatus = OcrStatus.keyOf(billAudit.getString("ocr_status"));
                final FGPTASAuditStatus ragStatus = FGPTASAuditStatus.keyOf(billAudit.getString("runtimestatus"));
                // 来自异常页面时，任一检测成功即退出。
                if (fromExceptionPage) {
                    // Example: RAG SUCCESS with OCR still RUNNING sets running to false, so the
                    // check below is skipped and the loop ends.
                    running = !((FGPTASAuditStatus.SUCCESS == ragStatus)
                            || (OcrStatus.SUCCESS == ocrStatus));
                }

                // 任一处理仍在进行，继续循环。
                if (running) {
                    // Otherwise polling continues while any one of OCR, the RAG audit or the risk
                    // checks is still in progress.
                    running = OcrStatus.RUNNING == ocrStatus
                            || FGPTASAuditStatus.isRunning(ragStatus)
                            // 这里还需要判断是否在审核
                            || BillAuditHelper.riskRunning(billAudit);
                }

                if (startCheckRag && FGPTASAuditStatus.EMBEDDING_PROCESSING == ragStatus) {
                    log.info("AuditProgressTaskV2 find [embedding processing] and then start a waiting process.");
                    startCheckRag = false;
                    final BillAuditHelperParam copyParameter = this.param.copy();
                    // 确保账号
                    copyParameter.useFgptasUser(false).traceId(RequestContext.get().getTraceId());
                    final FGPTASAuditHelper context = new FGPTASAuditHelper(copyParameter);
                    // 开启等待
                    RagWaiting.execute(context);
                }
                // The page is re-checked after each poll; once it is closed, the loop ends after
                // the sleep.
                existView = sm.existView(pageId);
                threadSleep(sleep);
            }

        } catch (final Exception e) {
            // Any failure, including an interrupted sleep, ends polling and falls through to
            // clearing the flag.
            log.error(e);
        }

        log.info("end AuditProgressTaskV2 for page: " + pageId + ", bill: " + entityId + ", entity:" + entityObject);
        sm.getPageCache(pageId);
        commitCache(sm.getPageCache(pageId), Boolean.FALSE.toString());
        if (!existView) {
            log.error(String.format("单据%s-%s，页面%s被关闭了导致退出。", entityObject, entityId, this.pageId));
        }
        log.info(String.format("单据%s-%s，在界面%s排队时长:%sms", entityObject, entityId, this.pageId, System.currentTimeMillis() - start));
    }

    /**
     * 登记重试记录，并提前启动后台审核处理。
     */
    private void checkRetryInfo() {
        // 查询审核单据。
        final DynamicObject billAudit = BillAuditHelper.searchBillAudit(this.param);
        if (billAudit != null) {
            RetryOrmHelper.insert(billAudit);
        }
        // Processing works on a copy carrying the current trace id and useFgptasUser(false).
        final BillAuditHelperParam copyParameter = this.param.copy();
        // 确保账号
        copyParameter.useFgptasUser(false).traceId(RequestContext.get().getTraceId());
        BillAuditHelper.process(copyParameter);
    }

    private void threadSleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException e) {
            // Wrapping the interrupt lets run's catch end the loop.
            throw new RuntimeException(e);
        }
    }

    private void commitCache(final IPageCache pageCache, final String running) {
        if (pageCache != null) {
            // Removing the source page means a later task on this page is not treated as coming
            // from the exception page unless the source is set again.
            if ("false".equals(running)) {
                // 清理源页面信息
                pageCache.remove(CACHE_SOURCE_PAGE);
            }
            pageCache.put(TASK_RUNNING, running);
            // Both the put and the remove take effect only once saveChanges is called.
            pageCache.saveChanges();
        }
    }
}
