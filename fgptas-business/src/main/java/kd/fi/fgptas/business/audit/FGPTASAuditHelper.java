/*
 * Runs the attachment audit for one business bill. The constructor stores the parameters and,
 * outside load mode, resolves the audit configuration. preBuildBillAudit then searches, creates or
 * loads the fgptas_billaudit record and makes sure a fgptas_modal_pre_new record exists.
 * buildBillAudit locks the audit record, groups the attachments by type, runs one strategy per
 * type, records retry info and asks the prompt service to judge the matched risk items. embedding
 * keeps a knowledge repository on the AI service in step with the long-text attachments, and
 * attachmentAudit asks the prompt service over that repository. All of these steps share the
 * instance state, so preBuildBillAudit must succeed before the others run.
 */
package kd.fi.fgptas.business.audit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.audit.helper.RequestContextHelper;
import kd.fi.fgptas.business.audit.helper.RetryOrmHelper;
import kd.fi.fgptas.business.audit.pojo.AuditConfigDTO;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;
import kd.fi.fgptas.business.audit.pojo.PreBuildBillAuditDTO;
import kd.fi.fgptas.business.audit.strategy.AbsBillAudit;
import kd.fi.fgptas.business.audit.strategy.BillAuditFactory;
import kd.fi.fgptas.common.helper.DynamicObjectUtil;
import kd.fi.fgptas.common.utils.PrivacyUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * One instance serves one bill and keeps mutable per-bill state in plain HashMaps and fields with
 * no synchronization. Strategies and pre-process helpers get this instance as their context and
 * read it back through the getters.
 */
public class FGPTASAuditHelper {
    private final static Log log = LogFactory.getLog(FGPTASAuditHelper.class);
    
    /**
     * Repository file statuses that force a file to be replaced. In syncAttachmentInfo, a
     * repository file with status "D" or "G" is deleted even when an attachment still has its
     * path. Because its path is then not kept, the same attachment is added again.
     */
    private static final Set<String> FAIL_FILE = new HashSet<>(Arrays.asList("D", "G"));
    
    /**
     * Keys read from each attachment map when its repository file entry is built in getFileInfos.
     */
    private static final String ATT_SIZE = "size";
    private static final String ATT_TYPE = "type";
    
    /**
     * Primary key of the fgptas_billaudit record, set by either pre-build path. It keys the data
     * mutex and the retry entry, and it stays null until pre-build has found a record, which
     * attachmentAudit checks.
     */
    protected Object billAuditPk;
    
    /**
     * Copied from the audit record during pre-build and written into a newly created
     * pre-processing record.
     */
    protected String billNo;
    
    /**
     * Created in the constructor from the entity number, except in load mode, where loadBillAudit
     * creates it from the first config id.
     */
    protected AuditConfig auditConfig;
    
    private DynamicObject billAudit; // 附件审核记录
    
    /**
     * Loaded or created by preBuildBillAudit for the bill id; its billid and billno later feed the
     * repository name and the use-org lookup.
     */
    private DynamicObject modalPreResult; // fgptas_modal_pre_new数据
    
    /**
     * Attachment lists keyed by the BillAuditFactory type code. A pre-processing step can fill it
     * through setAttachInfosByType; otherwise executeBillAudit fills it through splitAttachment.
     * An empty map is the only signal that splitting is still needed.
     */
    private final Map<String, List<Map<String, Object>>> attachInfosByType = new HashMap<>(2);
    
    /**
     * Consulted per type in executeBillAudit in place of calling processMultiModal again.
     */
    private final Map<String, BillAuditResult> preProcessResults = new HashMap<>(2); // 已完成的预处理，审核时不再重复
    
    /**
     * Shared with strategies through getParameter; postConstructReturnError overwrites its
     * configIds with the single matched config id.
     */
    private final BillAuditHelperParam parameter;
    
    /**
     * Throws a KDException with the unexpected-error code when the parameter is null. In load mode
     * auditConfig stays null here. A non-blank trace id replaces the trace id of the current
     * request context, and the log records whether the replacement took effect.
     */
    public FGPTASAuditHelper(BillAuditHelperParam param) {
        if (param == null) {
            throw new KDException(AuditErrorCode.UNEXPECTED_ERROR_BUILDER.apply("constructor parameter is null"));
        }
        this.parameter = param;

        // 非加载模式：按单据实体加载审核配置
        if (!BillAuditHelperParam.MODE_LOAD.equalsIgnoreCase(param.getMode())) {
            // Load mode skips this because the config id is already known and the configuration is
            // built from it later.
            this.auditConfig = new AuditConfig(this.parameter.getEntityNumber());
        }
        // 切换之前创建的traceId
        String traceId = param.getTraceId();
        if (StringUtils.isNotBlank(traceId)) {
            // This changes the context of the current thread, so later log lines on this thread
            // carry the caller's trace id.
            RequestContext.get().setTraceId(traceId);
            log.info(String.format("traceId in params:%s, modify result: %s", traceId,
                    StringUtils.equals(traceId, RequestContext.get().getTraceId()) ? "success" : "failed"));
        }
    }
    
    /**
     * @param type 附件分组类型："1"文本，"2"图片
     */
    public List<Map<String, Object>> getAttachInfosByType(String type) {
        // Unknown types get a fresh empty list that is not stored, so anything added to it is
        // lost.
        return this.attachInfosByType.getOrDefault(type, new ArrayList<>(8));
    }
    
    public Object getBillAuditPk() {
        return billAuditPk;
    }
    
    public AuditConfig getAuditConfig() {
        return auditConfig;
    }
    
    /**
     * @apiNote 慎用，用于需基于相同上下文执行不同步骤时获取修改案例
     */
    public DynamicObject getModalPreResult() {
        return this.modalPreResult;
    }
    
    /**
     * @apiNote 预处理在其他对象上保存了预处理结果后，交给本上下文继续审核
     */
    public void setModalPreResult(DynamicObject modalPreResult) {
        this.modalPreResult = modalPreResult;
    }
    
    /**
     * @apiNote 慎用，用于需基于相同上下文执行不同步骤时获取修改案例
     */
    public DynamicObject getBillAudit() {
        return this.billAudit;
    }
    
    public BillAuditHelperParam getParameter() {
        return this.parameter;
    }
    
    /**
     * 预处理已按类型分组的附件，审核时不再重复获取
     */
    public void setAttachInfosByType(Map<String, List<Map<String, Object>>> attachInfosByType) {
        // Merges into the existing map and replaces the lists of equal keys. Once the map is
        // non-empty, executeBillAudit no longer splits attachments, so only the types supplied
        // here are audited.
        this.attachInfosByType.putAll(attachInfosByType);
    }
    
    /**
     * 记录该类型附件在本上下文中的预处理结果
     */
    public void preProcessed(String type, BillAuditResult result) {
        // A stored result stands in for processMultiModal for that type. If it is a success and
        // the mode is not pre-process-only, processBillAudit still runs.
        this.preProcessResults.put(type, result);
    }

