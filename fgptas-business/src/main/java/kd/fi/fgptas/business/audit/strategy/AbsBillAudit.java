/*
 * Base for the audit steps of one attachment type, run through two ordered pipelines.
 * processMultiModal prepares attachments through exclude, bind, enhance and afterEnhance.
 * processBillAudit checks that a multimodal pre-result exists and then calls the model. Both
 * pipelines run their steps through doRunnable, which stops at the first step that leaves result
 * unsuccessful or throws, calls beforeFailureReturn, and always ends with beforeFinally and a
 * timing log. Subclasses share state through the protected fields, chiefly modalPreResult, the
 * stored pre-result with its entry rows, and result, which starts out successful.
 */
package kd.fi.fgptas.business.audit.strategy;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fgptas.business.audit.AuditElementStatus;
import kd.fi.fgptas.business.audit.BillAttachPreProcessHelper;
import kd.fi.fgptas.business.audit.BillAuditResult;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.SealOcrStatus;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;
import kd.fi.fgptas.business.audit.helper.SealOcrHelper;
import kd.fi.fgptas.common.image.ImageDetail;
import kd.sdk.fi.fgptas.extpoint.attachment.AttachmentSource;
import kd.sdk.fi.fgptas.extpoint.attachment.IOcr4Picture;
import kd.sdk.fi.fgptas.extpoint.attachment.SealOcrResponse;

/**
 * 处理一种类型的附件
 */
public abstract class AbsBillAudit {
    /**
     * Stored multimodal pre-result for the bill. findEntry and sealOcr read its entryentity rows,
     * so it must be loaded before they run.
     */
    protected DynamicObject modalPreResult;
    /**
     * Attachment type this instance handles. It is used to pick the attachments and to match the
     * attachtype of entry rows.
     */
    protected String type;
    protected BillAttachPreProcessHelper billAttachPreProcessHelper;

    private static final String MODAL_PRE_LOCK_PATH = "modal_pre_lock/";

    /**
     * Shared by all steps. A step reports failure by setting success to false on it, which makes
     * doRunnable skip the remaining steps.
     */
    protected final BillAuditResult result = new BillAuditResult();

    private static final Log log = LogFactory.getLog(AbsBillAudit.class);
    protected FGPTASAuditHelper context;


    protected DynamicObject auditConfig;
    protected DynamicObject billAudit;

    public AbsBillAudit() {
        // Starts successful so that steps only need to report failure.
        result.setSuccess(true);
    }

    public void setContext(FGPTASAuditHelper context) {
        this.context = context;
    }

    /**
     * 执行多模态前准备工作，按序串行完成 调用 doRunnable
     */
    public final BillAuditResult processMultiModal() {
        // 只取出当前类型的所有附件，供后续各步骤共用
        List<Map<String, Object>> attachInfos = billAttachPreProcessHelper.getAttachInfosByType(type);
        // Loaded before the steps run, because step code such as findEntry reads modalPreResult.
        loadSingleModalPreResult();
        // 各步骤按序调用，某一步失败则不再执行后续步骤
        doRunnable(
                new NamedRunnable("excludeAttachment", () -> excludeAttachment(attachInfos)),
                new NamedRunnable("bindAttachment", () -> bindAttachment(attachInfos)),
                new NamedRunnable("enhance", () -> enhance(attachInfos)),
                new NamedRunnable("afterEnhance", this::afterEnhance)
        );
        return result;
    }

    public final BillAuditResult processBillAudit() {
        // The bill audit record and the config come from the helper context, which must be set
        // before this call.
        this.billAudit = context.getBillAudit();
        this.auditConfig = context.getAuditConfig().getConfigDyo();
        doRunnable(
                new NamedRunnable("checkModalPreResult", this::checkModalPreResult),
                new NamedRunnable("gptCall", this::gptCall)
        );
        return result;
    }

    private void loadSingleModalPreResult() {
        this.modalPreResult = billAttachPreProcessHelper.getModalPreResult();
    }


