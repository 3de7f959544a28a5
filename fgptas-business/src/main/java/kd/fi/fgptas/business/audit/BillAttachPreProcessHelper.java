/*
 * Prepares one bill's attachments and image-system images for AI audit, then records the outcome
 * on a single pre-processing record found by bill id. preAudit loads or creates that record,
 * gathers files from every attachment panel plus the bill's image details, and sorts them into
 * text and picture lists through the attachment-handler extension point. It then runs the audit
 * strategy for each non-empty list with one shared FGPTASAuditHelper context. Finally it reloads
 * the record, reformats the extracted audit elements by field type, derives and saves the header
 * status, and calls the post-audit extension point. The static getPreProcessResult turns the
 * stored record into a result map for callers polling its state.
 */
package kd.fi.fgptas.business.audit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SessionManager;
import kd.fi.fgptas.business.audit.attachtemplate.AttachTemplateHelper;
import kd.fi.fgptas.business.audit.attachtemplate.DateParser;
import kd.fi.fgptas.business.audit.attachtemplate.TimeParser;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;
import kd.fi.fgptas.business.audit.strategy.AbsBillAudit;
import kd.fi.fgptas.business.audit.strategy.BillAuditFactory;
import kd.fi.fgptas.business.audit.strategy.RagBillAudit;
import kd.fi.fgptas.business.audit.strategy.impl.AttachmentHandler;
import kd.fi.fgptas.business.audit.strategy.impl.BillAuditHandlerTest;
import kd.fi.fgptas.business.constant.FGPTASModalPre;
import kd.fi.fgptas.business.enums.ModalPreStatus;
import kd.fi.fgptas.common.enums.AuditElementFieldType;
import kd.fi.fgptas.common.image.BillImageDetail;
import kd.fi.fgptas.common.image.ImageDetail;
import kd.sdk.fi.fgptas.extpoint.attachment.AttachmentType;
import kd.sdk.fi.fgptas.extpoint.attachment.IAttachmentHandler;
import kd.sdk.fi.fgptas.extpoint.attachment.IBillAuditHandler;
import kd.sdk.fi.fgptas.extpoint.attachment.PictureAnalysisStatus;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据附件预处理帮助类
 *
 */
public class BillAttachPreProcessHelper {


    private static final Log log = LogFactory.getLog(BillAttachPreProcessHelper.class);

    /**
     * 附件信息，key:附件类型，value:该类型的附件信息列表
     */
    private Map<String, List<Map<String, Object>>> attachmentInfoMap;

    /**
     * 预处理参数
     */
    private final BillAuditHelperParam parameter;

    /**
     * 预处理单据
     */
    private DynamicObject modalPreResult;

    //预留扩展
    private final PluginProxy<IAttachmentHandler> attachmentHandlerPluginProxy;

    /**
     * 附件审核上下文，预处理后在其中继续附件审核
     */
    private FGPTASAuditHelper context;


    /**
     * Leaves attachmentInfoMap and modalPreResult null; they are filled by preAudit or by the
     * context constructor below.
     */
    public BillAttachPreProcessHelper(BillAuditHelperParam param) {
        if (param == null) {
            // Thrown before any field is assigned, so a helper never exists without parameters.
            throw new KDException(AuditErrorCode.UNEXPECTED_ERROR_BUILDER.apply("constructor parameter is null"));
        }
        this.parameter = param;
        // AttachmentHandler is passed as the built-in implementation of the IAttachmentHandler
        // extension point; splitAttachment classifies every file through this proxy.
        this.attachmentHandlerPluginProxy = PluginProxy.create(new AttachmentHandler(), IAttachmentHandler.class, "kd.sdk.fi.fgptas.extpoint.attachment.IAttachmentHandler");

        //设置traceId，方便日志排查
        String traceId = parameter.getTraceId();
        // Only a non-blank trace id replaces the request's own. The log reads the id back after
        // setting it and reports whether the change took effect.
        if (StringUtils.isNotBlank(traceId)) {
            RequestContext.get().setTraceId(traceId);
            log.info(String.format("traceId in params:%s, modify result: %s", traceId, StringUtils.equals(traceId, RequestContext.get().getTraceId()) ? "success" : "failed"));
        }

    }