    /**
     * 同时进行了预建和后置
     */
    @Deprecated
    public List<BillAuditResult> process() {
        // On a failed pre-build this returns a one-element list with that result instead of
        // running the audit. A KDException keeps its own error code; any other exception is
        // wrapped with UNEXPECTED_ERROR_BUILDER and its message.
        List<BillAuditResult> results = new ArrayList<>();
        try {
            BillAuditResult billAuditResult = this.preBuildBillAudit();
            if (!billAuditResult.isSuccess()) {
                results.add(billAuditResult);
                return results;
            }
        } catch (Exception e) {
            log.error(e);
            BillAuditResult r = (e instanceof KDException) ? BillAuditResult.toError(((KDException) e).getErrorCode())
                    : BillAuditResult.toError(AuditErrorCode.UNEXPECTED_ERROR_BUILDER.apply(e.getMessage()));
            results.add(r);
            return results;
        }
        return this.buildBillAudit();
    }
    
    /**
     * Picks loadBillAudit in load mode and postConstructReturnError otherwise, then returns that
     * result unchanged, so on success its data is a PreBuildBillAuditDTO. Only on success does it
     * load the pre-processing record for the bill id or create one holding billid, entityobject
     * and billno.
     */
    public BillAuditResult preBuildBillAudit() {
        log.info(String.format("\u5f00\u59cb\u5904\u7406\u9644\u4ef6\u5ba1\u6838: %s", this.parameter));
        
        String mode = this.parameter.getMode();
        boolean doLoad = BillAuditHelperParam.MODE_LOAD.equalsIgnoreCase(mode);
        BillAuditResult result = doLoad ? loadBillAudit() : postConstructReturnError();
        if (result.isSuccess()) {
            // 创建第一阶段数据
            QFilter[] modalFilters = new QFilter("billid", "=", this.parameter.getEntityId()).toArray();
            // A first-time record is saved through saveRequiresNew, so it is committed in its own
            // transaction whatever happens to the caller's transaction.
            if (QueryServiceHelper.exists("fgptas_modal_pre_new", modalFilters)) {
                this.modalPreResult = BusinessDataServiceHelper.loadSingle("fgptas_modal_pre_new", modalFilters);
            } else {
                this.modalPreResult = BusinessDataServiceHelper.newDynamicObject("fgptas_modal_pre_new");
                this.modalPreResult.set("billid", this.parameter.getEntityId());
                this.modalPreResult.set("entityobject", this.parameter.getEntityNumber());
                // Both pre-build paths set billNo before they return success, so the value is
                // filled in here.
                this.modalPreResult.set("billno", this.billNo);
                this.modalPreResult = saveRequiresNew(new DynamicObject[] {this.modalPreResult})[0];
            }
            
            log.info(String.format("\u6210\u529f%s\u9644\u4ef6\u5ba1\u6838", doLoad ? "\u67e5\u8be2" : "\u641c\u7d22"));
        } else {
            log.error("\u9644\u4ef6\u5ba1\u6838\u9884\u521b\u5efa\u6216\u540e\u7f6e\u521b\u5efa\u5931\u8d25: " + result);
        }
        return result;
    }
    
    /**
     * Must follow a successful preBuildBillAudit, since it reads billAudit at once; if pre-build
     * did not run, the resulting exception is caught by the outer catch and returned as an
     * unexpected error. The audit runs only while this call holds the data mutex on the audit
     * record. If another holder has the lock, the result is a single OCCUPIED_OTHER_THREAD error.
     */
    public List<BillAuditResult> buildBillAudit() {
        List<BillAuditResult> results = new ArrayList<>(2);
        try {
            Object billPK = this.parameter.getEntityId();
            String billNo = this.billAudit.getString("billno");
            DataMutex dataMutex = null;
            try {
                dataMutex = DataMutex.create();
                // 加锁失败时dataMutex为null，在finally中防止脏释放
                boolean lock = require(dataMutex, this.billAuditPk + "", billNo);
                log.warn(String.format("bill:%s_%s tries to lock the bill audit and get %s", billPK, billNo, lock));
                if (lock) {
                    // forceAll or forceRisk rebuilds the risk items on the audit record first, so
                    // setRiskItem sees them.
                    if ((this.parameter.isForceAll() || this.parameter.isForceRisk())) {
                        this.auditConfig.createRiskItem(this.billAudit);
                    }
                    results = executeBillAudit();
                } else {
                    log.warn(String.format("bill:%s#%s is locked by another thread", billPK, billNo));
                    // Clearing the mutex keeps the finally block from releasing a lock this call
                    // never obtained.
                    dataMutex = null;
                    results.add(BillAuditResult.toError(AuditErrorCode.OCCUPIED_OTHER_THREAD));
                }
            } finally {
                // Release also runs when executeBillAudit throws, so a failed audit does not leave
                // the record locked.
                if (dataMutex != null) {
                    log.warn(String.format("bill:%s_%s tries to release the bill audit", billPK, billNo));
                    release(dataMutex, this.billAuditPk + "", billNo);
                }
            }
        } catch (Exception e) {
            // The result carries only the message as its code text; the exception itself is
            // attached for callers that need the stack.
            BillAuditResult r = BillAuditResult.toError(AuditErrorCode.UNEXPECTED_ERROR_BUILDER.apply(e.getMessage()));
            r.setException(e);
            results.add(r);
        }
        log.info("\u9644\u4ef6\u5ba1\u6838\u5b8c\u6210\uff1a" + SerializationUtils.toJsonString(results));
        return results;
    }
    
    /**
     * Has AuditConfig search, create or update the audit record for the bill id and the requested
     * config ids. A null record gives CONFIG_ERROR. Otherwise it records the key and bill number,
     * narrows the parameter's configIds to the matched config, optionally switches the request
     * context to the configured user and then checks that user's privacy agreement.
     */
    private BillAuditResult postConstructReturnError() {
        this.billAudit = this.auditConfig.searchCreateUpdateBillAudit(this.parameter.getEntityId(),
                this.parameter.getConfigIds());
        if (this.billAudit == null) {
            return BillAuditResult.toError(AuditErrorCode.CONFIG_ERROR);
        }
        this.billAuditPk = this.billAudit.getPkValue();
        this.billNo = this.billAudit.getString("billno");
        
        // 回写实际匹配到的审核配置
        Long configId = NumberUtils.toLong(this.auditConfig.getConfigDyo().getPkValue() + "", 0L);
        List<Long> configIds = new ArrayList<>();
        configIds.add(configId);
        this.parameter.configIds(configIds);

        // The switch happens before the privacy check, so the check applies to the configured user
        // rather than the caller.
        if (this.parameter.isUseFgptasUser()) {
            // 切换为配置的GPT人员上下文
            long fgptasUser = this.auditConfig.getConfigDyo().getDynamicObject("fgptasuser").getLong("id");
            RequestContextHelper.copy(RequestContext.get(), fgptasUser + "");
        }

        // 校验fgptas_auditconfig.fgptasuser是否签订隐私协议
        if (!PrivacyUtil.checkCurrUserPrivacy()) {
            // The error status is saved in its own transaction, so it stays even if the caller
            // rolls back.
            this.billAudit.set("runtimestatus", FGPTASAuditStatus.PRICACY_ERROR.getKey());
            this.billAudit = saveRequiresNew(new DynamicObject[] {this.billAudit})[0];
            log.error("\u5ba1\u6838\u8981\u7d20\u914d\u7f6e\u7684GPT\u4eba\u5458\u672a\u7b7e\u7f72\u9690\u79c1\u534f\u8bae");
            return BillAuditResult.toError(AuditErrorCode.PRIVACY_ERROR);
        }
        return successfulPreBuild();
    }
    