    protected void checkModalPreResult() {
        // Fetches the pre-result again from the helper. If none exists, this step fails with
        // MODAL_PROCESSOR_NOT_STARTED and gptCall does not run.
        loadSingleModalPreResult();
        if (this.modalPreResult == null) {
            this.result.setSuccess(false);
            result.setError(AuditErrorCode.MODAL_PROCESSOR_NOT_STARTED);
        }
    }

    public void setBillAttachPreProcessHelper(BillAttachPreProcessHelper billAttachPreProcessHelper) {
        this.billAttachPreProcessHelper = billAttachPreProcessHelper;
    }

    /**
     * 排除部分附件，但不修改这些附件对应的分录行的状态
     */
    protected void excludeAttachment(List<Map<String, Object>> attachInfos) {

    }

    /**
     * 绑定附件
     */
    protected void bindAttachment(List<Map<String, Object>> attachInfos) {

    }

    /**
     * 单据审核的附件处理
     */
    protected abstract void enhance(List<Map<String, Object>> attachInfos);

    protected void afterEnhance() {

    }

    /**
     * 调用gpt接口处理附件
     */
    protected abstract void gptCall();

    /**
     * 处理遇到异常或处理失败的情形
     */
    protected void beforeFailureReturn() {

    }

    /**
     * 根据type和附件信息，返回对应的分录
     *
     * @param attach 附件信息
     * @return result
     */
    protected DynamicObject findEntry(Map<String, Object> attach) {
        // A missing isBillImage flag counts as not an image. Non-image attachments are matched by
        // attPkId as text, and images by the file id of their ImageDetail. The first entry row
        // with the same attachtype and uniqueid is returned, or null when none matches.
        boolean isImage = attach.get("isBillImage") != null && (boolean) attach.get("isBillImage");
        String fileId = "";
        if (!isImage) {
            fileId = attach.get("attPkId") + "";
        } else {
            ImageDetail imageDetail = (ImageDetail) attach.get("imageInfo");
            fileId = imageDetail.getFileId();
        }
        log.info("根据附件寻找到分录，文件唯一id：" + fileId);
        String uniqueId = fileId;
        Optional<DynamicObject> firstItem = modalPreResult.getDynamicObjectCollection("entryentity").stream().filter(e -> type.equals(e.getString("attachtype")) && uniqueId.equals(e.getString("uniqueid"))).findFirst();
        return firstItem.orElse(null);
    }

    /**
     * @param entry          预审分录
     * @param attachInfoList 附件信息
     * @return map
     */
    protected Map<String, Object> findAttach(DynamicObject entry, List<Map<String, Object>> attachInfoList) {
        // The entry's source decides whether to search image-system attachments or the others, so
        // source must not be null. Unlike findEntry, the attachment type is not compared. The
        // first attachment whose id text equals the entry's uniqueid is returned, or null.
        String source = entry.getString("source");
        boolean targetIsImage = source.equals(AttachmentSource.IMAGE_SYSTEM.getSource());
        String uniqueId = entry.getString("uniqueid");
        for (Map<String, Object> attach : attachInfoList) {
            boolean isImage = attach.get("isBillImage") != null && (boolean) attach.get("isBillImage");
            if (isImage == targetIsImage) {
                String fileId = "";
                if (!isImage) {
                    fileId = attach.get("attPkId") + "";
                } else {
                    ImageDetail imageDetail = (ImageDetail) attach.get("imageInfo");
                    fileId = imageDetail.getFileId();
                }
                if (uniqueId.equals(fileId)) {
                    return attach;
                }
            }
        }
        return null;
    }

    /**
     * 判断输入的字符串是否是一个合法的json
     *
     * @param auditElementResult 字符串
     * @return true: 合法，false: 不合法
     */
    protected boolean isValidJSON(String auditElementResult) {
        // Null, empty or blank text is rejected without parsing. Only a JSONException from the
        // parser counts as invalid; other runtime exceptions pass to the caller.
        if (auditElementResult == null || auditElementResult.trim().isEmpty()) {
            return false;
        } else {
            try {
                JSONObject.parseObject(auditElementResult);
                return true;
            } catch (JSONException e) {
                return false;
            }
        }
    }