    /**
     * 附件审核上下文中的预处理结果和附件
     */
    public BillAttachPreProcessHelper(FGPTASAuditHelper context) {
        // Chains to the parameter constructor so the trace id and plugin proxy are set up, then
        // copies the record and both attachment lists from an existing context.
        // getAttachInfosByType then works without running preAudit, but the context field stays
        // null here.
        this(context.getParameter());
        this.modalPreResult = context.getModalPreResult();
        // Only the LONG_TEXT and IMAGE keys are copied, the same two keys that splitAttachment
        // fills.
        this.attachmentInfoMap = new HashMap<>(2);
        this.attachmentInfoMap.put(BillAuditFactory.LONG_TEXT, context.getAttachInfosByType(BillAuditFactory.LONG_TEXT));
        this.attachmentInfoMap.put(BillAuditFactory.IMAGE, context.getAttachInfosByType(BillAuditFactory.IMAGE));
    }


    public BillAuditHelperParam getParameter() {
        return parameter;
    }


    /**
     * 附件预处理
     *
     * @return 返回预处理结果，包含文本处理结果和图片处理结果
     */
    public List<BillAuditResult> preAudit() {
        // Steps run in a fixed order: load or create the record, mark a manual retry as in
        // progress, collect and split attachments, run the strategies, reload, format, set status,
        // call the plugin.
        log.info("开始附件预处理, param = " + parameter);
        //注意：该处不能用Collections.emptyList()返回，因为后续可能会往集合内添加元素，Collections.emptyList()返回的不能添加
        List<BillAuditResult> resultList = new ArrayList<>(2);
        //1、根据入参的单据id，生成预处理结果单据或者获取已经生成过的预处理结果
        loadModalPreResult();

        //2、如果是人工重试，则需要把数据库保存的预处理状态更改为处理中
        boolean manualRetry = getParameter().isManualRetry();
        // On a manual retry the stored status is set back to DOING and saved before the slow work
        // starts, so getPreProcessResult answers "in progress" meanwhile.
        if (manualRetry) {
            //保存最新的状态
            modalPreResult.set("status", ModalPreStatus.DOING.getStatus());
            // The saved object returned by the save replaces the in-memory record, and later steps
            // use it.
            modalPreResult = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{modalPreResult})[0];
        }
        //3、获取单据的附件和影像详情
        List<Map<String, Object>> attachInfoList = getAttachmentAndBillImage();
        // Must run before setAttachInfosByType below, because splitAttachment replaces
        // attachmentInfoMap with a new map.
        splitAttachment(attachInfoList);
        // A fresh context is created on each run. Its pre-build result decides below whether the
        // RAG strategy may run.
        context = new FGPTASAuditHelper(parameter);
        BillAuditResult preBuild = context.preBuildBillAudit();
        context.setAttachInfosByType(attachmentInfoMap);

        // Each key is LONG_TEXT or IMAGE, and both are always present after splitAttachment,
        // though a list may be empty.
        for (Map.Entry<String, List<Map<String, Object>>> entry : attachmentInfoMap.entrySet()) {
            if (entry.getValue().isEmpty()) {
                //该类型没有附件，则无需预处理，执行下一个
                continue;
            }
            String type = entry.getKey();
            AbsBillAudit absBillAudit = BillAuditFactory.newBillAudit(type);
            // Only the RAG strategy depends on the pre-build; when that failed, the failed
            // pre-build result is reported in its place. Strategies of other types still run.
            if (absBillAudit instanceof RagBillAudit && !preBuild.isSuccess()) {
                //向量化需要附件审核记录：未匹配到审核方案等
                resultList.add(preBuild);
                continue;
            }
            // Each strategy receives this helper (for the record and attachment lists) and the
            // shared context.
            absBillAudit.setBillAttachPreProcessHelper(this);
            absBillAudit.setContext(context);
            BillAuditResult result = absBillAudit.processMultiModal();
            // The context records each type's result after that type is processed.
            context.preProcessed(type, result);
            resultList.add(result);
        }
        //重新加载预处理结果，格式化审核要素并设置表头状态
        loadModalPreResult();
        formatAuditElement();
        setModalResultStatus();