    /**
     * Checks the privacy agreement on the current context with no user switch. It then needs at
     * least one config id and uses only the first to load the audit record by bill id. A missing
     * record or a failed load gives LOAD_ERROR; a missing configuration gives
     * CONFIG_DELETED_ERROR. The key and bill number are already set when the configuration check
     * fails.
     */
    private BillAuditResult loadBillAudit() {
        // 校验fgptas_auditconfig.fgptasuser是否签订隐私协议
        if (!PrivacyUtil.checkCurrUserPrivacy()) {
            log.error("\u5ba1\u6838\u8981\u7d20\u914d\u7f6e\u7684GPT\u4eba\u5458\u672a\u7b7e\u7f72\u9690\u79c1\u534f\u8bae");
            return BillAuditResult.toError(AuditErrorCode.PRIVACY_ERROR);
        }
        
        List<Long> configIds;
        if ((configIds = this.parameter.getConfigIds()) != null && !configIds.isEmpty()) {
            Long configId = configIds.get(0);
            this.billAudit = loadBillAudit(this.parameter.getEntityId(), configId);
            if (this.billAudit == null) {
                return BillAuditResult.toError(AuditErrorCode.LOAD_ERROR);
            }
            
            this.billAuditPk = this.billAudit.getPkValue();
            this.billNo = this.billAudit.getString("billno");
            DynamicObject auditConfigDyo = BillAuditHelper.loadAuditConfig(configId);
            if (auditConfigDyo == null) {
                return BillAuditResult.toError(AuditErrorCode.CONFIG_DELETED_ERROR);
            }
            
            // Uses the same first config id that was just checked.
            this.auditConfig = new AuditConfig(this.parameter.getConfigIds().get(0).longValue());
            return successfulPreBuild();
        } else {
            return BillAuditResult
                    .toError(AuditErrorCode.UNEXPECTED_ERROR_BUILDER.apply("loadBillAudit() but the 'configIds' is empty"));
        }
    }
    
    /**
     * Wraps the audit record id, or 0 if it is not numeric, together with the matched config id
     * and name in a success result.
     */
    private BillAuditResult successfulPreBuild() {
        PreBuildBillAuditDTO preBuildBillAuditDTO = new PreBuildBillAuditDTO();
        preBuildBillAuditDTO.setId(NumberUtils.toLong(this.billAuditPk + "", 0L));
        
        AuditConfigDTO auditConfigDTO = new AuditConfigDTO();
        auditConfigDTO.setId(this.auditConfig.getConfigDyo().getLong("id"));
        auditConfigDTO.setName(this.auditConfig.getConfigDyo().getString("name"));
        preBuildBillAuditDTO.setMatchedConfig(auditConfigDTO);
        
        BillAuditResult billAuditResult = BillAuditResult.toSuccess();
        billAuditResult.setData(preBuildBillAuditDTO);
        return billAuditResult;
    }
    
    /**
     * Each present type gets a fresh strategy from BillAuditFactory, with this context and a
     * pre-process helper bound to it. Results come one per type in HashMap order, so their order
     * is not fixed. The post-processing always sees the full list.
     */
    private List<BillAuditResult> executeBillAudit() {
        // 按附件类型分组
        if (this.attachInfosByType.isEmpty()) {
            splitAttachment();
        }
        
        List<BillAuditResult> results = new ArrayList<>(2);
        for (Map.Entry<String, List<Map<String, Object>>> entry : this.attachInfosByType.entrySet()) {
            String key = entry.getKey();
            AbsBillAudit absBillAudit = BillAuditFactory.newBillAudit(key);
            absBillAudit.setContext(this);
            absBillAudit.setBillAttachPreProcessHelper(new BillAttachPreProcessHelper(this));
            BillAuditResult billAuditResult = this.preProcessResults.containsKey(key) ? this.preProcessResults.get(key)
                    : absBillAudit.processMultiModal();
            // 仅预处理模式下不再进行后续审核
            if (billAuditResult.isSuccess() && !this.parameter.isPreProcessModalOnly()) {
                billAuditResult = absBillAudit.processBillAudit();
            }
            results.add(billAuditResult);
        }
        afterExecuteBillAudit(results);
        return results;
    }
    
    /**
     * The helper is built from the parameter, not from this context. Both the LONG_TEXT key and
     * the IMAGE key are put, so executeBillAudit runs a strategy for each of the two types.
     */
    private void splitAttachment() {
        // 单据的附件和影像，同预处理分类
        BillAttachPreProcessHelper helper = new BillAttachPreProcessHelper(this.parameter);
        helper.splitAttachment(helper.getAttachmentAndBillImage());
        this.attachInfosByType.put(BillAuditFactory.LONG_TEXT, helper.getAttachInfosByType(BillAuditFactory.LONG_TEXT));
        this.attachInfosByType.put(BillAuditFactory.IMAGE, helper.getAttachInfosByType(BillAuditFactory.IMAGE));
    }
    
    /**
     * Retry bookkeeping runs before the risk audit, so it reflects the attachment results alone.
     */
    private void afterExecuteBillAudit(List<BillAuditResult> results) {
        setRetryInfo(results);
        
        // 计算风险
        setRiskItem(results);
    }
    
    /**
     * If any result failed, a subset of audit fields is reloaded and handed to RetryOrmHelper; a
     * write error is logged and not thrown. Otherwise, including an empty result list, the retry
     * entry for this key is deleted.
     */
    private void setRetryInfo(List<BillAuditResult> results) {
        boolean anyFail = results.stream().anyMatch((r) -> !r.isSuccess());
        if (anyFail) {
            try {
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(this.billAuditPk, "fgptas_billaudit",
                        "billno,runtimestatus,ocr_status,ocr_error,riskentry");
                RetryOrmHelper.save(obj);
            } catch (Exception e) {
                log.error("fail to write retry info " + e);
            }
        } else {
            RetryOrmHelper.delete(this.billAuditPk);
        }
    }
    
