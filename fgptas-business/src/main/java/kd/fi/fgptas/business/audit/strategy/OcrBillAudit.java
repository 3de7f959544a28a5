/*
 * Keeps a bill's pre-processing record in step with its image-system files and ordinary
 * attachments, runs OCR on each, then matches a template and extracts audit elements, and finally
 * asks a large language model for key information. Entries of `entryentity` on `modalPreResult`
 * are the shared state: excludeAttachment drops rows whose file has gone, bindAttachment adds rows
 * for new files, enhance fills OCR and element fields, and gptCall reads the successful rows into
 * `billAudit`. Most steps save the record at once in a separate transaction, so a later failure
 * does not lose earlier results. Only rows whose `attachtype` equals this strategy's type are
 * touched.
 */
package kd.fi.fgptas.business.audit.strategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fgptas.business.audit.AuditElementStatus;
import kd.fi.fgptas.business.audit.BillAuditResult;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.OcrStatus;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.PreProcessRetryScope;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;
import kd.fi.fgptas.business.audit.idi.util.ParameterConfig;
import kd.fi.fgptas.business.audit.strategy.impl.PictureAnalysis;
import kd.fi.fgptas.business.audit.strategy.impl.PicturePreprocess;
import kd.fi.fgptas.common.image.ImageDetail;
import kd.sdk.fi.fgptas.extpoint.attachment.AttachmentSource;
import kd.sdk.fi.fgptas.extpoint.attachment.AuditElementParseResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.IAttachPicturePreProcess;
import kd.sdk.fi.fgptas.extpoint.attachment.IOcr4Picture;
import kd.sdk.fi.fgptas.extpoint.attachment.IPictureAnalysis;
import kd.sdk.fi.fgptas.extpoint.attachment.LLMParticipateStatus;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrResult;
import kd.sdk.fi.fgptas.extpoint.attachment.PictureAnalysisResult;
import kd.sdk.fi.fgptas.extpoint.attachment.PictureAnalysisStatus;
import kd.sdk.fi.fgptas.extpoint.attachment.PreProcessResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * ocr审核模块
 *
 */
public class OcrBillAudit extends AbsBillAudit {

    private static final Log log = LogFactory.getLog(OcrBillAudit.class);

    /**
     * Picture-analysis extension point; its default PictureAnalysis implementation supplies the
     * prompt text in gptCallOne. When it has registered plugins, enhance hands all OCR work to
     * them instead of the general OCR system.
     */
    private final PluginProxy<IPictureAnalysis> pluginProxy;

    /**
     * Extension point for template matching and audit-element extraction, called once per OCR
     * result row in pictureProcess, with PicturePreprocess as the default implementation.
     */
    private final PluginProxy<IAttachPicturePreProcess> picturePreProcessPluginProxy;

    /**
     * Fixes this strategy's attachment type as IMAGE, which every method compares against
     * `attachtype`, and wraps each default implementation in a plugin proxy.
     */
    public OcrBillAudit() {
        type = BillAuditFactory.IMAGE;
        pluginProxy = PluginProxy.create(new PictureAnalysis(), IPictureAnalysis.class, "kd.sdk.fi.fgptas.extpoint.attachment.IPictureAnalysis");
        picturePreProcessPluginProxy = PluginProxy.create(new PicturePreprocess(), IAttachPicturePreProcess.class, "kd.sdk.fi.fgptas.extpoint.attachment.IAttachPicturePreProcess");
    }