        //算法比对结束，执行比对后续插件
        PluginProxy<IBillAuditHandler> pluginProxy = PluginProxy.create(
                //预留插件入口相应的实现类
                new BillAuditHandlerTest(),
                IBillAuditHandler.class,
                "kd.sdk.fi.fgptas.extpoint.attachment.IBillAuditHandler");
        // callReplace runs the registered handlers, or BillAuditHandlerTest as the built-in one.
        // The record id passed here is read after the final status save.
        pluginProxy.callReplace((handler) -> {
            handler.afterExecuteBillAudit(parameter.isForceAll(), parameter.getEntityId(), parameter.getEntityNumber(), modalPreResult.getLong("id"));
            return null;
        });
        // Holds one result per processed type, or the pre-build result in place of a skipped RAG
        // type. The list is empty when the bill has no classified attachments.
        return resultList;
    }

    /**
     * 根据分录状态来保存到预处理总表中
     */
    private void setModalResultStatus() {
        // A missing record leaves nothing to update.
        if (modalPreResult == null) {
            return;
        }
        DynamicObjectCollection entryEntity = modalPreResult.getDynamicObjectCollection("entryentity");
        log.info("设置预处理表头状态，目标分录行数目：" + entryEntity.size());
        // Starts at SUCCESS and checks entries in order. The first failing entry sets FAILED and
        // stops the loop. A blank element status sets DOING without stopping, so a later failure
        // can still win. Example: [SUCCESS, blank, FAILED] gives DOING after row two, then FAILED
        // at row three. [blank, SUCCESS] stays DOING, because nothing resets it. No entries gives
        // SUCCESS.
        ModalPreStatus status = ModalPreStatus.SUCCESS;
        for (DynamicObject dynamicObject : entryEntity) {
            String entryStatus = dynamicObject.getString("auditelementstatus");
            String ocrStatus = dynamicObject.getString("ocrstatus");
            String ragStatus = dynamicObject.getString("runtimestatus");
            String type = dynamicObject.getString("attachtype");
            // Reads isextract from the entry's referenced attachment template.
            boolean needExtract = dynamicObject.getBoolean("attachtemplate.isextract");
            // An image entry fails only when its OCR status is ERROR. A long-text entry fails when
            // its template requires extraction and its runtime status is not done.
            boolean ocrError = BillAuditFactory.IMAGE.equals(type) && PictureAnalysisStatus.ERROR.getValue().equals(ocrStatus);
            boolean ragError = needExtract && BillAuditFactory.LONG_TEXT.equals(type) && !FGPTASModalPre.Entry.RAG_STATUS_DONE.equals(ragStatus);
            if (ocrError || ragError ||
                    //（比对失败或空接口）或者模板不匹配 ，整体失败
                    AuditElementStatus.FAILED.getStatus().equals(entryStatus) ||
                    AuditElementStatus.NULL.getStatus().equals(entryStatus) ||
                    AuditElementStatus.NOT_MATCH_TEMPLATE.getStatus().equals(entryStatus)) {
                status = ModalPreStatus.FAILED;
                break;
            }

            // Once DOING is set it persists for the rest of the loop unless a failure overrides
            // it.
            if (StringUtils.isBlank(entryStatus)) {
                status = ModalPreStatus.DOING;
            }
        }
        log.info("设置预处理表头状态，状态名称：" + status);
        modalPreResult.set("status", status.getStatus());
        // The saved copy replaces the record, so afterExecuteBillAudit receives the stored id.
        modalPreResult = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{modalPreResult})[0];
    }


    /**
     * 从附件表中获取该单据的所有附件和影像
     */
    List<Map<String, Object>> getAttachmentAndBillImage() {
        // The bill primary key is used both for attachment lookup and, as a number, for the image
        // lookup.
        Object billPK = parameter.getEntityId();
        String entityNumber = parameter.getEntityNumber();
        List<Map<String, Object>> attachInfoList = new ArrayList<>();
        // Only the panel keys are taken from this call; each panel's files are then fetched
        // separately below.
        Set<String> panels = AttachmentServiceHelper.getAttachmentsForApi(entityNumber, billPK).keySet();
        for (String attachKey : panels) {
            Map<String, List<Map<String, Object>>> attachments = AttachmentServiceHelper.getAttachments(entityNumber,new Object[]{billPK},attachKey,false);
            // Results are keyed by the string form of the key; a panel with nothing for this bill
            // adds an empty list.
            List<Map<String, Object>> attachInfos = attachments.getOrDefault(String.valueOf(billPK), new ArrayList<>(8));
            attachInfoList.addAll(attachInfos);
        }

        //调用影像接口，拿到影像详情
        Map<String, Object> billImageDetail = BillImageHelper.getBillImageDetail(Long.valueOf(String.valueOf(billPK)));
        log.info("获取单据影像详情：" + billImageDetail);
        // The map must hold a Boolean under "success"; a missing value fails on unboxing.
        boolean getImageSuccess = (Boolean) billImageDetail.get("success");
        if (getImageSuccess) {
            BillImageDetail billImage = (BillImageDetail) billImageDetail.get("billImageDetail");
            //影像同样包含正文和附件，先统一
            List<ImageDetail> imageDetailList = billImage.getImageDetailList();
            for (ImageDetail imageDetail : imageDetailList) {
                // Each image is wrapped in its own map, with the detail under "imageInfo" and the
                // flag "isBillImage" set to true, next to the plain attachment maps.
                Map<String, Object> image = new HashMap<>(2);
                image.put("imageInfo", imageDetail);
                image.put("isBillImage", true);
                attachInfoList.add(image);
            }
        }

        // Attachments come first, panel by panel, followed by image entries; the list may be
        // empty.
        return attachInfoList;
    }

    /**
     * 对单据的附件分类
     *
     * @param attachInfoList 该单据的所有的附件和影像
     */
    void splitAttachment(List<Map<String, Object>> attachInfoList) {
        // Rebuilt on every call, discarding any previous classification.
        attachmentInfoMap = new HashMap<>(2);
        List<Map<String, Object>> textAttachInfos = new ArrayList<>(8);
        List<Map<String, Object>> imageAttachInfos = new ArrayList<>(8);
        for (Map<String, Object> attachInfo : attachInfoList) {
            // Only the first type returned by the handler is used. A null or empty answer, or a
            // type other than PICTURE or TEXT, drops the file from both lists.
            List<AttachmentType> attachmentTypes = attachmentHandlerPluginProxy.callReplaceIfPresent(handler -> handler.clarifyAttachmentType(attachInfo));
            if (attachmentTypes == null || attachmentTypes.isEmpty()) {
                continue;
            }
            AttachmentType attachmentType = attachmentTypes.get(0);
            if (attachmentType == AttachmentType.PICTURE) {
                imageAttachInfos.add(attachInfo);
            } else if (attachmentType == AttachmentType.TEXT) {
                textAttachInfos.add(attachInfo);
            }
        }
        // Both keys are always stored, even with empty lists, so getAttachInfosByType returns a
        // list for either type after this call.
        attachmentInfoMap.put(BillAuditFactory.LONG_TEXT, textAttachInfos);
        attachmentInfoMap.put(BillAuditFactory.IMAGE, imageAttachInfos);

    }


    /**
     * 根据传入的单据id拿到预处理结果单
     *
     */
    private void loadModalPreResult() {
        //根据单据id获取预处理结果
        //1、先查询预处理结果表中是否存在
        modalPreResult = BusinessDataServiceHelper.loadSingle("fgptas_modal_pre_new", new QFilter[]{
                new QFilter("billid", "=", parameter.getEntityId())
        });

        //2、如果为空则说明是第一次生成，插表成处理中的状态
        if (modalPreResult == null) {
            // First run for this bill: the record starts as DOING with the bill id and entity
            // number.
            modalPreResult = BusinessDataServiceHelper.newDynamicObject("fgptas_modal_pre_new");
            modalPreResult.set("billid", parameter.getEntityId());
            modalPreResult.set("entityobject", parameter.getEntityNumber());
            modalPreResult.set("status", ModalPreStatus.DOING.getStatus());

            //设置关联单号
            String billNo = "";
            DynamicObject billDataEntity = BusinessDataServiceHelper.loadSingle(parameter.getEntityId(), parameter.getEntityNumber());
            try {
                billNo = billDataEntity.getString("billno");
            } catch (Exception e) {
                try {
                    billNo = billDataEntity.getString("number");
                } catch (Exception e1) {
                    log.info("实体中未找到billno,number字段，单据编号赋值失败");
                }
            }
            modalPreResult.set("billno", billNo);
            // Saved at once, so the next lookup by bill id finds this record instead of creating
            // another.
            modalPreResult = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{modalPreResult})[0];
        }


    }


    /**
     * 获取该单据特定类型的附件信息
     *
     * @param type 附件类型 1:文本，2:图片
     * @return 该类型的所有附件，无则为空
     */
    public List<Map<String, Object>> getAttachInfosByType(String type) {
        // Returns null for an unknown key, or when neither splitAttachment nor the context
        // constructor has run.
        return attachmentInfoMap.get(type);
    }


    public DynamicObject getModalPreResult() {
        return modalPreResult;
    }

    public FGPTASAuditHelper getContext() {
        return context;
    }

    /**
     * 根据单据id拿到预处理结果和状态
     *
     * @param billId 单据id
     */
    public static Map<String, Object> getPreProcessResult(Long billId) {
        // Checks run in order, and the first match returns: no record gives NO_PRE_PROCESS_RESULT,
        // DOING gives a retry hint, no entries gives NO_ATTACHMENT. Any other state returns
        // success true with one map per entry.
        Map<String, Object> resultMap = new HashMap<>(4);
        QFilter billIdFilter = new QFilter("billid", "=", billId);
        //根据单据id获取预处理结果
        DynamicObject modalPreResult = BusinessDataServiceHelper.loadSingle("fgptas_modal_pre_new", new QFilter[]{
                billIdFilter
        });
        // Every failure map has success, errorMsg, errorCode and decisionTips, but no data.
        if (modalPreResult == null) {
            resultMap.put("success", false);
            resultMap.put("errorMsg", PreProcessError.NO_PRE_PROCESS_RESULT.getErrMsg());
            resultMap.put("errorCode", PreProcessError.NO_PRE_PROCESS_RESULT.getErrCode());
            resultMap.put("decisionTips", PreProcessError.NO_PRE_PROCESS_RESULT.getErrMsg());
            return resultMap;
        }
        String preProcessStatus = modalPreResult.getString("status");
        // A DOING record is never shown partly done; its entries are not read at all.
        if (ModalPreStatus.DOING.getStatus().equals(preProcessStatus)) {
            resultMap.put("success", false);
            resultMap.put("errorCode", PreProcessError.PRE_PROCESS_DOING_PLEASE_RETRY.getErrCode());
            resultMap.put("errorMsg", PreProcessError.PRE_PROCESS_DOING_PLEASE_RETRY.getErrMsg());
            resultMap.put("decisionTips", ResManager.loadKDString("附件要素AI解析中，请稍后刷新重试。", "BillAttachPreProcessHelper_1", "fi-fgptas-business"));
            return resultMap;
        }
        DynamicObjectCollection entryEntity = modalPreResult.getDynamicObjectCollection("entryentity");
        // This check comes before the stream checks below, so allMatch never runs on an empty
        // collection, which would give true.
        if (entryEntity == null || entryEntity.isEmpty()) {
            resultMap.put("success", false);
            resultMap.put("errorMsg", PreProcessError.NO_ATTACHMENT.getErrMsg());
            resultMap.put("errorCode", PreProcessError.NO_ATTACHMENT.getErrCode());
            resultMap.put("decisionTips", ResManager.loadKDString("没有上传附件，不支持AI附件检查。", "BillAttachPreProcessHelper_0", "fi-fgptas-business"));
            return resultMap;
        }
        //是否异常
        boolean hasError = preProcessStatus.equals(ModalPreStatus.FAILED.getStatus());
        //主表处理状态
        if (preProcessStatus.equals(ModalPreStatus.SUCCESS.getStatus())) {
            //分录附件内容状态
            hasError = modalPreResult.getDynamicObjectCollection("entryentity").stream().anyMatch(
                    entry1 -> !AuditElementStatus.SUCCESS.getStatus().equals(entry1.getString("auditelementstatus"))
            );
        }
        //是否需要继续执行判定
        boolean anySuccess = modalPreResult.getDynamicObjectCollection("entryentity").stream().anyMatch(
                entry1 -> AuditElementStatus.SUCCESS.getStatus().equals(entry1.getString("auditelementstatus"))
        );

        //对于全部不匹配模板的，给后续执行决策按钮开放
        boolean allNotMatchTemplate = modalPreResult.getDynamicObjectCollection("entryentity").stream().allMatch(
                entry1 -> AuditElementStatus.NOT_MATCH_TEMPLATE.getStatus().equals(entry1.getString("auditelementstatus"))
        );

        // hasError is true for a FAILED header, or for a SUCCESS header with any entry not
        // SUCCESS; other header statuses give false. needExecuteDecision is true when any entry
        // succeeded or every entry failed to match a template. Example: [NOT_MATCH, NOT_MATCH]
        // gives needExecuteDecision true with an empty tip. [FAILED, NOT_MATCH] gives false with
        // the PRE_PROCESS_FAILED tip.
        List<Map<String, Object>> resultList = new ArrayList<>();
        for (DynamicObject entry : entryEntity) {
            Map<String, Object> attach = new HashMap<>();
            attach.put("attachType", entry.getString("attachtype"));
            attach.put("source", entry.getString("source"));
            String previewUrl = entry.getString("previewurl");
            if (StringUtils.isNotEmpty(previewUrl)) {
                // The session's CSRF token is appended as kd_cs_ticket, using "&" when a query
                // already exists. Example: "/p?id=5" becomes "/p?id=5&kd_cs_ticket=T", and "/p"
                // becomes "/p?kd_cs_ticket=T". An empty URL is left as it is.
                String kdCsTicket = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
                if (previewUrl.contains("?")) {
                    previewUrl = previewUrl + "&kd_cs_ticket=" + kdCsTicket;
                } else {
                    previewUrl = previewUrl + "?kd_cs_ticket=" + kdCsTicket;
                }
            }
            attach.put("previewUrl", previewUrl);
            attach.put("uniqueId", entry.getString("uniqueid"));
            attach.put("attachName", entry.getString("attachname"));
            attach.put("ocrResult", entry.getString("ocrresult_tag"));
            attach.put("ocrStatus", entry.getString("ocrstatus"));
            DynamicObject attachTemplate = entry.getDynamicObject("attachtemplate");
            // An entry without a template reports id 0 and isExtract false.
            attach.put("attachTemplate", attachTemplate == null ? 0L : attachTemplate.getLong("id"));
            attach.put("auditElementResult", entry.getString("auditelementresult_tag"));
            attach.put("auditElementStatus", entry.getString("auditelementstatus"));
            attach.put("llmParticipateStatus", entry.getString("llmparticipatestatus"));
            attach.put("isExtract", attachTemplate != null && attachTemplate.getBoolean("isextract"));
            resultList.add(attach);
        }
        resultMap.put("success", true);
        resultMap.put("errorMsg", hasError ? PreProcessError.AI_PARSER_EXCEPTION.getErrMsg() : "");
        resultMap.put("errorCode", hasError ? PreProcessError.AI_PARSER_EXCEPTION.getErrCode() : "");
        resultMap.put("data", resultList);
        resultMap.put("hasError", hasError);
        resultMap.put("needExecuteDecision", anySuccess || allNotMatchTemplate);
        resultMap.put("decisionTips", (!anySuccess && !allNotMatchTemplate) ? PreProcessError.PRE_PROCESS_FAILED.getErrMsg() : "");
        return resultMap;
    }

    //解析出的审核要素，根据字段类型格式化其值
    public void formatAuditElement() {
        // A missing record leaves nothing to format.
        if (modalPreResult == null) {
            return;
        }
        log.info("提取要素结束，开始按字段类型格式化");
        DynamicObjectCollection entryCollection = modalPreResult.getDynamicObjectCollection("entryentity");
        // Only entries with a template and an element status of SUCCESS are reformatted. If one
        // entry's formatting throws, it is logged and that entry keeps its raw result, so the
        // other entries still get formatted.
        for (DynamicObject entry : entryCollection) {
            DynamicObject attachTemplate = entry.getDynamicObject("attachtemplate");
            if (attachTemplate == null) {
                continue;
            }
            Long attachTemplateId = attachTemplate.getLong("id");
            String fileName = entry.getString("attachname");
            String auditElementResult = entry.getString("auditelementresult_tag");
            String status = entry.getString("auditelementstatus");
            //审核要素提取比对成功了才会格式化
            if (AuditElementStatus.SUCCESS.getStatus().equals(status)) {
                try {
                    // Each entry looks up its template configuration separately through the static
                    // overload.
                    String formatResult = formatAuditElement(auditElementResult, attachTemplateId);
                    entry.set("auditelementresult_tag", formatResult);
                } catch (Exception e) {
                    log.error(fileName + "的审核要素格式化异常：" + e.getMessage(), e);
                }
            }

        }
        //保存
        modalPreResult = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{modalPreResult})[0];

    }

    /**
     * 格式化单据的审核要素
     *
     * @param auditElementResult 审核要素结果
     * @param attachTemplateId 附件模板id
     * @return 格式化后的审核要素结果
     */
    public static String formatAuditElement(String auditElementResult, Long attachTemplateId) {
        //取单据模板的审核要素配置
        Map<Long, Map<String, Object>> attachTemplateAuditElementInfo = AttachTemplateHelper.getAttachTemplateAuditElementInfo(Collections.singletonList(attachTemplateId));
        // The input string is returned unchanged when there is no configuration, no entry for this
        // template, or an empty or null parsed JSON.
        if (attachTemplateAuditElementInfo == null || attachTemplateAuditElementInfo.isEmpty()) {
            return auditElementResult;
        }
        Map<String, Object> auditElementMap = attachTemplateAuditElementInfo.get(attachTemplateId);
        if (auditElementMap == null) {
            return auditElementResult;
        }
        //审核要素结果
        JSONObject auditElement = JSONObject.parseObject(auditElementResult);
        if (auditElement == null || auditElement.isEmpty()) {
            return auditElementResult;
        }
        // Each group is either an entry group, stored as an array of rows under groupNo, or a
        // header group, whose elements sit at the top level under elementNo.
        List<Map<String, Object>> details = (List<Map<String, Object>>) auditElementMap.get("details");
        for (Map<String, Object> groupInfo : details) {
            boolean isEntry = (boolean) groupInfo.get("isEntry");
            List<Map<String, Object>> auditElementList = (List<Map<String, Object>>) groupInfo.get("auditElementList");
            // Entry rows are rebuilt with only the configured element keys, so any other keys in a
            // row are dropped. A missing or empty array is replaced by an empty array, which adds
            // the groupNo key if it was absent.
            if (isEntry) {
                //审核要素的键
                String groupNo = (String) groupInfo.get("groupNo");
                //审核要素结果的值
                JSONArray entryElement = auditElement.getJSONArray(groupNo);
                JSONArray formatArray = new JSONArray();
                if (entryElement == null || entryElement.isEmpty()) {
                    //为空就不格式化了
                } else {
                    for (int i = 0; i < entryElement.size(); i++) {
                        JSONObject elementResult = entryElement.getJSONObject(i);
                        JSONObject formatResult = new JSONObject();
                        for (Map<String, Object> element : auditElementList) {
                            String elementNo = (String) element.get("elementNo");
                            String elementName = (String) element.get("elementName");
                            String fieldType = (String) element.get("fieldType");
                            // A row without the element gives null, which formatField turns into
                            // "".
                            String llmValue = elementResult.getString(elementNo);
                            Object formatValue = formatField(elementName, llmValue, fieldType);
                            formatResult.put(elementNo, formatValue);
                        }
                        formatArray.add(formatResult);
                    }
                }
                auditElement.put(groupNo, formatArray);
            } else {
                // Header elements are overwritten in place. Top-level keys not in the
                // configuration survive unchanged, and a configured element missing from the JSON
                // is written as "".
                for (Map<String, Object> element : auditElementList) {
                    String elementNo = (String) element.get("elementNo");
                    String elementName = (String) element.get("elementName");
                    String fieldType = (String) element.get("fieldType");
                    String actualValue = auditElement.getString(elementNo);
                    Object formatValue = formatField(elementName, actualValue, fieldType);
                    auditElement.put(elementNo, formatValue);
                }
            }
        }

        // Serialized again; the result is written back to auditelementresult_tag.
        return auditElement.toJSONString();
    }


    /**
     * Returns "" when the value is null or only repeats the element's name. Otherwise it
     * normalizes the value by type, and any parse failure in the amount, time and number branches
     * also gives "".
     */
    private static Object formatField(String fieldName, String fieldValue, String fieldType) {
        log.info(String.format("字段%s的字段值%s，字段类型%s", fieldName, fieldValue, fieldType));
        if (fieldName.equals(fieldValue) || fieldValue == null) {
            return "";
        }
        if (fieldType.equals(AuditElementFieldType.AMOUNT.getValue())) {
            try {
                // Strips runs of two or more ASCII letters, then every character except digits,
                // ".", "K", "M" and "-". Example: "USD 1,234.50" becomes "1234.50". A lone
                // lowercase letter goes too, so "5k" becomes "5" with no scaling.
                String formattedAmount = fieldValue.replaceAll("[A-Za-z]{2,}|[^\\d.KM-]", "").replace(",", "");
                // K is checked before M: "12.5K" becomes 12.5 times 1000, giving "12500.0".
                // "1.5KM" becomes "1.5M", which fails to parse and yields "".
                if (formattedAmount.contains("K")) {
                    formattedAmount = formattedAmount.replace("K", "");
                    formattedAmount = Double.parseDouble(formattedAmount) * 1000 + "";
                } else if (formattedAmount.contains("M")) {
                    formattedAmount = formattedAmount.replace("M", "");
                    formattedAmount = Double.parseDouble(formattedAmount) * 1000000 + "";
                }
                // Reached for input such as "N/A", which strips to nothing.
                if (StringUtils.isEmpty(formattedAmount)) {
                    return "";
                }
                // toPlainString undoes the exponent form of large doubles. Example: "50M" gives
                // "5.0E7", which is returned as "50000000".
                return new BigDecimal(formattedAmount).toPlainString();
            } catch (Exception e) {
                log.error("金额字段格式化异常：" + e.getMessage(), e);
                return "";
            }
        } else if (fieldType.equals(AuditElementFieldType.LONG_DATE.getValue())) {
            // The field type is passed on to DateParser, so the long and short date branches make
            // the same call.
            return new DateParser().parser(fieldValue, fieldType);
        } else if (fieldType.equals(AuditElementFieldType.SHORT_DATE.getValue())) {
            return new DateParser().parser(fieldValue, fieldType);
        } else {
            // Time values are converted through TimeParser, and any exception gives "".
            if (fieldType.equals(AuditElementFieldType.TIME.getValue())) {
                try {
                    fieldValue = TimeParser.convertToHHmmss(fieldValue);
                } catch (Exception e) {
                    return "";
                }
            } else if (fieldType.equals(AuditElementFieldType.NUM.getValue())) {
                try {
                    // Keeps only digits, "." and "-". The parse only checks that the result is a
                    // number; the stripped text, not the double, is returned. Example: "1,200 pcs"
                    // gives "1200".
                    fieldValue = fieldValue.replaceAll("[^\\d.-]", "");
                    double num = Double.parseDouble(fieldValue);
                } catch (Exception e) {
                    return "";
                }
            }
            // Any other field type returns the value unchanged.
            return fieldValue;
        }
    }


}