    /**
     * Saves the attachment audit record first. It builds a summary from output_tag when the
     * runtime status is SUCCESS and from ocr_output_tag when the OCR status is SUCCESS. It
     * continues only if that summary is non-blank and both the RAG status and the OCR status count
     * as finished. Each matched risk row is then sent to the prompt service, and the whole record
     * is saved once at the end.
     */
    private void setRiskItem(List<BillAuditResult> results) {
        log.info("\u51c6\u5907\u8fdb\u884c\u98ce\u9669\u5ba1\u6838\uff1a" + results);
        saveRequiresNew(this.billAudit); // 保存附件审核结果，风险审核未进行时也保留
        // 汇总：单据的附件审核结论和OCR结果
        StringBuilder attachSummaryBuilder = new StringBuilder();
        if (FGPTASAuditStatus.SUCCESS.getKey()
                .equals(this.billAudit.getString("runtimestatus"))) {
            attachSummaryBuilder.append(this.billAudit.getString("output_tag")).append("\n");
        }
        if (OcrStatus.SUCCESS.getKey().equals(this.billAudit.getString("ocr_status"))) {
            attachSummaryBuilder.append(this.billAudit.getString("ocr_output_tag"));
        }
        // For example, if neither the runtime status nor the OCR status is SUCCESS, nothing is
        // appended and no risk item is evaluated.
        if (StringUtils.isBlank(attachSummaryBuilder)) {
            return;
        }
        
        // 判断RAG和OCR是否已完成
        FGPTASAuditStatus ragStatus = FGPTASAuditStatus
                .keyOf(this.billAudit.getString("runtimestatus"));
        OcrStatus ocrStatus = OcrStatus.keyOf(this.billAudit.getString("ocr_status"));
        log.info(String.format("rag status:%s, ocr status:%s", ragStatus, ocrStatus));
        
        // rag和ocr审核都完成才能进入风险检测
        if (!FGPTASAuditStatus.isFinished(ragStatus)
                || !OcrStatus.isFinished(ocrStatus, this.billAudit.getString("ocr_error"))) {
            log.info("\u672a\u5b8c\u6210\u8981\u7d20\u63d0\u53d6\u65e0\u6cd5\u8fdb\u884c\u98ce\u9669\u9884\u6d4b");
            return;
        }
        
        // 循环风险要素
        String attachSummary = attachSummaryBuilder.toString();
        // This is computed over all types, so a change in any one type reruns every risk item,
        // including those already at status "1".
        boolean nonChanged = results.stream().noneMatch(BillAuditResult::isChanged);
        DynamicObjectCollection riskEntry = this.billAudit.getDynamicObjectCollection("riskentry");
        for (DynamicObject riskItem : riskEntry) {
            String riskStatus = riskItem.getString("riskstatus");
            if (nonChanged && "1".equals(riskStatus)) { // 若附件未变动且风险已经执行成功，则不再执行风险审核
                continue;
            }
            // Rows with riskmatch false are left untouched.
            boolean matched = riskItem.getBoolean("riskmatch");
            if (matched) {
                String itemName = riskItem.getString("item_name");
                String itemRule = riskItem.getString("item_rule");
                String multiField = riskItem.getString("multi_field");
                String billSummary = "";
                // A blank multi_field leaves the bill summary as an empty string.
                if (StringUtils.isNotBlank(multiField)) {
                    try {
                        // 获取单据要素的显示值
                        billSummary = DynamicObjectUtil.toDisplayName(multiField, this.parameter.getEntityNumber(),
                                this.parameter.getEntityId());
                    } catch (Exception ex) {
                        log.error(itemName, ex);
                        // A failure to get the display values skips only this item and leaves its
                        // previous status.
                        continue;
                    }
                }

                DynamicObject configEntity = this.auditConfig.getConfigDyo();
                // The risk prompt of the configuration becomes the prompt id; a non-numeric
                // primary key becomes 0.
                long promptRisk = NumberUtils.toLong(configEntity.getDynamicObject("prompt_risk").getPkValue() + "", 0L);
                Map<String, String> variableMap = new HashMap<>(8);
                // The bill field values and the attachment summary are passed to the prompt
                // template as variables v1 and v2, with the item rule as input.
                variableMap.put("v1", billSummary);
                variableMap.put("v2", attachSummary);
                Object[] params = new Object[] {promptRisk, itemRule, variableMap};
                Object gptResult = DispatchServiceHelper.invokeBizService("ai", "gai",
                        "GaiPromptService", "syncCall", params);
                // A missing response marks the item as failed with a fixed message and moves on to
                // the next item.
                if (gptResult == null) {
                    log.error(itemRule + "result: gptcall response is null");
                    riskItem.set("riskresponse_tag", "GaiPromptService.syncCall answered nothing.");
                    riskItem.set("riskstatus", "0");
                    continue;
                }
                // The response is converted to JSON and back, so the map methods below work
                // whatever type the service returned.
                String jsonString = JSON.toJSONString(gptResult);
                JSONObject gptJsonObject = JSON.parseObject(jsonString);
                // Success means errCode equals the string "0". Then the cleaned llmValue is stored
                // and the status becomes "1". Otherwise the raw JSON response is stored with
                // status "0".
                if ("0".equals(gptJsonObject.get("errCode"))) {
                    String llmValue = ((Map<?, ?>) gptJsonObject.get("data")).get("llmValue") + "";
                    llmValue = renderLLMValue(llmValue);
                    riskItem.set("riskresponse_tag", llmValue);
                    riskItem.set("riskstatus", "1");
                } else {
                    log.error(itemRule + ", gptcall response:" + jsonString);
                    riskItem.set("riskresponse_tag", jsonString);
                    riskItem.set("riskstatus", "0");
                }
            }
        }
        // One save persists every risk row changed in the loop.
        saveRequiresNew(new DynamicObject[] {this.billAudit});
    }
    
    /**
     * Needs a successful pre-build, since it reads both records at once. It returns what
     * syncGaiRepo returns: true when the repository is ready or there is nothing to embed.
     * Exceptions are logged and rethrown, and the finally block saves both records either way, so
     * statuses set before a failure are kept.
     */
    public boolean embedding() {
        long billPK = this.modalPreResult.getLong("billid");
        FGPTASAuditStatus runtimeStatus = FGPTASAuditStatus.keyOf(this.billAudit.getString("runtimestatus"));
        try {
            log.info(String.format("\u9644\u4ef6\u5ba1\u6838\u8fdb\u5165\u5411\u91cf\u5316\u6d41\u7a0b\uff0c\u5f53\u524d\u3010billno=%s, runtimestatus=%s\u3011", this.modalPreResult.getString("billno"),
                    runtimeStatus));
            return syncGaiRepo();
        } catch (Exception e) {
            log.error(String.format("\u5355\u636e%s_%s\u540c\u6b65GPT\u77e5\u8bc6\u5e93\u5f02\u5e38", this.parameter.getEntityNumber(), billPK), e);
            throw e;
        } finally {
            saveRequiresNew(new DynamicObject[] {this.billAudit});
            saveRequiresNew(new DynamicObject[] {this.modalPreResult});
        }
    }
    