    /**
     * Removes pre-processing rows whose file is no longer in the bill, then saves. A null or empty
     * list turns into an empty one, so every IMAGE row with a known source is removed.
     */
    @Override
    protected void excludeAttachment(List<Map<String, Object>> attachInfos) {
        if (attachInfos == null || attachInfos.isEmpty()) {
            log.error("no image attachment");
            attachInfos = new ArrayList<>(0);
        }
        //现有附件标识
        Set<String> imageFileIdSet = attachInfos.stream().filter(
                attachInfo -> attachInfo.get("isBillImage") != null && (Boolean) attachInfo.get("isBillImage"))
                .map(attachInfo -> ((ImageDetail) attachInfo.get("imageInfo")).getFileId())
                .collect(Collectors.toSet());
        // Rows with no `isBillImage` key count as ordinary attachments, keyed by `attPkId`. A map
        // whose flag is present but false lands in neither set.
        Set<String> attachPkIdSet = attachInfos.stream().filter(
                attachInfo -> attachInfo.get("isBillImage") == null).map(
                attachInfo -> attachInfo.get("attPkId") + "").collect(Collectors.toSet());
        DynamicObjectCollection entry = modalPreResult.getDynamicObjectCollection("entryentity");
        Iterator<DynamicObject> iterator = entry.iterator();
        while (iterator.hasNext()) {
            DynamicObject attach = iterator.next();
            String attachType = attach.getString("attachtype");
            // Rows of other attachment types belong to other strategies and are kept as they are.
            if (!attachType.equals(this.type)) {
                continue;
            }

            String source = attach.getString("source");
            String uniqueId = attach.getString("uniqueid");
            // Matching is by source: attachment rows are checked against attachment ids, image
            // rows against image file ids. A row with any other source is kept.
            if (source.equals(AttachmentSource.ATTACHMENT.getSource())) {
                if (!attachPkIdSet.contains(uniqueId)) {
                    log.info(String.format("附件%s已经不存在，从预处理分录中移除", uniqueId));
                    iterator.remove();
                }
            } else if (source.equals(AttachmentSource.IMAGE_SYSTEM.getSource())) {
                if (!imageFileIdSet.contains(uniqueId)) {
                    log.info(String.format("影像%s已经不存在，从预处理分录中移除", uniqueId));
                    iterator.remove();
                }
            }
        }
        //保存
        this.modalPreResult = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{this.modalPreResult})[0];
    }

    /**
     * Adds a NEW-status row for each file that has no row yet for its source, then saves. Files
     * that already have rows are left untouched, so OCR results survive across runs.
     */
    @Override
    protected void bindAttachment(List<Map<String, Object>> attachInfos) {
        if (attachInfos.isEmpty()) {
            log.info("the image attachments are ready.");
            return;
        }
        DynamicObjectCollection entry = modalPreResult.getDynamicObjectCollection("entryentity");

        //预处理结果
        Map<String, Set<String>> preResultMap = entry.stream().collect(Collectors.groupingBy(
                e -> e.getString("source"),
                Collectors.mapping(e -> e.getString("uniqueid"), Collectors.toSet())));
        //绑定新的附件，找到新的附件，同步到模态框中
        for (Map<String, Object> attachInfo : attachInfos) {
            // Same test as in doOcr and buildOcrDataByEntry: only an explicit true flag means an
            // image-system file. Anything else, including false, takes the attachment branch.
            boolean isImage = attachInfo.get("isBillImage") != null && (Boolean) attachInfo.get("isBillImage");
            if (isImage) {
                ImageDetail imageDetail = (ImageDetail) attachInfo.get("imageInfo");
                String fileId = imageDetail.getFileId();
                // The lookup map is built once before the loop from existing rows. A missing
                // source key yields an empty set, so every file of that source is treated as new.
                Set<String> imageFileIdSet = preResultMap.getOrDefault(AttachmentSource.IMAGE_SYSTEM.getSource(),
                        new HashSet<>());
                if (!imageFileIdSet.contains(fileId)) {
                    DynamicObject ocr = entry.addNew();
                    ocr.set("uniqueid", fileId);
                    ocr.set("attachname", imageDetail.getFileName());
                    ocr.set("source", AttachmentSource.IMAGE_SYSTEM.getSource());
                    ocr.set("attachtype", this.type);
                    ocr.set("ocrstatus", PictureAnalysisStatus.NEW.getValue());
                    log.info(String.format("绑定影像fileId = %s, fileName = %s", fileId, imageDetail.getFileName()));
                }
            } else {
                // The primary key is turned into a string with `+ ""`, so it matches the
                // `uniqueid` strings stored in rows.
                String attachPkId = attachInfo.get("attPkId") + "";
                Set<String> attachPkIdSet = preResultMap.getOrDefault(AttachmentSource.ATTACHMENT.getSource(),
                        new HashSet<>());
                if (!attachPkIdSet.contains(attachPkId)) {
                    DynamicObject ocr = entry.addNew();
                    ocr.set("uniqueid", attachPkId);
                    ocr.set("attachname", attachInfo.get("name"));
                    ocr.set("relativepath", attachInfo.get("relativeUrl"));
                    ocr.set("attachurl", attachInfo.get("url"));
                    ocr.set("ocrstatus", PictureAnalysisStatus.NEW.getValue());
                    ocr.set("source", AttachmentSource.ATTACHMENT.getSource());
                    ocr.set("attachtype", this.type);
                    String previewUrl = (String) attachInfo.get("previewurl");
                    ocr.set("previewurl", previewUrl);
                    log.info(String.format("绑定附件 fileId = %s, fileName = %s", attachPkId, attachInfo.get("name")));
                }
            }
        }
        // The saved copy replaces `modalPreResult`, so rows added here carry their stored state
        // into enhance.
        this.modalPreResult = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{this.modalPreResult})[0];
    }

    /**
     * 对附件进行OCR识别及审核要素预处理
     *
     * @param attachInfos 附件信息
     */
    @Override
    public void enhance(List<Map<String, Object>> attachInfos) {

        // With no plugin registered, the general OCR system named by the `ocr_system` parameter
        // runs per file, results are reloaded, and template matching runs per row. With plugins,
        // their toText results are written straight to the rows. Either way sealOcr runs at the
        // end, except on the two early returns, which mark the rows failed.
        List<IPictureAnalysis> plugins = pluginProxy.getPlugins();

        // An empty plugin list selects the built-in path. A missing OCR system config or a plugin
        // class that cannot be built marks every unfinished IMAGE row as failed.
        if (plugins.isEmpty()) {
            //默认使用通用OCR系统调用
            DynamicObject ocrSysInfo = getGeneralOcrInfo();
            if (ocrSysInfo == null) {
                this.batchSetOcrFailed(PreProcessError.NO_GENERAL_OCR);
                return;
            }
            String plugin = ocrSysInfo.getString("plugin");
            IOcr4Picture ocr4Picture = getOcrInstance(plugin);
            if (ocr4Picture == null) {
                this.batchSetOcrFailed(PreProcessError.OCR_INSTANCE_FAILED);
                return;
            }
            log.info(String.format("获取到通用OCR系统编码%s，处理插件：%s", ocrSysInfo.getString("number"), plugin));
            // 批量执行OCR调用
            for (Map<String, Object> attachInfo : attachInfos) {
                // Files with no matching row, for example rows removed by excludeAttachment, are
                // skipped.
                DynamicObject entry = this.findEntry(attachInfo);
                if (entry == null) {
                    continue;
                }
                String ocrStatus = entry.getString("ocrstatus");
                log.info("ocr状态为：" + ocrStatus);
                // Rows already at SUCCESS are not sent to OCR again, so a rerun only retries NEW
                // and ERROR rows.
                if (!PictureAnalysisStatus.SUCCESS.getValue().equals(ocrStatus)) {
                    OcrResponse ocrResponse = doOcr(ocr4Picture, attachInfo);
                    parseOcrResponse(ocrSysInfo, entry, ocrResponse);
                }
            }
            //重新加载预处理结果
            reloadModalPreResult();

            // The record is reloaded by bill id before this loop, so it sees what parseOcrResponse
            // saved, including extra rows added for mixed pages.
            DynamicObjectCollection entryCollection = modalPreResult.getDynamicObjectCollection("entryentity");
            if (entryCollection != null && !entryCollection.isEmpty()) {
                //字段预处理
                for (DynamicObject picEntry : entryCollection) {
                    String attachType = picEntry.getString("attachtype");
                    String ocrStatus = picEntry.getString("ocrstatus");
                    String auditElementStatus = picEntry.getString("auditelementstatus");
                    String fileName = picEntry.getString("attachname");
                    // 只处理ocr附件
                    if (!attachType.equals(this.type)) {
                        continue;
                    }
                    log.info(fileName + String.format("ocr状态：%s, 审核要素状态：%s", ocrStatus, auditElementStatus));
                    // Template matching needs OCR text, so rows whose OCR did not succeed are
                    // skipped.
                    if (!ocrStatus.equals(PictureAnalysisStatus.SUCCESS.getValue())) {
                        continue;
                    }
                    //判断OCR数据是否参与 【匹配模板与要素提取】环节
                    DynamicObject attachTemplate = picEntry.getDynamicObject("attachtemplate");
                    // The retry scope decides whether a row that already went through element
                    // extraction runs again. PARTIAL skips rows at SUCCESS or NO_STRUCTURED. NONE
                    // skips rows with any element status at all. In both, a matched template with
                    // `isextract` off is also skipped. Any other scope reruns every row.
                    String retryScope = this.billAttachPreProcessHelper.getParameter().getRetryScope();
                    boolean needContinue = true;
                    if (PreProcessRetryScope.PARTIAL.getScope().equals(retryScope)) {
                        // 部分刷新
                        if (AuditElementStatus.SUCCESS.getStatus().equals(auditElementStatus)
                                || AuditElementStatus.NO_STRUCTURED.getStatus().equals(auditElementStatus)) {
                            // 要素提取流程执行成功 或 无结构化数据，则不需要再执行预处理流程
                            needContinue = false;
                        }
                        if (attachTemplate != null && !attachTemplate.getBoolean("isextract")) {
                            needContinue = false;
                        }
                    } else if (PreProcessRetryScope.NONE.getScope().equals(retryScope)) {
                        // 插件不在重复调用
                        if (StringUtils.isNotEmpty(auditElementStatus)
                                || (attachTemplate != null && !attachTemplate.getBoolean("isextract"))) {
                            needContinue = false;
                        }
                    } // 全部刷新，默认needContinue会为true

                    log.info(fileName + "是否需要继续：" + needContinue);
                    // The source file must still be found among the current attachInfos, because
                    // buildOcrDataByEntry takes the file path and type from it.
                    if (needContinue) {
                        Map<String, Object> attach = this.findAttach(picEntry, attachInfos);
                        if (attach == null) {
                            continue;
                        }
                        OcrData ocrData = buildOcrDataByEntry(picEntry, attach);
                        pictureProcess(picEntry, ocrData);
                    }
                }
            }
        } else {
            // Each proxied implementation returns a list of results. The lists are flattened, and
            // each result carries back the attachment map it belongs to.
            List<List<PictureAnalysisResult>> resultsList = pluginProxy.callReplaceIfPresent(plugin ->
                    plugin.toText(attachInfos));
            List<PictureAnalysisResult> results = resultsList.stream().flatMap(Collection::stream).collect(
                    Collectors.toList());
            for (PictureAnalysisResult pictureAnalysisResult : results) {
                Map<String, Object> attachInfo = pictureAnalysisResult.getAttachInfo();
                if (attachInfo != null) {
                    DynamicObject entry = this.findEntry(attachInfo);
                    if (entry == null) {
                        continue;
                    }

                    // 附件ocr状态
                    boolean ocrFailed = pictureAnalysisResult.getStatus() == PictureAnalysisStatus.ERROR;

                    // Status, result text and unknown count come straight from the plugin result.
                    // Unlike the built-in path, no OCR system id is set, so buildOcrDataByEntry
                    // treats such a row as old data when `ocrsys` is still empty.
                    entry.set("ocrresult_tag", pictureAnalysisResult.getResult());
                    entry.set("ocrstatus", pictureAnalysisResult.getStatus().getValue());
                    entry.set("unknowncount", pictureAnalysisResult.getUnknownCount());

                    // The row is saved before pictureProcess so its OCR result is kept even if
                    // element extraction fails.
                    FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{this.modalPreResult});

                    // Results in any status other than ERROR go on to template matching. Retry
                    // scope is not consulted on this path.
                    if (!ocrFailed) {
                        OcrData ocrData = buildOcrDataByEntry(entry, attachInfo);
                        this.pictureProcess(entry, ocrData);
                    }
                }
            }
        }
        this.sealOcr(attachInfos);
    }

    /****
     *
     * 对OCR响应进行解析
     *
     * @param ocrSys         OCR系统信息
     * @param entry          OCR附件信息
     * @param ocrResponse    返回结果
     */
    private void parseOcrResponse(DynamicObject ocrSys, DynamicObject entry, OcrResponse ocrResponse) {
        // The OCR system id is stored on the row whether or not the call succeeded. A call-level
        // failure sets ERROR, records code and message as text, clears the element status and
        // marks no LLM part.
        entry.set("ocrsys", ocrSys.getLong("id"));
        boolean ocrSuccess = ocrResponse.isSuccess();
        if (!ocrSuccess) {
            entry.set("ocrstatus", PictureAnalysisStatus.ERROR.getValue());
            entry.set("ocrresult_tag", "{errCode : " + ocrResponse.getErrCode() + ", errMsg :" + ocrResponse
                    .getErrMsg() + "}");
            entry.set("auditelementstatus", AuditElementStatus.NULL.getStatus());
            entry.set("llmparticipatestatus", LLMParticipateStatus.NONE.getStatus());
            FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{this.modalPreResult});
            return;
        }
        OcrData ocrData = ocrResponse.getData();
        List<OcrResult> ocrResultList = ocrData.getOcrResultList();

        // A successful response with a null or empty result list leaves the row's status as it
        // was. Only the OCR system id changes.
        if (ocrResultList != null && !ocrResultList.isEmpty()) {
            List<OcrResult> successOcrResult = ocrResultList.stream().filter(OcrResult::isSuccess).collect(
                    Collectors.toList());
            int successCount = successOcrResult.size();
            // When no page succeeded, the row is marked failed. The loop below then runs zero
            // times, so that status stands.
            if (successCount == 0) {
                entry.set("ocrstatus", PictureAnalysisStatus.ERROR.getValue());
                entry.set("ocrresult_tag",
                        "{errCode : " + ocrResponse.getErrCode() + ", errMsg :" + ocrResponse.getErrMsg() + "}");
                entry.set("auditelementstatus", AuditElementStatus.NULL.getStatus());
                entry.set("llmparticipatestatus", LLMParticipateStatus.NONE.getStatus());

                FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{this.modalPreResult});
            }

            // 未识别成功的个数
            int failedCount = ocrResultList.size() - successCount;

            // Each successful result becomes its own row, which handles several documents pasted
            // into one file. Example: 3 results with 2 successes give failedCount 1. The first
            // success fills the original row with mixseq 1, the second fills a new row with mixseq
            // 2, and both get unknowncount 1.
            for (int i = 0; i < successOcrResult.size(); i++) {
                ocrData.setOcrResultList(successOcrResult.subList(i, i + 1));
                if (i == 0) {
                    entry.set("ocrstatus", PictureAnalysisStatus.SUCCESS.getValue());
                    entry.set("ocrresult_tag", successOcrResult.get(0).getResult().toJSONString());
                    entry.set("unknowncount", failedCount);
                    // mixseq is set only when more than one result succeeded, so a single-document
                    // file keeps it unset.
                    if (successCount > 1) {
                        entry.set("mixseq", 1);
                    }
                } else {
                    log.info("识别到混贴，自动追加分录，mixSeq = " + (i + 1));
                    // A copied row keeps the same uniqueid and source as the original. Only mixseq
                    // and the OCR result tell the pieces of one file apart.
                    DynamicObject newEntry = this.modalPreResult.getDynamicObjectCollection("entryentity").addNew();
                    newEntry.set("attachtype", this.type);
                    newEntry.set("uniqueid", entry.getString("uniqueid"));
                    newEntry.set("source", entry.getString("source"));
                    newEntry.set("attachname", entry.getString("attachname"));
                    newEntry.set("relativepath", entry.getString("relativepath"));
                    newEntry.set("attachurl", entry.getString("attachurl"));
                    newEntry.set("previewurl", entry.getString("previewurl"));
                    newEntry.set("ocrsys", entry.getLong("ocrsys"));
                    newEntry.set("ocrstatus", PictureAnalysisStatus.SUCCESS.getValue());
                    newEntry.set("ocrresult_tag", successOcrResult.get(i).getResult().toJSONString());
                    newEntry.set("unknowncount", failedCount);
                    newEntry.set("mixseq", i + 1);
                    // `entry` moves to the new row, so later iterations copy their fields from the
                    // most recently added row. These fields are the same on every piece.
                    entry = newEntry;
                }
                FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{this.modalPreResult});
            }
        }
    }

    /**
     * 字段要素匹配与提取流程
     *
     * @param entry  分录
     * @param ocrData OCR结果
     */
    private void pictureProcess(DynamicObject entry, OcrData ocrData) {
        // The OCR system number is read before the preprocessing call, so a change made to
        // `ocrData` during that call can be detected below.
        String ocrSysNo = ocrData.getOcrSysNo();
        String entityName = modalPreResult.getString("entityobject_id");
        List<PreProcessResult> preProcessResults = this.picturePreProcessPluginProxy.callReplaceIfPresent(
                (preProcessor) -> preProcessor.processPicture(ocrData, entityName));
        // Only the first result of the proxied call is used.
        PreProcessResult prePrecessResult = preProcessResults.get(0);
        // The request ids are recorded on the row before anything else is checked, so they are
        // kept even when extraction failed.
        Long attachTemplateId = prePrecessResult.getAttachTemplateId();
        //记录本次调用相关id
        entry.set("templaterequestid", prePrecessResult.getTemplateRequestId());
        entry.set("extractrequestid", prePrecessResult.getExtractRequestId());
        DynamicObject attachTemplate = null;
        if (attachTemplateId != null) {
            attachTemplate = BusinessDataServiceHelper.loadSingle(attachTemplateId, "fgptas_attachtemplate");
            if (attachTemplate != null) {
                entry.set("attachtemplate", attachTemplate);
            }
        }
        String nowOcrSysNo = ocrData.getOcrSysNo();
        // If preprocessing left a different OCR system number on `ocrData`, the row's `ocrsys` is
        // repointed to that system. Its first OCR result replaces the stored text. A number with
        // no config row keeps the old `ocrsys`.
        if (!nowOcrSysNo.equals(ocrSysNo)) {
            DynamicObject ocrSys = QueryServiceHelper.queryOne("fgptas_ocrsys_config", "id",
                    new QFilter[]{new QFilter("number", "=", nowOcrSysNo)});
            if (ocrSys != null) {
                entry.set("ocrsys", ocrSys.getLong("id"));
            }
            List<OcrResult> ocrResultList = ocrData.getOcrResultList();
            if (ocrResultList != null && !ocrResultList.isEmpty()) {
                entry.set("ocrresult_tag", ocrResultList.get(0).getResult().toJSONString());
            }
        }

        AuditElementParseResponse parseResponse = prePrecessResult.getAuditElementParseResponse();
        boolean success = parseResponse.isSuccess();
        if (!success) {
            String errCode = parseResponse.getErrCode();
            entry.set("auditelementresult_tag",
                    "{errCode : " + parseResponse.getErrCode() + ", errMsg : " + parseResponse.getErrMsg() + "}");
            // A missing template is stored as NOT_MATCH_TEMPLATE with the template cleared, not as
            // FAILED. Every other error code becomes FAILED. The error text is stored in both
            // cases.
            if (errCode.equals(PreProcessError.ATTACH_TEMPLATE_NOT_FOUND.getErrCode())) {
                // 未匹配到模板，不算失败，清空模板数据
                entry.set("auditelementstatus", AuditElementStatus.NOT_MATCH_TEMPLATE.getStatus());
                entry.set("attachtemplate", null);
            } else {
                entry.set("auditelementstatus", AuditElementStatus.FAILED.getStatus());
            }
        } else {
            entry.set("llmparticipatestatus", prePrecessResult.getLlmParticipateStatus().getStatus());
            entry.set("matchtemplatecost", prePrecessResult.getMatchTemplateCost());
            entry.set("extractelementcost", prePrecessResult.getExtractAuditElementCost());

            // On success the element status is set only when a template was loaded. With no
            // template id, or one that could not be loaded, the status keeps its previous value.
            if (attachTemplate != null) {
              boolean isExtract =  attachTemplate.getBoolean("isextract");
              if(!isExtract){
                  //匹配到的附件模板不需要抽取,标记流程正常状态
                  entry.set("auditelementstatus", AuditElementStatus.SUCCESS.getStatus());
              }else {
                       String errCode = parseResponse.getErrCode();
                       // An EMPTY_TEMPLATE code on a successful response still counts as SUCCESS.
                       // In this case the extraction text is not stored.
                       if(PreProcessError.EMPTY_TEMPLATE.getErrCode().equals(errCode)){
                           //空模板视为成功
                           entry.set("auditelementstatus", AuditElementStatus.SUCCESS.getStatus());
                       }else {
                           String result = parseResponse.getData();
                           entry.set("auditelementresult_tag", result);
                           // Extraction output that is not valid JSON is kept as text but marked
                           // NO_STRUCTURED. PARTIAL retry skips that status, so the row is not
                           // extracted again.
                           boolean isStructured = this.isValidJSON(result);
                           entry.set("auditelementstatus", isStructured ? AuditElementStatus.SUCCESS.getStatus() : AuditElementStatus.NO_STRUCTURED.getStatus());
                       }
              }
            }
        }
        FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{this.modalPreResult});
    }

    /**
     * 根据获取OCR插件类名创建OCR实例
     *
     * @param plugin OCR插件类名
     * @return OCR对象实例
     */
    private IOcr4Picture getOcrInstance(String plugin) {
        // Builds the OCR client by reflection from the configured class name through its
        // no-argument constructor. Class-loading and instantiation errors are logged and give
        // null, which enhance reports as OCR_INSTANCE_FAILED.
        IOcr4Picture ocr4Picture = null;
        try {
            Class<IOcr4Picture> clazz = (Class<IOcr4Picture>) Class.forName(plugin);
            ocr4Picture = clazz.newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
            log.error("实例化IOcr4Picture异常：" + e.getMessage());
        }
        return ocr4Picture;
    }

    /**
     * Ordinary attachments use their relative URL and stored type. Image-system files use their
     * download URL, the extension of the file name and the source image system.
     */
    private OcrResponse doOcr(IOcr4Picture instance, Map<String, Object> attach) {
        boolean isImage = attach.get("isBillImage") != null && (Boolean) attach.get("isBillImage");
        String filePath = "";
        String fileType = "";
        String sourceImageSys = "";
        if (!isImage) {
            filePath = (String) attach.get("relativeUrl");
            fileType = (String) attach.get("type");
        } else {
            ImageDetail imageDetail = ((ImageDetail) attach.get("imageInfo"));
            filePath = imageDetail.getDownloadUrl();
            // The file type is the text after the last dot: a name such as `scan.pdf` gives `pdf`.
            // A name without a dot gives the whole name, since -1 plus 1 is 0.
            fileType = imageDetail.getFileName().substring(imageDetail.getFileName().lastIndexOf(".") + 1);
            sourceImageSys = imageDetail.getSource();
        }

        log.info("开始做ocr, filePath = " + filePath);
        OcrResponse ocrResponse = null;
        // Any exception from the OCR client becomes a failed response carrying the exception
        // message, so parseOcrResponse always gets a response to record.
        try {
            ocrResponse = instance.getOcrResult(filePath, fileType, isImage ? AttachmentSource.IMAGE_SYSTEM : AttachmentSource.ATTACHMENT, sourceImageSys);
        } catch (Exception e) {
            log.error("获取OCR结果异常：" + e.getMessage(), e);
            ocrResponse = new OcrResponse();
            ocrResponse.setSuccess(false);
            ocrResponse.setErrMsg("get ocrResult Exception : " + e.getMessage());
        }
        return ocrResponse;
    }

    /**
     * 批量将附件ocr状态刷为异常
     *
     * @param error 失败原因
     */
    private void batchSetOcrFailed(PreProcessError error) {
        DynamicObjectCollection entryEntity = modalPreResult.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntity) {
            String attachType = entry.getString("attachtype");
            if (!attachType.equals(this.type)) {
                continue;
            }
            String ocrStatus = entry.getString("ocrstatus");
            // Rows already at SUCCESS keep their result. Only other rows get the error, so a
            // configuration problem does not erase earlier OCR output.
            if (ocrStatus.equals(PictureAnalysisStatus.SUCCESS.getValue())) {
                continue;
            }
            entry.set("ocrstatus", PictureAnalysisStatus.ERROR.getValue());
            entry.set("ocrresult_tag", error.toString());
            entry.set("auditelementstatus", AuditElementStatus.NULL.getStatus());
            entry.set("llmparticipatestatus", LLMParticipateStatus.NONE.getStatus());
        }
        FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{this.modalPreResult});
    }


    /**
     * 获取通用ocr系统
     *
     * @return OCR系统信息
     */
    private DynamicObject getGeneralOcrInfo() {
        // With the parameter empty, no query runs and null is returned. Otherwise the config row
        // whose number matches is fetched, with the fields enhance reads: id, plugin and number.
        String ocrSysNo = ParameterConfig.getParameterValue("ocr_system");
        if (StringUtils.isNotEmpty(ocrSysNo)) {
            return QueryServiceHelper.queryOne("fgptas_ocrsys_config", "id,clientid,clientsecret,plugin,number",
                    new QFilter[]{new QFilter("number", "=", ocrSysNo)});
        }
        return null;
    }

    /**
     * 根据attachInfo构建OcrData
     *
     * @param attachInfo 附件信息
     * @return ocr结果
     */
    private OcrData buildOcrDataByEntry(DynamicObject entry, Map<String, Object> attachInfo) {
        // Builds the input for template matching from a row's stored OCR text rather than calling
        // OCR again. File details come from the attachment map, as in doOcr.
        boolean isImage = attachInfo.get("isBillImage") != null && (Boolean) attachInfo.get("isBillImage");
        String filePath = "";
        String fileType = "";
        String sourceImageSys = "";
        if (!isImage) {
            filePath = (String) attachInfo.get("relativeUrl");
            fileType = (String) attachInfo.get("type");
        } else {
            ImageDetail imageDetail = ((ImageDetail) attachInfo.get("imageInfo"));
            filePath = imageDetail.getDownloadUrl();
            // Same extension rule as in doOcr: text after the last dot, or the whole name when
            // there is no dot.
            fileType = imageDetail.getFileName().substring(imageDetail.getFileName().lastIndexOf(".") + 1);
            sourceImageSys = imageDetail.getSource();
        }
        log.info("构建OcrData，准备参与到匹配模板与审核要素提取， filePath = " + filePath);
        OcrData ocrData = new OcrData();
        // A row with no OCR system gets an empty system number, which pictureProcess compares
        // against after preprocessing.
        DynamicObject ocrSys = entry.getDynamicObject("ocrsys");
        String ocrSysNo = ocrSys == null ? "" : ocrSys.getString("number");
        ocrData.setOcrSysNo(ocrSysNo);
        log.info("ocrData所用的ocr系统是：" + ocrSysNo);
        ocrData.setFileType(fileType);
        ocrData.setFileUrl(filePath);
        ocrData.setAttachmentSource(isImage ? AttachmentSource.IMAGE_SYSTEM : AttachmentSource.ATTACHMENT);
        ocrData.setSourceImgSys(sourceImageSys);
        // A row without `ocrsys` is treated as old data. Its raw text is wrapped in a JSON object
        // flagged `oldExtResult`, so the preprocessor can tell it from structured output.
        if (ocrSys == null) {
            //没有ocr系统为老数据
            OcrResult ocrResult = new OcrResult();
            JSONObject ocrInfo = new JSONObject();
            ocrInfo.put("oldExtResult", true);
            ocrInfo.put("ocrInfo", entry.getString("ocrresult_tag"));
            ocrResult.setSuccess(true);
            ocrResult.setResult(ocrInfo);
            ocrData.setOcrResultList(Collections.singletonList(ocrResult));
        } else {
            // The stored text is parsed as a JSON object and wrapped as a single successful
            // result, matching the one-result-per-row layout parseOcrResponse produces.
            String ocrResult = entry.getString("ocrresult_tag");
            log.info("进行匹配模板及要素提取时的ocr信息：" + ocrResult);
            ocrData.setOcrResultList(
                    Collections.singletonList(new OcrResult(true, JSONObject.parseObject(ocrResult))));
        }

        return ocrData;
    }

    /**
     * 重新加载预处理结果
     */
    private void reloadModalPreResult() {
        // Looks the record up again by the current bill id, replacing the in-memory copy with what
        // was last saved.
        QFilter billIdFilter = new QFilter("billid", "=", this.modalPreResult.getLong("billid"));
        this.modalPreResult = BusinessDataServiceHelper.loadSingle("fgptas_modal_pre_new",
                new QFilter[]{billIdFilter});
    }

    /**
     * Sets the OCR output on `billAudit` from successful rows. With no IMAGE rows it records
     * NO_ATTACHMENT and stops. An earlier success is reused unless the context forces a full
     * rerun. A missing image prompt stops with NO_OCR_PROMPT.
     */
    @Override
    public void gptCall() {
        if (modalPreResult.getDynamicObjectCollection("entryentity").stream().noneMatch(e -> type.equals(e.getString("attachtype")))) {
            // 没有图片附件
            this.billAudit.set("ocr_status", OcrStatus.FAIL.getKey());
            this.billAudit.set("ocr_error", JSON.toJSONString(BillAuditResult.toError(AuditErrorCode.NO_ATTACHMENT)));
            return;
        }
        boolean success = OcrStatus.SUCCESS.getKey().equals(this.billAudit.getString("ocr_status"));
        if (!context.getParameter().isForceAll() && success) {
            return;
        }
        DynamicObject configEntity = this.context.getAuditConfig().getConfigDyo();
        DynamicObject promptImgObj = configEntity.getDynamicObject("prompt_img");
        // A missing `prompt_img` reference or a key that does not parse as a number gives 0, which
        // means not configured.
        long promptImg = promptImgObj == null ? 0 : NumberUtils.toLong(promptImgObj.getPkValue() + "", 0);
        if (promptImg == 0) {
            this.result.setError(AuditErrorCode.NO_OCR_PROMPT);
            log.error(configEntity.getString("name") + "[prompt_img] is not configured");
            return;
        }

        this.gptCallOne(modalPreResult.getDynamicObjectCollection("entryentity"));
    }

    /**
     * Builds one model call per successful IMAGE row. Successful replies are joined, each under
     * its attachment id, and problems are joined into one error text. Rows without OCR success add
     * a line to the error text.
     */
    private void gptCallOne(DynamicObjectCollection ocrEntry) {
        StringJoiner gptBackResult = new StringJoiner("\n");
        StringJoiner errorInfo = new StringJoiner("\n");
        // The counter moves forward for every successful row before its prompt is made. Example:
        // three successful rows where the second yields a blank prompt get titles 1 and 3.
        int count = 1;
        for (DynamicObject object : ocrEntry) {
            if (!type.equals(object.getString("attachtype"))) {
                continue;
            }
            String status = object.getString("ocrstatus");
            String curAttachName = object.getString("attachname");
            if (!PictureAnalysisStatus.SUCCESS.getValue().equals(status)) {
                errorInfo.add(curAttachName + " has no ocr result.");
                continue;
            }
            String title = String.format(ResManager.loadKDString("附件%1$s的信息：",
                    "OcrBillAudit_2", "fi-fgptas-business"), count++);
            String promptV1 = null;
            try {
                // Prompt-generation errors are only logged. The blank check below then skips the
                // row without adding it to the error text.
                promptV1 = pluginProxy.callReplaceIfPresent(pictureAnalysis ->
                        pictureAnalysis.toPrompt(object.getString("ocrresult_tag"))).get(0);
            } catch (Exception exception) {
                log.error(curAttachName + " occurs error during generating prompt", exception);
            }
            if (StringUtils.isBlank(promptV1)) {
                continue;
            }
            DynamicObject configEntity = this.context.getAuditConfig().getConfigDyo();
            // gptCall has already checked that `prompt_img` is set, so the reference is taken
            // directly here. gptCall is the only caller.
            long promptImg = NumberUtils.toLong(configEntity.getDynamicObject("prompt_img").getPkValue() + "", 0);

            String v1 = title + promptV1;

            String v2 = this.billAudit.getString("ocr_element");

            v2 = StringUtils.isBlank(v2) ? ResManager.loadKDString("文件中的信息", "AuditConfig_1",
                    "fi-fgptas-business") : v2;

            // 调用GPT
            Map<String, String> variableMap = new HashMap<>(8);
            variableMap.put("v1", v1);
            variableMap.put("v2", v2);
            log.info("ocr element:" + v2 + ", ocr response:" + v1);
            Object[] params = {promptImg, ResManager.loadKDString("请根据附件信息，提取关键信息",
                    "OcrBillAudit_1", "fi-fgptas-business"), variableMap};
            Object gptResult = DispatchServiceHelper.invokeBizService(
                    "ai", "gai", "GaiPromptService", "syncCall", params);

            if (gptResult == null) {
                errorInfo.add(curAttachName + " get null from GaiPromptService.syncCall.");
                log.error("ocr name:" + curAttachName + ", gptcall response is null");
                continue;
            }
            String jsonString = JSON.toJSONString(gptResult);
            JSONObject gptJsonObject = JSON.parseObject(jsonString);
            // The reply is turned into JSON, and errCode "0" as a string marks success. The
            // `llmValue` under `data` is rendered and stored next to the row's uniqueid. Any other
            // code adds the whole reply to the error text.
            if ("0".equals(gptJsonObject.get("errCode"))) {
                String llmValue = ((Map<String, ?>) gptJsonObject.get("data")).get("llmValue") + "";
                llmValue = FGPTASAuditHelper.renderLLMValue(llmValue);
                String attpk = object.getString("uniqueid");
                gptBackResult.add("attachmentid：" + attpk);
                gptBackResult.add(llmValue);
            } else {
                errorInfo.add(curAttachName + " GaiPromptService.syncCall:" + jsonString);
                log.error("ocr name:" + curAttachName + ", gptcall response:" + jsonString);
            }
        }

        String gptResult = gptBackResult.toString();
        String error = errorInfo.toString();
        // Errors are first recorded on the result, and are cleared again if any row produced
        // output.
        if (StringUtils.isNotBlank(error)) {
            this.result.setError(AuditErrorCode.UNEXPECTED_ERROR_BUILDER.apply(error));
        }
        // With any output, status becomes SUCCESS and the error is cleared from the result. The
        // joined error text is still written to `ocr_error`, so partly failed runs stay visible.
        // With neither output nor errors, nothing is set.
        if (StringUtils.isNotBlank(gptResult)) {
            this.billAudit.set("ocr_output_tag", gptResult);
            this.billAudit.set("ocr_status", OcrStatus.SUCCESS.getKey());
            this.result.setChanged(true);
            this.result.setError(null);
            this.billAudit.set("ocr_error", error);
        }
    }

    @Override
    protected void beforeFailureReturn() {
    }

    /**
     * Saves the pre-processing record once more and keeps the saved copy, so changes made after
     * the last save are persisted.
     */
    @Override
    protected void beforeFinally() {
        // 数据存盘
        this.modalPreResult = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{this.modalPreResult})[0];
    }
}