    /**
     * 重新加载modalPreResult,避免脏数据
     */
    private void reloadModalPreResult() {
        // Reads the stored pre-result by the bill id of the one in memory, so modalPreResult must
        // already be loaded.
        final QFilter billIdFilter = new QFilter("billid", "=", modalPreResult.getLong("billid"));
        modalPreResult = BusinessDataServiceHelper.loadSingle("fgptas_modal_pre_new", new QFilter[]{billIdFilter});
    }

    /**
     * 印章识别，标记附件分录的印章识别状态
     *
     * @param attachInfoList 附件信息
     */
    protected void sealOcr(List<Map<String, Object>> attachInfoList) {
        // Works on freshly loaded rows, so in-memory changes that were never saved are not seen
        // here, and these reloaded rows are the ones saved at the end.
        reloadModalPreResult();
        // Response caches for the BD and AL vendors, passed to SealOcrHelper together with the OCR
        // instance map. They are created per call, so they last only for this call.
        Map<String, SealOcrResponse> bdSealOcrResponseMap = new HashMap<>(10);
        Map<String, SealOcrResponse> aliSealOcrResponseMap = new HashMap<>(10);
        Map<Long, IOcr4Picture> ocrInstanceMap = new HashMap<>(10);
        DynamicObjectCollection modalPreEntry = modalPreResult.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : modalPreEntry) {
            String auditEleStatus = entry.getString("auditelementstatus");
            String attachType = entry.getString("attachtype");
            String sealOcrStatus = entry.getString("sealocrstatus");
            // Only rows of this attachment type whose audit elements succeeded are considered; all
            // other rows keep their seal status.
            if (AuditElementStatus.SUCCESS.getStatus().equals(auditEleStatus) && type.equals(attachType)) {
                boolean isSealOcr = entry.getBoolean("attachtemplate.issealocr");
                String templateNo = entry.getString("attachtemplate.number");
                long sealOcrSysId = entry.getLong("attachtemplate.sealocrsys.id");
                String sealOcrSysNo = entry.getString("attachtemplate.sealocrsys.number");
                log.info(String.format("%s 是否开启印章识别：%s，印章ocr厂商编码 = %s，印章识别状态：%s", templateNo, isSealOcr, sealOcrSysNo, sealOcrStatus));
                // A template without seal OCR gives NOT_NEED. Seal OCR with no OCR system (id 0)
                // gives FAIL and a NO_OCR_SYSTEM error tag. In both cases no OCR call is made.
                if (!isSealOcr) {
                    entry.set("sealocrstatus", SealOcrStatus.NOT_NEED.getStatus());
                    continue;
                } else if (sealOcrSysId == 0) {
                    entry.set("sealocrstatus", SealOcrStatus.FAIL.getStatus());
                    entry.set("sealresult_tag", String.format("{\"errCode\":\"%s\",\"errMsg\":\"%s\"}", PreProcessError.NO_OCR_SYSTEM.getErrCode(), PreProcessError.NO_OCR_SYSTEM.getErrMsg()));
                    continue;
                }
                // 根据分录寻找附件
                Map<String, Object> attach = findAttach(entry, attachInfoList);
                // A row with no matching attachment is left as it was.
                if (attach == null) {
                    continue;
                }
                SealOcrResponse sealOcrResponse = null;
                // A row already marked SUCCESS is not sent to OCR again; its stored seal data is
                // just appended to the audit elements.
                if (SealOcrStatus.SUCCESS.getStatus().equals(sealOcrStatus)) {
                    SealOcrHelper.pickSealInfoAndAppendToAuditElement(entry);
                    continue;
                }
                // Vendor number BD or AL selects the cached lookup for that vendor; any other
                // number sends a direct request.
                if ("BD".equals(sealOcrSysNo)) {
                    // 获取 bd ocr 的单据缓存
                    sealOcrResponse = SealOcrHelper.getSealOcrResponseByBD(bdSealOcrResponseMap, attach, entry, ocrInstanceMap);
                } else if ("AL".equals(sealOcrSysNo)) {
                    // 获取 阿里 ocr 的单据缓存
                    sealOcrResponse = SealOcrHelper.getSealOcrResponseByAL(aliSealOcrResponseMap, attach, entry, ocrInstanceMap);
                } else {
                    sealOcrResponse = SealOcrHelper.getSealOcrResponseByRequest(attach, entry, ocrInstanceMap);
                }
                // A null response counts as a failure and stores an empty tag. Otherwise the whole
                // response is stored as JSON, whether it succeeded or not.
                boolean sealOcrSuccess = sealOcrResponse != null && sealOcrResponse.isSuccess();
                entry.set("sealocrstatus", sealOcrSuccess ? SealOcrStatus.SUCCESS.getStatus() : SealOcrStatus.FAIL.getStatus());
                entry.set("sealresult_tag", sealOcrResponse == null ? "" : JSONObject.toJSONString(sealOcrResponse));
                if (!sealOcrSuccess) {
                    continue;
                }
                // Seal information is appended only after a successful response.
                SealOcrHelper.pickSealInfoAndAppendToAuditElement(entry);
            }
        }
        // One save, in a new transaction, for all rows changed in the loop.
        FGPTASAuditHelper.saveRequiresNew(this.modalPreResult);
    }

    private void doRunnable(NamedRunnable... runs) {
        // Step times in run order, keyed by type and step name, and logged in finally.
        Map<String, Long> times = new LinkedHashMap<>(runs.length);
        String name = "";
        long startAll = System.currentTimeMillis();
        try {
            for (NamedRunnable run : runs) {
                long start = System.currentTimeMillis();
                // The name is set before the step runs, so the catch block can report which step
                // threw.
                name = getClass().getSimpleName() + "#" + run.name + "#bill-" + billAttachPreProcessHelper.getParameter().getEntityId();
                run.run();
                times.put(type + "#" + run.name, (System.currentTimeMillis() - start));
                // A step that leaves result unsuccessful stops the chain here, and the later steps
                // do not run.
                if (!this.result.isSuccess()) {
                    log.error("fail to " + name);
                    beforeFailureReturn();
                    times.put(type + "#" + run.name, (System.currentTimeMillis() - start));
                    return;
                }
            }
        } catch (Exception ex) {
            // An exception from any step skips the rest of the steps. The step name and the full
            // stack trace are put into the UNEXPECTED_ERROR_BUILDER error code.
            log.error("fail to " + name + "\n", ex);
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            final ErrorCode errorCode = AuditErrorCode.UNEXPECTED_ERROR_BUILDER.apply(name + ":\n" + sw);
            this.result.setError(errorCode);
            beforeFailureReturn();
        } finally {
            // Runs after success, failure and exceptions alike. An exception thrown here would
            // escape doRunnable, and the timing log below would not be written.
            beforeFinally();
            times.put(type + "#total", (System.currentTimeMillis() - startAll));
            log.info("附件审核#" + type + "耗时:" + times);
        }
    }

    /**
     * 此方法在 doRunnable 中通过 -finally- 调用，注意捕获可能的异常
     */
    protected void beforeFinally(){
    }

    /**
     * Pairs a step with the name used in the log messages and timing keys.
     */
    private static class NamedRunnable {
        String name;
        Runnable runnable;

        public NamedRunnable(String name, Runnable runnable) {
            this.name = name;
            this.runnable = runnable;
        }

        public void run() {
            runnable.run();
        }
    }

    /**
     * Returned by the factory for unsupported types. It is a single static instance, so every
     * caller that receives it shares its fields.
     */
    public static final AbsBillAudit NullBillAudit = new AbsBillAudit() {
        @Override
        protected void enhance(List<Map<String, Object>> attachInfos) {
        }

        @Override
        protected void gptCall() {
        }
        @Override
        protected void beforeFinally(){
            // 未命中所有类型的实例，则将结果设为成功，避免影响附件审核的最终状态
            this.result.setSuccess(true);
            this.result.setError(null);
        }
    };
}