    /**
     * Takes only LONG_TEXT attachments that have no isBillImage key. With none left, it sets
     * NO_ATTACHMENT, drops any linked repository and returns true. With a config error it returns
     * false without changes. Otherwise it recreates a repository whose index method has changed,
     * creates a missing one, or syncs files into the existing one and maps the repository status
     * onto the runtime status.
     */
    private boolean syncGaiRepo() {
        // 单据要素审核，文档向量化
        String billAuditNo = this.modalPreResult.getString("billno");
        // 知识库只收附件面板的文件：影像系统的文件没有附件路径
        List<Map<String, Object>> attachInfos = getAttachInfosByType(BillAuditFactory.LONG_TEXT).stream()
                .filter(attachInfo -> attachInfo.get("isBillImage") == null).collect(Collectors.toList());
        if (attachInfos.isEmpty()) {
            log.error(String.format("\u9644\u4ef6\u5ba1\u6838%s\u5173\u8054\u7684\u5355\u636e%s\u90fd\u4e0d\u7b26\u5408\u9644\u4ef6\u89c4\u8303\uff0c\u65e0\u6cd5\u8fdb\u884c\u5411\u91cf\u5316\u3002", billAuditNo, this.parameter.getEntityId()));
            DynamicObject gaiRepo = this.billAudit.getDynamicObject("gairepo");
            this.billAudit.set("runtimestatus", FGPTASAuditStatus.NO_ATTACHMENT.getKey());
            // The link is cleared and saved before the remote delete, so the record never points
            // at a repository that has already been deleted.
            if (gaiRepo != null) {
                this.billAudit.set("gairepo", null);
                this.billAudit = saveRequiresNew(new DynamicObject[] {this.billAudit})[0];
                
                long repoId = NumberUtils.toLong(gaiRepo.getPkValue() + "");
                Object[] params = new Object[] {repoId};
                DispatchServiceHelper.invokeBizService("ai", "gai",
                        "GaiRagService", "deleteRepoById", params);
            }
            return true;
        }
        
        if (FGPTASAuditStatus.FGPTAS_CONFIG_ERROR == FGPTASAuditStatus
                .keyOf(this.billAudit.getString("runtimestatus"))) { // 配置错误，不进行向量化
            return false;
        }
        
        DynamicObject gaiRepo = this.billAudit.getDynamicObject("gairepo");
        DynamicObject auditConfigDyo = this.auditConfig.getConfigDyo();

        Map<String, Object> repoInfo = new HashMap<>(8);
        if (gaiRepo != null) {
            long repoId = NumberUtils.toLong(gaiRepo.getPkValue() + "", 0L);
            String curMethod = auditConfigDyo.getString("index_method");
            // This repository info is reused below for the status when no files change, which
            // saves a second query.
            repoInfo = queryRepoInfo(repoId, data -> data);
            String oldMethod = repoInfo.get("indexMethod") + "";
            // A changed index method resets the record to NEW, saves both records, deletes the old
            // repository and then falls into the creation branch below.
            if (!curMethod.equals(oldMethod)) {
                log.warn(String.format("\u7d22\u5f15\u65b9\u5f0f\u53d1\u751f\u4e86\u53d8\u5316\uff0c\u9700\u8981\u5220\u9664\u5e76\u521b\u5efa\u91cd\u65b0\u521b\u5efa\u77e5\u8bc6\u5e93\u3002%s --> %s", oldMethod, curMethod));
                this.billAudit.set("gairepo", null);
                this.billAudit.set("runtimestatus", FGPTASAuditStatus.NEW.getKey());
                this.billAudit = saveRequiresNew(new DynamicObject[]{this.billAudit})[0];
                this.modalPreResult = saveRequiresNew(new DynamicObject[] {this.modalPreResult})[0];

                Object[] params = new Object[] {repoId};
                DispatchServiceHelper.invokeBizService("ai", "gai",
                        "GaiRagService", "deleteRepoById", params);
                gaiRepo = null;
            }
        }
        
        if (gaiRepo == null) {
            // A repository id that is missing or not numeric becomes 0, and then nothing is linked
            // and the status stays as it was.
            long repoId = NumberUtils.toLong(createRepo(attachInfos) + "", 0L);
            if (repoId != 0L) { // 知识库创建成功
                DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");
                this.billAudit.set("gairepo", repo);
                
                // The new repository still has to finish embedding; a later call sees its status
                // and moves the record on.
                this.billAudit.set("runtimestatus", FGPTASAuditStatus.EMBEDDING_PROCESSING.getKey());
            }
        } else {
            long repoId = NumberUtils.toLong(gaiRepo.getPkValue() + "");
            boolean repoChanged = syncAttachmentInfo(attachInfos, repoId);
            // After adding or deleting files the earlier info is stale, so the status is queried
            // again.
            Object status = repoChanged ? queryRepoInfo(repoId, data -> data.get("status")) : repoInfo.get("status");
            GaiRepoStatus repoStatus = GaiRepoStatus.keyOf(status + "");
            FGPTASAuditStatus billAuditStatus = FGPTASAuditStatus
                    .keyOf(this.billAudit.getString("runtimestatus"));
            if (repoStatus == GaiRepoStatus.SUCCESS) {
                log.info(String.format("\u9644\u4ef6\u5ba1\u6838%s\u5411\u91cf\u5316\u5df2\u5b8c\u6210\u3002", billAuditNo));
                // A record that is already past these states, for example at SUCCESS, keeps its
                // status, so attachmentAudit can skip it. This branch returns without saving, and
                // embedding's finally block saves.
                if (repoChanged || FGPTASAuditStatus.NEW == billAuditStatus ||
                        FGPTASAuditStatus.EMBEDDING_PROCESSING == billAuditStatus) {
                    this.billAudit.set("runtimestatus", FGPTASAuditStatus.GPT_AUDIT_PROCESSING.getKey());
                }
                return true;
            } else if (repoStatus == GaiRepoStatus.RUNNING || repoStatus == GaiRepoStatus.NEW) {
                this.billAudit.set("runtimestatus", FGPTASAuditStatus.EMBEDDING_PROCESSING.getKey());
            } else if (repoStatus == GaiRepoStatus.FAIL) {
                this.billAudit.set("runtimestatus", FGPTASAuditStatus.EMBEDDING_ERROR.getKey());
            }
        }
        // Only this path and the early branches save here; embedding saves both records again in
        // its finally block.
        this.modalPreResult = saveRequiresNew(new DynamicObject[] {this.modalPreResult})[0];
        this.billAudit = saveRequiresNew(new DynamicObject[] {this.billAudit})[0];
        return false;
    }
    
    /**
     * Sends one JSON request whose name and description are both the localized prefix plus the
     * bill number, with type "qa", the configured index method, a use org and every eligible
     * attachment. It returns the data field, which syncGaiRepo treats as the new repository id.
     */
    private Object createRepo(List<Map<String, Object>> attachInfos) {
        DynamicObject dataEntity = this.auditConfig.getConfigDyo();
        String indexMethod = dataEntity.getString("index_method");
        Map<String, Object> paramsMap = new HashMap<>(8);
        String billno = this.modalPreResult.getString("billno");
        String prefix = ResManager.loadKDString("\u9644\u4ef6\u5ba1\u6838_", "FGPTASAuditHelper_1", "fi-fgptas-business");
        paramsMap.put("desc", prefix + billno);
        paramsMap.put("indexMethod", indexMethod);
        paramsMap.put("name", prefix + billno);
        paramsMap.put("type", "qa");
        paramsMap.put("useOrg", getUseOrg(this.modalPreResult)); // 使用组织，设置为提单人主部门；如果查不到主部门，设置为配置表中工作人员的主部门；
        paramsMap.put("fileInfos", getFileInfos(attachInfos, null));
        String paramJson = SerializationUtils.toJsonString(paramsMap);
        Object[] params = new Object[] {paramJson};
        log.info("\u8c03\u7528GaiRagService#createRepo\uff0c\u8bf7\u6c42\u53c2\u6570" + paramJson);
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper
                .invokeBizService("ai", "gai",
                        "GaiRagService", "createRepo", params);
        log.info("\u8c03\u7528GaiRagService#createRepo\uff0c\u8fd4\u56de\u7ed3\u679c" + result);
        // 异常处理
        if (StringUtils.isNotBlank(result.get("status") + "") && !Boolean.parseBoolean(result.get("status") + "")) {
            String error = ResManager.loadKDString("\u521b\u5efa\u77e5\u8bc6\u5e93\u5931\u8d25\u3002", "FGPTASAuditHelper_2", "fi-fgptas-business");
            throw new RuntimeException(error + result);
        }

        return result.get("data");
    }
    
    /**
     * Reads the user field named by the configuration's userkey from the bill. It first tries that
     * user's main department, then the configured user's main department. When both give 0, it
     * uses the root org id.
     */
    private long getUseOrg(DynamicObject modelPreResult) {
        long mainOrg = 0L;
        String userkey = this.auditConfig.getConfigDyo().getString("userkey");
        DynamicObject user = QueryServiceHelper.queryOne(
                this.parameter.getEntityNumber(),
                userkey, new QFilter[] {new QFilter("id", "=", modelPreResult.getLong("billid"))});
        List<Long> userIds = new ArrayList<>(1);
        userIds.add(user.getLong(userkey));
        mainOrg = getMainOrg(userIds);

        // 获取配置使用人的信息
        if (mainOrg == 0L) {
            user = this.auditConfig.getConfigDyo().getDynamicObject("fgptasuser");
            userIds = new ArrayList<>(1);
            userIds.add(user.getLong("id"));
            mainOrg = getMainOrg(userIds);
        }
        return mainOrg == 0L ? OrgUnitServiceHelper.getRootOrgId() : mainOrg;
    }
    
    /**
     * @return 主部门id，获取失败或者没有主部门时返回0
     */
    private long getMainOrg(List<Long> userIds) {
        try {
            List<Map<String, Object>> userPositionList = UserServiceHelper.getPosition(userIds);
            Map<String, Object> userDyo = userPositionList.get(0);
            List<Map<String, Object>> depsMap = (List<Map<String, Object>>) userDyo.get("entryentity");
            return depsMap.stream()
                    .filter(m -> !Boolean.parseBoolean(m.get("ispartjob") + ""))
                    .map(m -> ((DynamicObject) m.get("dpt")).getLong("id"))
                    .findFirst()
                    .orElseGet(() -> 0L);
        } catch (Exception e) {
            log.error("\u83b7\u53d6\u4e3b\u804c\u5931\u8d25" + e);
            return 0L;
        }
    }
    
    /**
     * An empty input list is returned as it is. Otherwise each attachment becomes a map with
     * fileName, fileType, filePath and fileSize. Attachments whose relativeUrl is in excludePaths
     * are skipped, and a null excludePaths keeps them all.
     */
    private List<Map<String, Object>> getFileInfos(List<Map<String, Object>> attachInfos, Set<String> excludePaths) {
        if (attachInfos.isEmpty()) {
            return attachInfos;
        }
        
        List<Map<String, Object>> props = new ArrayList<>(attachInfos.size());
        for (Map<String, Object> attachInfo : attachInfos) {
            Map<String, Object> fileInfo = new HashMap<>(4);
            Object path = attachInfo.get("relativeUrl");
            if (excludePaths != null && excludePaths.contains(path)) {
                continue;
            }
            fileInfo.put("fileName", attachInfo.get("name"));
            String type = attachInfo.get(ATT_TYPE) + "";
            // "txt" in any case becomes "text", for example "TXT" gives "text"; other types pass
            // unchanged, and a missing type becomes "null".
            type = "txt".equalsIgnoreCase(type) ? "text" : type;
            fileInfo.put("fileType", type);
            fileInfo.put("filePath", path);
            fileInfo.put("fileSize", attachInfo.get(ATT_SIZE));
            props.add(fileInfo);
        }
        
        return props;
    }
    
    /**
     * On a true status, the data is serialized to JSON and parsed back as a List, so the function
     * gets plain maps. Any other status is logged and thrown as a RuntimeException that carries
     * the response.
     */
    static <T> T queryRepoFilesInfo(Object repoId, Function<List<Map<String, Object>>, T> function) {
        Object[] params = new Object[] {repoId};
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper
                .invokeBizService("ai", "gai",
                        "GaiRagService", "queryRepoFilesInfo", params);
        if (Boolean.parseBoolean(result.get("status") + "")) {
            List<Map<String, Object>> data = (List<Map<String, Object>>) SerializationUtils
                    .fromJsonString(SerializationUtils.toJsonString(result.get("data")), List.class);
            return function.apply(data);
        } else {
            log.error("\u8bf7\u6c42GPT\u5e73\u53f0\u5931\u8d25" + SerializationUtils.toJsonString(result));
            throw new RuntimeException(result.toString());
        }
    }
    
    /**
     * Works like queryRepoFilesInfo but for a single map; callers pick one field, for example data
     * -> data.get("status").
     */
    public static <T> T queryRepoInfo(Object repoId, Function<Map<String, Object>, T> function) {
        Object[] params = new Object[] {repoId};
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper
                .invokeBizService("ai", "gai",
                        "GaiRagService", "queryRepoInfo", params);
        if (Boolean.parseBoolean(result.get("status") + "")) {
            Map<String, Object> data = (Map<String, Object>) SerializationUtils
                    .fromJsonString(SerializationUtils.toJsonString(result.get("data")), Map.class);
            return function.apply(data);
        } else {
            log.error("\u8bf7\u6c42GPT\u5e73\u53f0\u5931\u8d25" + SerializationUtils.toJsonString(result));
            throw new RuntimeException(result.toString());
        }
    }
    
    /**
     * 实时同步附件信息到repoId关联的知识库
     * <p/>
     * 同时进行【删除失败附件】和【增加新附件】两个动作
     *
     * @param attachInfos 附件表附件信息
     */
    private boolean syncAttachmentInfo(List<Map<String, Object>> attachInfos, long repoId) {
        Set<Long> deleteIds = new HashSet<>(8); // 删除文件：附件表的文件已被GPT设置"D"或者"G"
        // Paths of repository files that stay as they are; getFileInfos leaves these out of the
        // add request.
        Set<String> existPaths = new HashSet<>(8);
        
        boolean changed = false;
        queryRepoFilesInfo(repoId, data -> {
            for (Map<String, Object> datum : data) {
                long filePK = NumberUtils.toLong(datum.get("fileId") + "", 0L);
                String filePath = (String) datum.get("filePath");
                String fileStatus = (String) datum.get("fileStatus");
                // 附件已删除，但知识库中还有，删除知识库文件
                boolean needDelete = true;
                for (Map<String, Object> attachInfo : attachInfos) {
                    String relativeUrl = (String) attachInfo.get("relativeUrl");
                    if (StringUtils.isNotBlank(relativeUrl) && relativeUrl.equals(filePath)) {
                        needDelete = FAIL_FILE.contains(fileStatus);
                        break;
                    }
                }
                // 附件失败后需删除，需删除附件
                if (needDelete) {
                    deleteIds.add(filePK);
                } else {
                    existPaths.add(filePath);
                }
            }
            // The return value is ignored; the lambda only fills the two sets.
            return null;
        });
        if (!deleteIds.isEmpty()) { // 删除失败文件
            changed = true;
            Map<String, Object> deleteParam = new HashMap<>(8);
            deleteParam.put("repoId", repoId);
            deleteParam.put("fileIds", deleteIds);
            String deleteJson = SerializationUtils.toJsonString(deleteParam);
            log.info("\u8c03\u7528GaiRagService#deleteRepoFiles\uff0c\u8bf7\u6c42\u53c2\u6570" + deleteJson);
            Object result = DispatchServiceHelper
                    .invokeBizService("ai", "gai",
                            "GaiRagService", "deleteRepoFiles", new Object[] {deleteJson});
            // The service response is only logged; a failed delete still counts as a change.
            log.info("\u8c03\u7528GaiRagService#deleteRepoFiles\u7ed3\u675f\uff0c\u8fd4\u56de\u7ed3\u679c" + SerializationUtils.toJsonString(result));
        }
        
        List<Map<String, Object>> addAttach = getFileInfos(attachInfos, existPaths);
        if (!addAttach.isEmpty()) { // 添加新附件
            changed = true;
            Map<String, Object> addParam = new HashMap<>(8);
            addParam.put("repoId", repoId);
            addParam.put("fileInfos", addAttach);
            String addJson = SerializationUtils.toJsonString(addParam);
            log.info("\u8c03\u7528GaiRagService#addRepoFiles\uff0c\u8bf7\u6c42\u53c2\u6570" + addJson);
            Object result = DispatchServiceHelper
                    .invokeBizService("ai", "gai",
                            "GaiRagService", "addRepoFiles", new Object[] {addJson});
            log.info("\u8c03\u7528GaiRagService#addRepoFiles\u7ed3\u675f\uff0c\u8fd4\u56de\u7ed3\u679c" + SerializationUtils.toJsonString(result));
        }
        return changed;
    }
    
    /**
     * 要素审核
     */
    public boolean attachmentAudit() {
        String entityNumber = this.parameter.getEntityNumber();
        if (this.billAuditPk == null || StringUtils.isBlank(entityNumber)) {
            String bpk = this.billAuditPk == null ? "null" : this.billAuditPk + "";
            log.error(String.format("\u65e0\u6cd5\u7ee7\u7eed\u9644\u4ef6\u5ba1\u6838\uff0c\u5165\u53c2\uff1apks:%s, entityNumber:%s\u3002", bpk, entityNumber));
            return false;
        }
        
        DynamicObject auditConfig = this.auditConfig.getConfigDyo();
        DynamicObject billAudit = this.billAudit;
        FGPTASAuditStatus status = FGPTASAuditStatus.keyOf(billAudit.getString("runtimestatus"));
        DynamicObject repo = billAudit.getDynamicObject("gairepo");
        // 无附件、非强制且已审核成功、或者没有知识库时，不需重新进行文档总结
        if (status == FGPTASAuditStatus.NO_ATTACHMENT ||
                (!this.parameter.isForceAll() && status == FGPTASAuditStatus.SUCCESS) || repo == null) {
            String msg = "\u9644\u4ef6\u5ba1\u6838-RAG%s\u5df2\u5b8c\u6210\uff0c\u4e0d\u518d\u8fdb\u884c\u603b\u7ed3\u3002";
            log.info(String.format(msg, this.billAuditPk));
            return true;
        }
        
        Object pkValue = repo.getPkValue();
        long repoId = NumberUtils.toLong(pkValue + "", 0L);
        // Stays true when the repository id is 0 or the status query throws, which ends the audit
        // early.
        boolean disable = true;
        if (repoId != 0L) {
            // 判断向量空间是否仍然可用
            try {
                Object s = queryRepoInfo(repoId, data -> data.get("status"));
                GaiRepoStatus repoStatus = GaiRepoStatus.keyOf(s + "");
                disable = repoStatus != GaiRepoStatus.SUCCESS;
            } catch (Exception e) {
                log.error(e);
            }
        }

        if (disable) { // 知识库不可用
            log.error(String.format("%s\u5f53\u524d\u72b6\u6001%s\u4e0d\u80fd\u8fdb\u884cGPT\u603b\u7ed3\u6216\u8005\u4e0d\u9700\u8981\u603b\u7ed3\u3002", this.billAuditPk, status.name()));
            return true;
        }
        
        // 查询启用的审核配置
        QFilter qfilter = new QFilter("entityobject", "=", entityNumber)
                .and(new QFilter("enable", "=", "1"));
        String entityId = billAudit.getString("entityid");
        
        billAudit.set("runtimestatus", FGPTASAuditStatus.GPT_AUDIT_PROCESSING.getKey());
        billAudit = saveRequiresNew(new DynamicObject[] {billAudit})[0];
        
        log.info(String.format("\u5355\u636e%s-%s\u5c06\u53d1\u8d77PT\u8c03\u7528", entityId, entityNumber));
        int count = 0;
        boolean gptSuccess = false;
        // The count++ < 2 test allows the attempts with count 0 and 1, so there are at most two
        // calls. The check for an enabled configuration is repeated before each attempt. If none
        // is enabled, no call is made and the record ends as GPT_ERROR.
        while (count++ < 2 && QueryServiceHelper
                .exists("fgptas_auditconfig", qfilter.toArray()) && !gptSuccess) {
            gptSuccess = gptCall(auditConfig, billAudit, repoId);
        }
        
        if (gptSuccess) {
            billAudit.set("runtimestatus", FGPTASAuditStatus.SUCCESS.getKey());
        } else {
            billAudit.set("runtimestatus", FGPTASAuditStatus.GPT_ERROR.getKey());
        }
        saveRequiresNew(new DynamicObject[] {billAudit});
        return gptSuccess;
    }
    
    /**
     * Needs a prompt on the configuration. It sends the record's element text as input, with empty
     * variables and the single repository id. It sets output_tag on the record it is given but
     * does not save it; attachmentAudit saves afterwards. A blank answer gives false.
     */
    protected boolean gptCall(DynamicObject auditConfig, DynamicObject billAudit, long repoId) {
        Object pkValue = billAudit.getPkValue();
        long promptId = auditConfig.getLong("prompt.id");
        if (promptId == 0L) {
            log.error("\u5355\u636e\u5ba1\u6838\u914d\u7f6e\u8868\u6ca1\u6709\u914d\u7f6e\u63d0\u793a\u5668");
            return false;
        }
        String input = billAudit.getString("element");
        Map<String, String> variableMap = new HashMap<>();
        List<Long> repoIds = Collections.singletonList(repoId);
        
        Map<String, Object> params = new HashMap<>();
        // For example, key 1001 gives the session id "1001#pre".
        params.put("chatSessionId", pkValue + "#pre");
        params.put("promptId", promptId);
        params.put("input", input);
        params.put("varParams", variableMap);
        params.put("repoIds", repoIds);
        String paramJson = SerializationUtils.toJsonString(params);
        
        String llmValue = syncCallUseDynamicRepo(paramJson);
        if (StringUtils.isBlank(llmValue)) {
            log.error(String.format("GPT\u5f00\u53d1\u5e73\u53f0\uff1a\u9644\u4ef6\u5ba1\u6838-%s\u7684\u9884\u63d0\u95ee%s\u5f97\u4e0d\u5230\u56de\u590d\u3002", pkValue, input));
            return false;
        }
        
        billAudit.set("output_tag", llmValue);
        return true;
    }

    /**
     * Logs the elapsed time and the raw response. It returns null when the status is false, data
     * is missing or llmValue is blank. Any exception is caught and also gives null, including a
     * missing status that fails the unboxing.
     */
    private String syncCallUseDynamicRepo(String paramJson) {
        try {
            long start = System.currentTimeMillis();
            log.info("GPT\u5f00\u53d1\u5e73\u53f0\uff1aGaiPromptService#syncCallUseDynamicRepo\u8bf7\u6c42\u53c2\u6570\uff1a" + paramJson);
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService( // NOSONAR
                    "ai",
                    "gai",
                    "GaiPromptService", "syncCallUseDynamicRepo", new Object[] {paramJson});
            log.warn("GPT\u5f00\u53d1\u5e73\u53f0\uff1aGaiPromptService#syncCallUseDynamicRepo\u54cd\u5e94\u8017\u65f6\uff1a"
                    + (System.currentTimeMillis() - start) + "\u6beb\u79d2\uff0c\u54cd\u5e94\uff1a" + result);
            boolean gptSuccess = (boolean) result.get("status");
            Map<String, Object> data = (Map<String, Object>) result.get("data");
            if (!gptSuccess || data == null || StringUtils.isBlank(data.get("llmValue") + "")) {
                return null;
            }
            String llmValue = data.get("llmValue") + "";
            return renderLLMValue(llmValue);
        } catch (Exception e) {
            log.error("GPT\u5f00\u53d1\u5e73\u53f0\uff1aGaiPromptService#syncCallUseDynamicRepo\u5f02\u5e38:", e);
            return null;
        }
    }
    
    /**
     * Runs the save in a new transaction that commits independently of the caller's. On failure it
     * marks the transaction for rollback and rethrows. The handle is closed by try-with-resources
     * on both paths.
     */
    public static DynamicObject[] saveRequiresNew(DynamicObject... audits) {
        try (TXHandle h = TX.requiresNew("kd.fi.fgptas.business.audit.FGPTASAuditHelper.saveRequiresNew")) {
            try {
                return SaveServiceHelper.save(audits);
            } catch (Exception e1) {
                log.error(e1.getMessage(), e1);
                h.markRollback();
                throw e1;
            }
        }
    }
    
    /**
     * Sends a single-entry batch request in group default_netctrl for entity fgptas_billaudit and
     * operation cqgptaudit, in strict mode. It returns true only when the result map has true
     * under the same key; a missing entry counts as not locked.
     */
    private static boolean require(DataMutex dataMutex, String pk, String billNo) {
        String groupId = "default_netctrl";
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(1);
        Map<String, Object> requireParam = new HashMap<>(8);
        
        requireParam.put("dataObjId", pk);
        requireParam.put("dataObjNumber", billNo);
        requireParam.put("groupId", groupId);
        requireParam.put("entityKey", "fgptas_billaudit");
        requireParam.put("operationKey", "cqgptaudit");
        requireParam.put("isStrict", true);
        requireParam.put("callSource", "default");
        mutexRequireList.add(requireParam);
        
        Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
        return mutexResult.get(pk) != null && mutexResult.get(pk);
    }
    
    /**
     * Uses the same parameters as require so that it frees exactly that lock. buildBillAudit
     * ignores the boolean it returns.
     */
    private static boolean release(DataMutex dataMutex, String pk, String billNo) {
        String groupId = "default_netctrl";
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(1);
        Map<String, Object> requireParam = new HashMap<>(8);
        
        requireParam.put("dataObjId", pk);
        requireParam.put("dataObjNumber", billNo);
        requireParam.put("groupId", groupId);
        requireParam.put("entityKey", "fgptas_billaudit");
        requireParam.put("operationKey", "cqgptaudit");
        requireParam.put("isStrict", true);
        requireParam.put("callSource", "default");
        mutexRequireList.add(requireParam);
        
        Map<String, Boolean> mutexResult = dataMutex.batchRelease(mutexRequireList);
        return mutexResult.get(pk) != null && mutexResult.get(pk);
    }
    
    public static String renderLLMValue(String llmValue) {
        // Concatenating with "" turns any value into a string so the replacements can run; a null
        // becomes the text "null".
        llmValue = llmValue + ""; // 保证是字符串
        // 去掉 GPT 回复中的无意义内容
        llmValue = llmValue.replaceAll("#{5,}.*?#{5,}", "");
        llmValue = llmValue.replaceAll("<sup>.*?</sup>", "");
        return llmValue;
    }
    
    /**
     * Loads by config id and bill id. Any exception is logged and returns null, so callers treat a
     * failed load the same as a missing record.
     */
    public static DynamicObject loadBillAudit(Object billId, Object configId) {
        final QFilter[] qFilters = new QFilter[] {
                new QFilter("configid", "=", configId),
                new QFilter("entityid", "=", billId),
        };
        try {
            return BusinessDataServiceHelper
                    .loadSingle("fgptas_billaudit", qFilters);
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }
}
