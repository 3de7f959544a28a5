/*
 * Prepares a bill's long-text attachments for audit and extracts audit elements from them. Entries
 * in modalPreResult are first synced with the current attachment list. Then, for each attachment,
 * a model picks an attach template; when that template needs extraction, a KM_ENTITY record is
 * built by uploading the file and parsing its text, with page-by-page OCR as a fallback for PDFs,
 * and the record is then submitted and audited. Once a record's uploadstatus is "S", its vectors
 * are searched once per audit element and a model extracts the values. modalPreResult is saved in
 * a new transaction after most steps, and the kmAuditStarted flag decides whether enhance pauses
 * before extraction.
 */
package kd.fi.fgptas.business.audit.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fgptas.business.audit.AuditElementStatus;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.FGPTASAuditStatus;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.PreProcessRetryScope;
import kd.fi.fgptas.business.audit.attachtemplate.AttachTemplateHelper;
import kd.fi.fgptas.business.audit.idi.util.ParameterConfig;
import kd.fi.fgptas.business.audit.util.CQAttachmentHelper;
import kd.fi.fgptas.business.audit.util.HttpUtil;
import kd.fi.fgptas.business.constant.FGPTASModalPre;
import kd.fi.fgptas.common.image.ImageDetail;
import kd.sdk.fi.fgptas.extpoint.attachment.AttachmentSource;
import kd.sdk.fi.fgptas.extpoint.attachment.IOcr4Picture;
import kd.sdk.fi.fgptas.extpoint.attachment.LLMParticipateStatus;
import kd.sdk.fi.fgptas.extpoint.attachment.MultiScanPdfOrcResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;

//调用接口增加提取附件文本
public class KmBillAudit extends AbsBillAudit {

    private static final Log log = LogFactory.getLog(KmBillAudit.class);

    /**
     * Single entity number used for the records built here, for the bos_knl_kmconfig lookup of the
     * embedding model, as km_key on entries, and as the collection name in vector search.
     */
    private static final String KM_ENTITY = "fgptas_km_audit_gp";
    public KmBillAudit() {
        // type is what excludeAttachment and bindAttachment compare against attachtype and write
        // into new entries, so these steps only touch long-text entries.
        type = BillAuditFactory.LONG_TEXT;
    }

    // 标记执行审核工作流
    private boolean kmAuditStarted = false;

    /**
     * Removes entries of this type whose attachment is no longer in attachInfos.
     * Attachment-sourced entries are matched on attPkId and image-system entries on the image file
     * id. Entries of other types or other sources are kept.
     */
    @Override
    protected void excludeAttachment(List<Map<String, Object>> attachInfos) {
        //移除已不存在的附件对应的分录
        DynamicObjectCollection entry = modalPreResult.getDynamicObjectCollection("entryentity");
        Iterator<DynamicObject> iterator = entry.iterator();

        // A map counts as a bill image only when isBillImage is Boolean true. The attPkId set
        // below takes only maps where isBillImage is absent, so a map whose isBillImage is false
        // lands in neither set.
        Set<String> imageFileIdSet = attachInfos.stream().filter(
                attach ->  attach.get("isBillImage") != null && ((Boolean) attach.get("isBillImage")))
                .map(attach -> ((ImageDetail)attach.get("imageInfo")).getFileId()).collect(Collectors.toSet());
        // attPkId is joined to "" so it compares as a String with uniqueid; a missing id becomes
        // the text "null".
        Set<String> attachPkIdSet = attachInfos.stream().filter(
                attach -> attach.get("isBillImage") == null)
                .map(attach -> attach.get("attPkId") + "").collect(Collectors.toSet());
        while (iterator.hasNext()) {
            DynamicObject attach = iterator.next();
            String attachType = attach.getString("attachtype");
            // Entries of other attach types belong to other strategies and must not be pruned
            // here.
            if (!attachType.equals(type)) {
                continue;
            }
            String source = attach.getString("source");
            String uniqueId = attach.getString("uniqueid");
            if (source.equals(AttachmentSource.ATTACHMENT.getSource())) {
                if (!attachPkIdSet.contains(uniqueId)) {
                    // Removing through the iterator, not the collection, is what lets entries be
                    // dropped during the walk without a ConcurrentModificationException.
                    iterator.remove();
                }
            } else if (source.equals(AttachmentSource.IMAGE_SYSTEM.getSource())) {
                if (!imageFileIdSet.contains(uniqueId)) {
                    iterator.remove();
                }
            }
        }
        // The copy returned by saveRequiresNew replaces modalPreResult, so later steps work on the
        // persisted object.
        modalPreResult = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[] {modalPreResult})[0];
    }

    /**
     * Adds one entry per attachment not yet recorded under its source and uniqueid. New entries
     * start with a null runtimestatus and km_key set to KM_ENTITY. An empty list returns before
     * any save.
     */
    @Override
    protected void bindAttachment(List<Map<String, Object>> attachInfos) {
        if (attachInfos.isEmpty()) {
            log.info("the image attachments are ready.");
            return;
        }
        // The source-to-uniqueid map is built once, before the loop. For example, entries
        // (attachment, "101") and (image, "f1") give {attachment: {101}, image: {f1}}. Two
        // identical attachInfos in one call are therefore both added, because new entries do not
        // update this map.
        DynamicObjectCollection entry = modalPreResult.getDynamicObjectCollection("entryentity");
        // source：uniqueId
        Map<String, Set<String>> preResultMap = entry.stream().collect(Collectors.groupingBy(e -> e.getString("source")
                , Collectors.mapping(e -> e.getString("uniqueid"), Collectors.toSet())));
        for (Map<String, Object> attachInfo : attachInfos) {
            boolean isImage = attachInfo.get("isBillImage") != null && ((Boolean) attachInfo.get("isBillImage"));
            if (isImage) {
                ImageDetail imageDetail = (ImageDetail) attachInfo.get("imageInfo");
                String fileId = imageDetail.getFileId();
                // getOrDefault with an empty set means that when no entry of this source exists
                // yet, every file id counts as new.
                Set<String> imageFileIdSet = preResultMap.getOrDefault(AttachmentSource.IMAGE_SYSTEM.getSource(), new HashSet<>());
                if (!imageFileIdSet.contains(fileId)) {
                    // add to entity
                    DynamicObject ocr = entry.addNew();
                    ocr.set("uniqueid", fileId);
                    ocr.set("attachname", imageDetail.getFileName());
                    ocr.set("source", AttachmentSource.IMAGE_SYSTEM.getSource());
                    ocr.set("attachtype", type);
                    ocr.set("runtimestatus", null);
                    ocr.set("km_key", KM_ENTITY);
                }
            } else {
                // Turned into a String the same way as in excludeAttachment, so the uniqueid
                // stored below matches on the next sync.
                String attachPkId = attachInfo.get("attPkId") + "";
                Set<String> attachPkIdSet = preResultMap.getOrDefault(AttachmentSource.ATTACHMENT.getSource(), new HashSet<>());
                if (!attachPkIdSet.contains(attachPkId)) {
                    // add to entity
                    DynamicObject ocr = entry.addNew();
                    ocr.set("uniqueid", attachPkId);
                    ocr.set("attachname", attachInfo.get("name"));
                    ocr.set("relativepath", attachInfo.get("relativeUrl"));
                    ocr.set("attachurl", attachInfo.get("url"));
                    ocr.set("runtimestatus", null);
                    ocr.set("km_key", KM_ENTITY);
                    ocr.set("source", AttachmentSource.ATTACHMENT.getSource());
                    ocr.set("attachtype", type);
                    String previewUrl = (String) attachInfo.get("previewurl");
                    ocr.set("previewurl", previewUrl);
                }
            }
        }
        // Saved once after all additions; enhance later finds these entries through findEntry.
        modalPreResult = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[] {modalPreResult})[0];
    }

    /**
     * 1.调用附件模板匹配，确定选用哪个模板提取，并排除不需要提取的,并回写字段：审核要素提取结果、审核要素提取状态
     * 2.审核要素提取，回写字段：审核要素提取结果、审核要素提取状态
     * 3.盖章校验
     * @param attachInfos 附件信息
     */
    @Override
    protected void enhance(List<Map<String, Object>> attachInfos) {
        // Read once and passed to every template match. It decides whether already-processed
        // entries are matched again.
        String retryScope = billAttachPreProcessHelper.getParameter().getRetryScope();
        for (Map<String, Object> attachInfo : attachInfos) {
            // Attachments without a bound entry are skipped, so bindAttachment must have run for
            // them first.
            DynamicObject entry = findEntry(attachInfo);
            if (Objects.isNull(entry)) {
                continue;
            }
            // 4.根据调用大模型匹配模板和审核,匹配结果在函数参数引用中传递
            boolean needBuildKm = matchTemplateAndCheck(attachInfo, entry, retryScope);
            // 5.构建知识空间
            if (needBuildKm) {
                // Only reached when matchTemplateAndCheck returned true, which means a template
                // was found and its isextract flag is set.
                buildKm(attachInfo, entry);
            }
            // Saving after each attachment keeps the results of earlier attachments if a later one
            // throws, for example the UncheckedIOException from newKM.
            modalPreResult = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[] {modalPreResult})[0];
        }
        //有需求构建知识空间，等5s保证ok了再开始抽要素
        if (!attachInfos.isEmpty() && kmAuditStarted) {
            // The pause only happens when a submit or an audit in this instance set
            // kmAuditStarted. The value of 5 is also the cap applied inside waitSeconds.
            waitSeconds(5);
        }

        // Extraction runs over every long-text entry in modalPreResult, including entries from
        // earlier runs that are not in attachInfos. extractAuditElement itself skips the ones that
        // are not ready or are already done.
        List<DynamicObject> entryEntity = modalPreResult.getDynamicObjectCollection("entryentity").stream()
                .filter(d -> BillAuditFactory.LONG_TEXT.equals(d.getString("attachtype")))
                .collect(Collectors.toList());
        //抽要素
        for (DynamicObject entry : entryEntity) {
            extractAuditElement(entry);
            // Saved per entry, so a slow or failing later extraction does not lose finished
            // results.
            modalPreResult = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[] {modalPreResult})[0];
        }
        //印章的OCR
        sealOcr(attachInfos);
    }

    /**
     * 根据匹配的模板和查询到的知识空间规则，构建传输给GPT的规则文本
     * @param attachTemplate 匹配到的模板
     * @param kmId 这个附件的知识空间
     * @return 传输给GPT的规则文本
     */
    private Map<String, Object> buildGptTxtInput(DynamicObject attachTemplate, long kmId) {
        // 是否成功
        boolean success = true;
        // 错误结果(堆栈信息)
        String result = "";
        // 构建gpt的传输规则
        StringJoiner gptTxtInput = new StringJoiner("\n");
        // Returns a map with keys success, result and gptTxtInput. On any exception, success is
        // false, result holds the stack trace, and gptTxtInput keeps the lines joined before the
        // failure.
        try {
            // 1.查询知识空间使用的模型
            DynamicObject config = QueryServiceHelper.queryOne("bos_knl_kmconfig", "indexmethod", new QFilter[] {new QFilter("number", "=", KM_ENTITY)});
            // The indexmethod text must be the name of an EmbeddingModel constant. Enum.valueOf
            // throws for an unknown name, Method.invoke wraps that throw, and the catch below
            // records it as a failure.
            String indexMethod = config.getString("indexmethod");
            // 2.通过反射创建VectorService并调用search方法
            Class<?> clazz = Class.forName("kd.bos.gptas.api.VectorService");
            Class<?> embeddingClass = Class.forName("kd.bos.gptas.api.vector.EmbeddingModel");
            Method valueOfMethod = Enum.class.getMethod("valueOf", Class.class, String.class);
            Object embeddingModel = valueOfMethod.invoke(null, embeddingClass, indexMethod);
            Method create = clazz.getMethod("create", embeddingClass);
            Object vectorService = create.invoke(null, embeddingModel);
            // 3.查询模板对应的审核要素
            Map<Long, Map<String, Object>> infosWithTemplates = AttachTemplateHelper.getAttachTemplateAuditElementInfo(Collections.singleton(attachTemplate.getLong("id")));
            Map<String, Object> infos = infosWithTemplates.get(attachTemplate.getLong("id"));
            List<Map<String, Object>> details = (List<Map<String, Object>>) infos.get("details");
            for (Map<String, Object> detail : details) {
                Object groupName = detail.get("groupName");
                List<Map<String, Object>> auditElementList = (List<Map<String, Object>>) detail.get("auditElementList");
                for (Map<String, Object> element : auditElementList) {
                    Object elementName = element.get("elementName");
                    String input = elementName + "";
                    // The same search(List, List, List, String, int) method is looked up again for
                    // every element.
                    Method searchMethod = clazz.getMethod("search", List.class, List.class, List.class, String.class, int.class);
                    // Searches only within the KM_ENTITY collection and this single kmId, using
                    // the element name as query text, null as the third list, and 3 as the int
                    // argument.
                    List<VectorResult> vectorResults = (List<VectorResult>)searchMethod.invoke(vectorService, Collections.singletonList(KM_ENTITY), Collections.singletonList(kmId), null, input, 3);
                    StringJoiner info = new StringJoiner(";");
                    for (VectorResult vectorResult : vectorResults) {
                        // 知识空间的向量记录
                        Chunk chunk = vectorResult.getChunk();
                        // 向量的文本内容
                        String content = chunk.getContent();
                        info.add(content);
                    }
                    // 分组名.要素名|内容;内容
                    String elementInfo = groupName + "." + input + "|" + info;
                    // For group "Contract", element "Amount" and chunk texts "A" and "B", the line
                    // is "Contract.Amount|A;B". Lines for all elements are joined with newlines.
                    gptTxtInput.add(elementInfo);
                }
            }
        } catch (Exception e) {
            log.error("构建gpt输入异常", e);
            success = false;
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            result = sw.toString();
        }
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", success);
        resultMap.put("result", result);
        resultMap.put("gptTxtInput", gptTxtInput.toString());
        return resultMap;
    }

    /**
     * 开始抽要素
     */
    private void extractAuditElement(DynamicObject entry) {
        //找到知识空间
        long kmId = entry.getLong("kmid");
        //模型训练状态
        DynamicObject km = QueryServiceHelper.queryOne(KM_ENTITY, "uploadstatus"
                , new QFilter[] {new QFilter("id", QCP.equals, kmId)});
        // Extracts the audit elements of one entry from its record. When no record matches kmid,
        // including the zero kmid of an entry never linked, the method returns without changing
        // the entry.
        if (km == null) return;
        String kmUploadStatus = km.getString("uploadstatus");
        String auditElementStatus = entry.getString("auditelementstatus");
        String auditElementResult = entry.getString("auditelementresult_tag");
        //提取过的，或者不需要提取的，本次不需要处理
        DynamicObject attachTemplate = entry.getDynamicObject("attachtemplate");
        // Checked before runtimestatus is written, so entries without an extractable template keep
        // their previous runtimestatus.
        if (attachTemplate == null || !attachTemplate.getBoolean("isextract")) {
            return;
        }
        // runtimestatus mirrors the record's uploadstatus before the "S" check, so a record still
        // in progress updates the entry and is retried on a later run.
        entry.set("runtimestatus", kmUploadStatus);
        if (!"S".equals(kmUploadStatus)) {
            return;
        }
        // A non-empty status and a non-empty result together mean the entry was already extracted.
        // matchTemplateAndCheck clears both fields when it rematches, which re-enables extraction.
        if (StringUtils.isNotEmpty(auditElementStatus) && StringUtils.isNotEmpty(auditElementResult)) {
            return;
        }
        // 提取审核要素，回写提取结果，提取状态
        long llmExtraElementBegin = System.currentTimeMillis();
        // 是否成功
        Map<String, Object> buildResult = buildGptTxtInput(attachTemplate, kmId);
        boolean success = (boolean) buildResult.get("success");
        String result = (String) buildResult.get("result");
        String gptTxtInput = (String) buildResult.get("gptTxtInput");
        boolean isEmptyTemplate = false;
        if (success) {
            try {
                // item1 is the extracted text and item2 the request id, which is kept on the
                // entry.
                Tuple<String, String> extraRes = AttachTemplateHelper.extractTxtAndFormatWithGpt(gptTxtInput, attachTemplate.getLong("id"));
                result = extraRes.item1;
                entry.set("extractrequestid", extraRes.item2);
            } catch (KDException e) {
                success = false;
                log.info("提取审核要素异常", e);
                String errCode = e.getErrorCode().getCode();
                // 空模板是个特殊的
                if (PreProcessError.EMPTY_TEMPLATE.getErrCode().equals(errCode)) {
                    success = true;
                    isEmptyTemplate = true;
                }
            } catch (Exception e) {
                success = false;
                log.info("提取审核要素异常", e);
            }
        }
        long llmExtraElementEnd = System.currentTimeMillis();
        // Elapsed time in milliseconds, narrowed to int for extractelementcost.
        int extractCost = (int) (llmExtraElementEnd - llmExtraElementBegin);
        log.info("大模型提取审核要素，耗时：" + extractCost);
        entry.set("auditelementresult_tag", result);
        // Failure gives FAILED. An empty template gives SUCCESS. Otherwise the status is SUCCESS
        // when isValidJSON accepts result and NO_STRUCTURED when it does not.
        String status = !success ? AuditElementStatus.FAILED.getStatus()
                : (isEmptyTemplate ? AuditElementStatus.SUCCESS.getStatus() :
                (isValidJSON(result) ? AuditElementStatus.SUCCESS.getStatus() : AuditElementStatus.NO_STRUCTURED.getStatus()));
        entry.set("auditelementstatus", status);
        //设置参与节点
        String llmStatus = entry.getString("llmparticipatestatus");
        // An entry last marked MATCH_TEMPLATE, meaning the model matched its template in this or
        // an earlier run, becomes ALL. Any other value becomes EXTRACT_AUDIT_ELEMENT.
        entry.set("llmparticipatestatus", LLMParticipateStatus.MATCH_TEMPLATE.getStatus().equals(llmStatus) ?
                LLMParticipateStatus.ALL.getStatus() : LLMParticipateStatus.EXTRACT_AUDIT_ELEMENT.getStatus());
        entry.set("extractelementcost", extractCost);
    }

    /**
     * 新建或修改知识空间
     * @param attachInfo 附件信息
     * @param entry 分录信息
     */
    private void buildKm(Map<String, Object> attachInfo, DynamicObject entry) {
        // 知识空间的名字
        String billNo = modalPreResult.getString("billno");
        // The record number is billno, or billid when billno is blank, then "_" and the entry's
        // uniqueid, cut to 80 characters. For example, "B001" and "123" give "B001_123". newKM
        // uses the same formula, so this lookup finds the records that newKM created.
        billNo = StringUtils.isBlank(billNo) ? modalPreResult.getLong("billid") + "" : billNo;
        String number = billNo + "_" + entry.getString("uniqueid");
        number = number.length() > 80 ? number.substring(0, 80) : number;
        // 该附件是否已经关联了知识空间
        DynamicObject km = QueryServiceHelper.queryOne(KM_ENTITY, "id,status,uploadstatus"
                , new QFilter[] {new QFilter("number", QCP.equals, number)});
        // A record found by number wins and its id is copied to kmid. Otherwise the lookup falls
        // back to the kmid stored on the entry, which is zero before the first link.
        if (km != null) {
            //曾经提交过
            entry.set("kmid", km.getLong("id"));
        } else {
            //之前没提交过，或者重试
            long kmId = entry.getLong("kmid");
            km = QueryServiceHelper.queryOne(KM_ENTITY, "status,uploadstatus"
                    , new QFilter[] {new QFilter("id", QCP.equals, kmId)});
        }
        // Read after the possible update above, so it holds the id of the record found by number.
        long kmId = entry.getLong("kmid");
        // The status returned by newKM is not used; newKM writes what it needs onto the entry
        // itself.
        if (km == null) {
            // 需要新建
            newKM(attachInfo, entry);
        } else {
            // Branches: uploadstatus "S" does nothing. Otherwise, status "A" submits and audits
            // only if the submit succeeds, and status "B" audits. For any other status,
            // uploadstatus "F" unaudits and then audits, and every other combination is left
            // alone.
            String kmStatus = km.getString("status");
            String kmUploadStatus = km.getString("uploadstatus");
            // 更新status
            entry.set("runtimestatus", kmUploadStatus);
            log.info("准备执行文本附件增强，当前预处理结果:" + kmStatus + "_" + kmUploadStatus);
            // 是否需要轮询
            if ("S".equals(kmUploadStatus)) {
                // 已经成功，不需要重做
            } else {
                // 需要重新提交，或者执行工作流
                if ("A".equals(kmStatus)) {
                    // 执行提交
                    OperationResult submit = OperationServiceHelper.executeOperate("submit", KM_ENTITY, new Object[]{kmId});
                    log.info(submit.getMessage());
                    // A failed submit leaves the record unchanged, so the next buildKm call for
                    // this entry takes the same branch again.
                    if (submit.isSuccess()) {
                        // 提交成功，需要执行工作流
                        kmAuditStarted = true;
                        // 执行审核
                        executeAudit(kmId);
                    }
                } else if ("B".equals(kmStatus)) {
                    // 已经提交，执行审核
                    executeAudit(kmId);
                } else if ("F".equals(kmUploadStatus)) {
                    // 上次的审核失败，需要重新审核
                    // 执行反审核
                    executeUnAudit(kmId);
                    // 执行审核
                    executeAudit(kmId);
                }
            }
        }
    }

    /**
     * 大模型匹配模板，并检查是否匹配成功
     * @param attachInfo 附件信息
     * @param entry 分录实体
     * @param retryScope 重试范围
     * @return 匹配并且绑定模版到分录成功
     */
    private boolean matchTemplateAndCheck(Map<String, Object> attachInfo, DynamicObject entry, String retryScope) {
        // Matching runs by default for any scope other than PARTIAL or NONE. PARTIAL rematches
        // only entries whose status is neither SUCCESS nor NO_STRUCTURED. NONE never rematches and
        // relies on the template already on the entry.
        boolean needMatch = true;
        DynamicObject attachTemplate = entry.getDynamicObject("attachtemplate");
        String auditElementStatus = entry.getString("auditelementstatus");
        // 1.判断是否需要匹配大模型
        if (PreProcessRetryScope.PARTIAL.getScope().equals(retryScope)) {
            // 审核要素状态不是成功或非结构化时才需要重新匹配模板
            needMatch = !AuditElementStatus.SUCCESS.getStatus().equals(auditElementStatus)
                    && !AuditElementStatus.NO_STRUCTURED.getStatus().equals(auditElementStatus);
        } else if (PreProcessRetryScope.NONE.getScope().equals(retryScope)) {
            needMatch = false;
        }
        log.info(String.format("重试范围%s，审核要素状态%s，需要匹配模板%s", retryScope, auditElementStatus, needMatch));
        long matchStart = System.currentTimeMillis();
        // 2.调用大模型匹配模板
        if (needMatch) {
            try {
                String entityNumber = modalPreResult.getString("entityobject_id");
                // Images are named by their ImageDetail file name and other attachments by their
                // name value. A missing name becomes the text "null".
                boolean isImage = attachInfo.get("isBillImage") != null && ((Boolean) attachInfo.get("isBillImage"));
                String name = attachInfo.get("name") + "";
                if (isImage) {
                    name = ((ImageDetail) attachInfo.get("imageInfo")).getFileName();
                }
                // 返回(模板编码,调用大模型的requestId)
                Tuple<String, String> templateType = AttachTemplateHelper.getTxtTemplateTypeWithGpt(name, entityNumber);
                String gptTemplateNo = templateType.item1;
                String templateRequestId = templateType.item2;
                entry.set("llmparticipatestatus", LLMParticipateStatus.MATCH_TEMPLATE.getStatus());
                log.info("调用大模型匹配到的附件模板：" + gptTemplateNo);
                // The template whose number the model returned replaces any template already on
                // the entry.
                attachTemplate = BusinessDataServiceHelper.loadSingle("fgptas_attachtemplate", new QFilter[] {new QFilter("number", QCP.equals, gptTemplateNo)});
                entry.set("attachtemplate", attachTemplate);
                long matchEnd = System.currentTimeMillis();
                long matchCost = matchEnd - matchStart;
                log.info("匹配附件模板，耗时：" + matchCost);
                entry.set("matchtemplatecost", matchCost);
                // Clearing the status and the result makes extractAuditElement treat the entry as
                // not yet extracted.
                entry.set("auditelementstatus", null);
                entry.set("auditelementresult_tag", null);
                // 记录调用大模型匹配模板的requestId
                entry.set("templaterequestid", templateRequestId);
            } catch (Exception e) {
                // Any failure while matching returns false, so enhance skips buildKm for this
                // attachment. Fields set on the entry before the exception stay set.
                log.error(e);
                return false;
            }
        }
        // 3.检查是否匹配到模板
        if (attachTemplate == null) {
            // With no template, the entry is marked NOT_MATCH_TEMPLATE and its result holds the
            // ATTACH_TEMPLATE_NOT_FOUND code and message in the form {errCode:...,errMsg:...}.
            // extractAuditElement later returns early for it.
            log.info("附件模板不存在");
            entry.set("llmparticipatestatus", LLMParticipateStatus.MATCH_TEMPLATE.getStatus());
            entry.set("auditelementstatus", AuditElementStatus.NOT_MATCH_TEMPLATE.getStatus());
            entry.set("attachtemplate", null);
            String format = String.format("{errCode:%s,errMsg:%s}", PreProcessError.ATTACH_TEMPLATE_NOT_FOUND.getErrCode()
                    , PreProcessError.ATTACH_TEMPLATE_NOT_FOUND.getErrMsg());
            entry.set("auditelementresult_tag", format);
            return false;
        }
        // 4.是否需要审核要素提取？不需要直接为成功，无需后续操作
        boolean isExtract = attachTemplate.getBoolean("isextract");
        log.info("附件模板的是否需要提取审核要素：" + isExtract);
        // A template that needs no extraction marks the entry SUCCESS straight away, so no record
        // is built for it.
        if (!isExtract) {
            entry.set("llmparticipatestatus", LLMParticipateStatus.MATCH_TEMPLATE.getStatus());
            entry.set("auditelementstatus", AuditElementStatus.SUCCESS.getStatus());
            return false;
        }
        return true;
    }

    /**
     * 新建知识空间
     * @param attachInfo 附件信息
     * @param entry 实体
     * @return 提交后的状态
     */
    private String newKM(Map<String, Object> attachInfo, DynamicObject entry) {
        // Creates the record in two saves. The first save only yields a primary key for the
        // attachment upload. The second stores the parsed text, followed by submit and audit.
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(KM_ENTITY, true, OperateOption.create());
        String billNo = modalPreResult.getString("billno");
        billNo = StringUtils.isBlank(billNo) ? modalPreResult.getLong("billid") + "" : billNo;
        String number = billNo + "_" + entry.getString("uniqueid");
        number = number.length() > 80 ? number.substring(0, 80) : number;
        data.set("number", number);
        boolean isImage = attachInfo.get("isBillImage") != null && ((Boolean) attachInfo.get("isBillImage"));
        String fileName = attachInfo.get("name") + "";
        String fileType = attachInfo.get("type") + "";
        String fileUrl = attachInfo.get("url") + "";
        // Attachments must carry size as a Long for this cast; images always report 0.
        Long size = (Long) attachInfo.get("size");
        if (isImage) {
            fileName = ((ImageDetail) attachInfo.get("imageInfo")).getFileName();
            // The type is the text after the last dot, so "scan.pdf" gives "pdf". When there is no
            // dot, lastIndexOf returns -1, and "scan" gives "scan".
            fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
            fileUrl = ((ImageDetail) attachInfo.get("imageInfo")).getDownloadUrl();
            size = 0L;
        }
        data.set("name", fileName);
        data.set("group", BusinessDataServiceHelper.loadSingle(2178281266900643840L, "fgptas_km_tree"));
        // If this first save fails, the method returns null and the entry is left unlinked, so the
        // next run creates the record again.
        OperationResult operationResult = SaveServiceHelper.saveOperate(KM_ENTITY, new DynamicObject[]{data}, OperateOption.create());
        if (!operationResult.isSuccess()) {
            return null;
        }
        // NumberUtils.toLong returns 0 when the key text is not numeric.
        long pkValue = NumberUtils.toLong(operationResult.getSuccessPkIds().get(0) + "");
        //以下数据是可以动态从附件中获取的
        Map<String, Object> uploadFileMap = new HashMap<>(8);
        String uploadUrl;
        // The stream is read fully to upload a copy through CQAttachmentHelper and is closed by
        // try-with-resources. An IOException is rethrown unchecked and leaves enhance.
        try (InputStream in = isImage ? HttpUtil.getInputStreamByHttpUrl(fileUrl) : FileServiceFactory.getAttachmentFileService().getInputStream(attachInfo.get("relativeUrl") + "")) {
            uploadUrl = CQAttachmentHelper.uploadAttachmentFile(fileName, fileType, IOUtils.toByteArray(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // This map describes the uploaded copy for AttachmentServiceHelper.upload, which attaches
        // it to the new record's attachmentpanelap panel under pkValue.
        uploadFileMap.put("entityNum", KM_ENTITY);
        uploadFileMap.put("billPkId", pkValue + "");
        uploadFileMap.put("lastModified", new Date().getTime());
        uploadFileMap.put("name", fileName);
        uploadFileMap.put("url", uploadUrl);
        uploadFileMap.put("size", size);
        uploadFileMap.put("status", "success");
        List<Map<String, Object>> attachments = new ArrayList<>();
        attachments.add(uploadFileMap);
        AttachmentServiceHelper.upload(KM_ENTITY, pkValue, "attachmentpanelap", attachments);
        // The file is opened a second time because the first stream was consumed by toByteArray.
        // The parsed text goes into inputcontent_tag.
        InputStream is = null;
        try {
            is = isImage ? HttpUtil.getInputStreamByHttpUrl(fileUrl) : FileServiceFactory.getAttachmentFileService().getInputStream(attachInfo.get("relativeUrl") + "");
            String content = CQAttachmentHelper.parseFileContent(fileType, is, uploadUrl, KM_ENTITY, false);
            data.set("inputcontent_tag", content);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log.error("fail to close input stream:" + e.getMessage(), e);
                }
            }
        }
        // Submit, audit and linking the entry only happen when this second save succeeds;
        // otherwise the method falls through to return null.
        operationResult = SaveServiceHelper.saveOperate(KM_ENTITY, new DynamicObject[]{data}, OperateOption.create());
        if (operationResult.isSuccess()) {
            // 提交并审核
            operationResult = OperationServiceHelper.executeOperate("submit", KM_ENTITY, new DynamicObject[]{data}, OperateOption.create());
            if (operationResult.isSuccess()) {
                // 提交成功
                kmAuditStarted = true;
                // 执行审核
                executeAudit(pkValue);
                //获取实体值
                DynamicObject km = QueryServiceHelper.queryOne(KM_ENTITY, "id,uploadstatus"
                        , new QFilter[] {new QFilter("id", QCP.equals, pkValue)});
                entry.set("km_key", KM_ENTITY);
                entry.set("kmid", km.getLong("id"));
                entry.set("runtimestatus", km.getString("uploadstatus"));
                return km.getString("uploadstatus");
            } else {
                // The submit failed. A non-PDF is still linked to the record with its current
                // uploadstatus, while a PDF falls back to page-by-page OCR.
                log.info("fileType:" + fileType);
                if (!"pdf".equalsIgnoreCase(fileType)) {
                    //获取实体值
                    DynamicObject km = QueryServiceHelper.queryOne(KM_ENTITY, "id,uploadstatus"
                            , new QFilter[] {new QFilter("id", QCP.equals, pkValue)});
                    entry.set("km_key", KM_ENTITY);
                    entry.set("kmid", km.getLong("id"));
                    entry.set("runtimestatus", km.getString("uploadstatus"));
                    return km.getString("uploadstatus");
                }

                // On this path kmid is not set here; setKmContentAndSubmit links the record only
                // when every page was read.
                entry.set("ismultiscanpdf", true);
                //兼容pdf走多页ocr或扫描件ocr
                InputStream inputStream = null;
                try {
                    if (isImage) {
                        inputStream = HttpUtil.getInputStreamByHttpUrl(fileUrl);
                    } else {
                        inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(attachInfo.get("relativeUrl") + "");
                    }
                    // The PDF is loaded only to count its pages and is closed right after by
                    // try-with-resources.
                    try (PDDocument pdDocument = PDDocument.load(inputStream)) {
                        int numberOfPdf = pdDocument.getNumberOfPages();
                        // OCR is skipped when the entry's runtimestatus already equals
                        // RAG_STATUS_DONE. Here that is the value the entry carried before this
                        // call.
                        if (!FGPTASModalPre.Entry.RAG_STATUS_DONE.equals(entry.getString("runtimestatus"))) {
                            doMultiPdfScan(isImage ? fileUrl : attachInfo.get("relativeUrl") + "", entry, numberOfPdf, data, pkValue);
                        }
                    } catch (IOException e) {
                        log.error("fail to read pdf:[" + fileName + "]" + e);
                    }
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            log.error("fail to close input stream:[" + fileName + "]" + e);
                        }
                    }
                }
                // The PDF fallback always returns null; its outcome is visible only on the entry.
                return null;
            }

        }
        return null;
    }

    /**
     * 调用OCR多pdf识别
     */
    private String doMultiPdfScan(String filePath, DynamicObject entry, int totalNum, DynamicObject data, long pkValue) {
        // OCR rows in fgptas_multipdf_orc_res are keyed by the entry's primary key, so they
        // outlive any record that is deleted below.
        log.info("filePath:{},totalNum:{},pkValue:{}", filePath, totalNum, pkValue);
        Object id = entry.getPkValue();
        //查看是否有调用过多页ocr的记录,做过几页的ocr
        QFilter filter = new QFilter("modalpreentryid", "=", id);
        // Rows from an earlier call mean a retry. Only pages whose orcstatus equals "0" are sent
        // to OCR again.
        if (QueryServiceHelper.exists("fgptas_multipdf_orc_res", new QFilter[]{filter})) {
            //尝试获取重试的页码
            QFilter status = new QFilter("orcstatus", "=", "0");
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.fgptas.business.audit.strategy.KmBillAudit.doMultiPdfScan.queryOcrRes", "fgptas_multipdf_orc_res", "pagenum",
                    new QFilter[]{filter, status}, null)) {
                List<Integer> pageNumList = new ArrayList<>(16);
                for (Row row : dataSet) {
                    pageNumList.add(row.getInteger("pagenum"));
                }
                //只针对重置的页数进行重试
                List<MultiScanPdfOrcResponse> finalResult = fetchSpecifyPagesOrc(filePath, pageNumList);

                Map<Integer, DynamicObject> ocrResPageObjMap = getOcrResMap(id);
                // 更新ocr结果
                int successCount = updateOcrResAndGetSuccessCount(finalResult, ocrResPageObjMap);
                // 判断是否全部ocr成功
                if (successCount == pageNumList.size()) {
                    setKmContentAndSubmit(entry, finalResult, data, pkValue, false);
                } else {
                    //回滚，删除知识空间
                    deleteRepoById(pkValue);
                    log.info("deleteRepo:" + pkValue);
                }

            }

        } else {
            // 第一次ocr，所有页加入记录表
            initSaveOcrRes(totalNum, id);

            // initSaveOcrRes must run first, so that getOcrResMap has a row for every page when
            // the results are written back.
            List<MultiScanPdfOrcResponse> finalResult = fetchAllPagesOrc(filePath, totalNum);

            Map<Integer, DynamicObject> ocrResPageObjMap = getOcrResMap(id);
            // 更新ocr结果
            int successCount = updateOcrResAndGetSuccessCount(finalResult, ocrResPageObjMap);
            // 判断是否全部ocr成功
            if (successCount == totalNum) {
                setKmContentAndSubmit(entry, finalResult, data, pkValue, true);
            } else {
                // 回滚，删除知识空间
                deleteRepoById(pkValue);
                log.info("deleteRepo:" + pkValue);
            }

        }

        return null;
    }

    /**
     * Deletes the record with this id. Errors are logged and swallowed, so the caller's flow
     * continues.
     */
    private void deleteRepoById(Long repoId) {
        try {
            QFilter filter = new QFilter("id", QCP.equals, repoId);
            DeleteServiceHelper.delete(KM_ENTITY, new QFilter[]{filter});
        } catch (Exception e) {
            log.error("deleteRepoById exec error : ", e);
        }
    }

    /**
     * On a first run, the in-memory results are used. On a retry, all rows of the entry are
     * reloaded from the database in pagenum order, so pages read in earlier calls join the retried
     * ones.
     */
    private String setKmContentAndSubmit(DynamicObject entry, List<MultiScanPdfOrcResponse> finalResult, DynamicObject data, long pkValue, boolean isFirst) {
        List<JSONObject> orcResultList = new ArrayList<>(16);
        if (!isFirst) {
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.fgptas.business.audit.strategy.KmBillAudit.setKmContentAndSubmit.queryOcrRes", "fgptas_multipdf_orc_res", "ocrsysno,ocrresult_tag",
                    new QFilter[]{new QFilter("modalpreentryid", "=", entry.getPkValue())}, "pagenum")) {
                for (Row row : dataSet) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ocrResult", JSONObject.parseObject(row.getString("ocrresult_tag")));
                    jsonObject.put("ocrSysNo", row.getString("ocrsysno"));
                    orcResultList.add(jsonObject);
                }
            }
        } else {
            // Sorted by page number so the joined text follows page order.
            List<MultiScanPdfOrcResponse> sortedList = finalResult.stream()
                    .sorted(Comparator.comparingInt(MultiScanPdfOrcResponse::getPageNum))
                    .collect(Collectors.toList());
            for (MultiScanPdfOrcResponse scanPdfOrcResponse : sortedList) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ocrResult", scanPdfOrcResponse.getData().getResult());
                jsonObject.put("ocrSysNo", scanPdfOrcResponse.getData().getOcrSysNo());
                orcResultList.add(jsonObject);
            }
        }

        String content = concatenateWords(orcResultList);
        data.set("inputcontent_tag", content);
        // Once the content is saved, the entry is linked to the record whether or not submit
        // succeeds. Only a failed save returns null and leaves the entry unlinked.
        OperationResult operationResult = SaveServiceHelper.saveOperate(KM_ENTITY, new DynamicObject[]{data}, OperateOption.create());
        if (operationResult.isSuccess()) {
            log.info("km save success");
            // 提交并审核
            operationResult = OperationServiceHelper.executeOperate("submit", KM_ENTITY, new DynamicObject[]{data}, OperateOption.create());
            if (operationResult.isSuccess()) {
                log.info("km submit success");
                //提交成功
                kmAuditStarted = true;
                // 执行审核
                executeAudit(pkValue);
            }
            //获取实体值
            DynamicObject km = QueryServiceHelper.queryOne(KM_ENTITY, "id,uploadstatus"
                    , new QFilter[]{new QFilter("id", QCP.equals, pkValue)});
            entry.set("km_key", KM_ENTITY);
            entry.set("kmid", km.getLong("id"));
            entry.set("runtimestatus", km.getString("uploadstatus"));
            return km.getString("uploadstatus");
        }
        return null;
    }

    /**
     * Maps each page number to its row for this entry. Collectors.toMap throws
     * IllegalStateException if two rows share a page number.
     */
    private Map<Integer, DynamicObject> getOcrResMap(Object id) {
        DynamicObject[] ocrResCollection;
        // 取出所有页即可
        ocrResCollection = BusinessDataServiceHelper.load("fgptas_multipdf_orc_res",
                "id,pagenum,orcstatus,createtime,modifytime,ocrresult_tag,ocrsysno",
                new QFilter[]{new QFilter("modalpreentryid", "=", id)});

        return Arrays.stream(ocrResCollection).collect(Collectors.toMap(obj -> obj.getInt("pagenum"), Function.identity()));
    }

    /**
     * Creates rows for pages 1 to totalNum with a shared createtime and no orcstatus. A totalNum
     * of 0 saves an empty array.
     */
    private void initSaveOcrRes(int totalNum, Object id) {
        List<DynamicObject> detailList = new ArrayList<>(16);
        Date date = new Date();
        for (int i = 1; i <= totalNum; i++) {
            DynamicObject orcRes = BusinessDataServiceHelper.newDynamicObject("fgptas_multipdf_orc_res");
            orcRes.set("modalpreentryid", id);
            orcRes.set("pagenum", i);
            orcRes.set("createtime", date);
            detailList.add(orcRes);
        }
        // 保存各页的初始OCR记录
        SaveServiceHelper.save(detailList.toArray(new DynamicObject[0]));
    }

    /**
     * 更新ocr结果
     */
    private int updateOcrResAndGetSuccessCount(List<MultiScanPdfOrcResponse> finalResult, Map<Integer, DynamicObject> ocrResMap) {
        // Writes each response onto the row for its page, setting status, modify time, and the
        // result JSON or an error text, then saves all rows in one update. A null or empty list
        // saves nothing and returns 0.
        log.info("updateOcrResAndGetSuccessCount,orcResMap:" + ocrResMap);
        int successCount = 0;
        List<DynamicObject> updateList = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(finalResult)) {
            Date date = new Date();
            for (MultiScanPdfOrcResponse scanPdfOrcResponse : finalResult) {
                DynamicObject ocrRes = ocrResMap.get(scanPdfOrcResponse.getPageNum());
                ocrRes.set("orcstatus", scanPdfOrcResponse.isSuccess());
                ocrRes.set("pagenum", scanPdfOrcResponse.getPageNum());
                ocrRes.set("modifytime", date);
                if (scanPdfOrcResponse.isSuccess()) {
                    ocrRes.set("ocrsysno", scanPdfOrcResponse.getData().getOcrSysNo());
                    successCount++;
                    ocrRes.set("ocrresult_tag", scanPdfOrcResponse.getData().getResult().toJSONString());
                } else {
                    // For error code E1 and message m, the stored text is "{errCode : E1, errMsg
                    // :m}".
                    ocrRes.set("ocrresult_tag", "{errCode : " + scanPdfOrcResponse.getErrCode() + ", errMsg :" + scanPdfOrcResponse.getErrMsg() + "}");
                }
                updateList.add(ocrRes);
            }
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
        log.info("successCount:" + successCount);
        return successCount;
    }

    /**
     * Joins the page results in list order. For "BD", each entry of result.words_result adds its
     * words plus a newline, so ["a","b"] gives "a\nb\n". For "AL", result.Data.Content is appended
     * with no separator. Any other value appends the result string itself.
     */
    private String concatenateWords(List<JSONObject> orcResultList) {
        StringBuilder result = new StringBuilder();

        for (JSONObject obj : orcResultList) {
            String ocrSysNo = obj.getString("ocrSysNo");
            if ("BD".equals(ocrSysNo)) {
                JSONArray wordsResult = obj.getJSONObject("ocrResult").getJSONObject("result").getJSONArray("words_result");
                for (int i = 0; i < wordsResult.size(); i++) {
                    result.append(wordsResult.getJSONObject(i).getString("words")).append("\n");
                }
            } else if ("AL".equals(ocrSysNo)) {
                String content = obj.getJSONObject("ocrResult").getJSONObject("result").getJSONObject("Data").getString("Content");
                result.append(content);
            } else {
                result.append(obj.getJSONObject("ocrResult").getString("result"));
            }
        }

        return result.toString();
    }

    /**
     * 获取所有页面OCR识别结果
     */
    private List<MultiScanPdfOrcResponse> fetchAllPagesOrc(String filePath, int totalPages) {
        // getOcrSysInfo fills the list with one failure per page when no OCR plugin is available.
        // A non-empty list therefore means that no tasks are submitted and every page counts as
        // failed.
        List<MultiScanPdfOrcResponse> finalResult = Collections.synchronizedList(new ArrayList<>());
        IOcr4Picture iOcr4Picture = getOcrSysInfo(finalResult, totalPages);
        if (finalResult.size() > 0) {
            return finalResult;
        }
        // 创建一个包含所有异步任务的列表
        List<Future<MultiScanPdfOrcResponse>> futures = new ArrayList<>(10);
        for (int page = 1; page <= totalPages; page++) {
            // The lambda needs an effectively final copy of the loop counter.
            int currentPage = page; // 创建 page 的副本
            // One task per page is submitted to ThreadService under FGPTAS_PAGE_OCR, and all pages
            // run concurrently.
            Future<MultiScanPdfOrcResponse> future = ThreadService.submit(() -> fetchSinglePageOrc(filePath, currentPage, iOcr4Picture)
                    , TaskType.FGPTAS_PAGE_OCR);
            futures.add(future);
        }

        // 等待所有异步任务完成并获取结果
        for (Future<MultiScanPdfOrcResponse> future : futures) {
            try {
                // get blocks in submission order. A task that throws is logged and left out, so
                // the list holds fewer results than pages and the success count falls short.
                finalResult.add(future.get());
            } catch (Exception e) {
                log.error("获取OCR识别结果失败", e);
            }
        }

        return finalResult;
    }

    /**
     * 获取指定页面OCR识别结果
     */
    private List<MultiScanPdfOrcResponse> fetchSpecifyPagesOrc(String filePath, List<Integer> pageNumList) {
        // Same flow as fetchAllPagesOrc, limited to the listed page numbers.
        List<MultiScanPdfOrcResponse> finalResult = Collections.synchronizedList(new ArrayList<>());
        IOcr4Picture iOcr4Picture = getOcrSysInfo(finalResult, pageNumList);
        if (finalResult.size() > 0) {
            return finalResult;
        }
        // 创建一个包含所有异步任务的列表
        List<Future<MultiScanPdfOrcResponse>> futures = new ArrayList<>(10);
        for (int i = 0; i < pageNumList.size(); i++) {
            // Declared inside the loop, so each task captures its own page number.
            int page = pageNumList.get(i);
            Future<MultiScanPdfOrcResponse> future = ThreadService.submit(() -> fetchSinglePageOrc(filePath, page, iOcr4Picture)
                    , TaskType.FGPTAS_PAGE_OCR);
            futures.add(future);
        }

        // 等待所有异步任务完成并获取结果
        for (Future<MultiScanPdfOrcResponse> future : futures) {
            try {
                finalResult.add(future.get());
            } catch (Exception e) {
                log.error("获取OCR识别结果失败", e);
            }
        }

        return finalResult;
    }

    /**
     * Asks the plugin for one page; page numbers start at 1.
     */
    private MultiScanPdfOrcResponse fetchSinglePageOrc(String filePath, int page, IOcr4Picture iOcr4Picture) {
        return iOcr4Picture.geMultiScanPdfOrcResult(filePath, page);
    }

    /**
     * 获取OCR系统信息
     */
    private IOcr4Picture getOcrSysInfo(List<MultiScanPdfOrcResponse> finalResult, int totalPages) {
        // Marks every page 1 to totalPages as NO_GENERAL_OCR when no OCR system is configured, or
        // as OCR_INSTANCE_FAILED when its plugin class cannot be instantiated, and returns null in
        // both cases.
        DynamicObject ocrSysInfo = getGeneralOcrInfo();
        if (ocrSysInfo == null) {
            batchSetOcrFailed(finalResult, totalPages, PreProcessError.NO_GENERAL_OCR);
            return null;
        }
        String plugin = ocrSysInfo.getString("plugin");
        IOcr4Picture ocr4Picture = getOcrInstance(plugin);
        if (ocr4Picture == null) {
            batchSetOcrFailed(finalResult, totalPages, PreProcessError.OCR_INSTANCE_FAILED);
            return null;
        }
        log.info(String.format("获取到通用OCR系统编码%s，处理插件：%s", ocrSysInfo.getString("number"), plugin));
        return ocr4Picture;
    }

    /**
     * 获取OCR系统信息
     */
    private IOcr4Picture getOcrSysInfo(List<MultiScanPdfOrcResponse> finalResult, List<Integer> pageNumList) {
        // Does the same as the page-count overload, but marks only the listed pages as failed.
        DynamicObject ocrSysInfo = getGeneralOcrInfo();
        if (ocrSysInfo == null) {
            batchSetOcrFailed(finalResult, pageNumList, PreProcessError.NO_GENERAL_OCR);
            return null;
        }
        String plugin = ocrSysInfo.getString("plugin");
        IOcr4Picture ocr4Picture = getOcrInstance(plugin);
        if (ocr4Picture == null) {
            batchSetOcrFailed(finalResult, pageNumList, PreProcessError.OCR_INSTANCE_FAILED);
            return null;
        }
        log.info(String.format("获取到通用OCR系统编码%s，处理插件：%s", ocrSysInfo.getString("number"), plugin));
        return ocr4Picture;
    }

    /**
     * 批量设置OCR失败状态
     */
    private void batchSetOcrFailed(List<MultiScanPdfOrcResponse> finalResult, int totalPages, PreProcessError error) {
        // Adds one failed response per page 1 to totalPages, each carrying the error's code and
        // message.
        for (int page = 1; page <= totalPages; page++) {
            MultiScanPdfOrcResponse response = new MultiScanPdfOrcResponse();
            response.setSuccess(false);
            response.setPageNum(page);
            response.setErrMsg(error.getErrMsg());
            response.setErrCode(error.getErrCode());
            finalResult.add(response);
        }
    }

    /**
     * 批量设置OCR失败状态
     */
    private void batchSetOcrFailed(List<MultiScanPdfOrcResponse> finalResult, List<Integer> pageNumList, PreProcessError error) {
        // Adds one failed response per listed page number, each carrying the error's code and
        // message.
        for (int i = 0; i < pageNumList.size(); i++) {
            int page = pageNumList.get(i);
            MultiScanPdfOrcResponse response = new MultiScanPdfOrcResponse();
            response.setSuccess(false);
            response.setPageNum(page);
            response.setErrMsg(error.getErrMsg());
            response.setErrCode(error.getErrCode());
            finalResult.add(response);
        }
    }


    /**
     * 获取所使用的通用OCR系统
     */
    private DynamicObject getGeneralOcrInfo() {
        // The ocr_system parameter holds the number of a fgptas_ocrsys_config row. An empty value
        // returns null without querying.
        String ocrSysNo = ParameterConfig.getParameterValue("ocr_system");
        if (StringUtils.isNotEmpty(ocrSysNo)) {
            return QueryServiceHelper.queryOne("fgptas_ocrsys_config", "id,clientid,clientsecret,plugin,number", new QFilter[] {new QFilter("number", QCP.equals, ocrSysNo)});
        }
        return null;
    }

    /**
     * Loads the plugin class by name and calls its no-argument constructor. Any reflection failure
     * is logged and yields null.
     */
    private IOcr4Picture getOcrInstance(String plugin) {
        IOcr4Picture ocr4Picture = null;
        try {
            Class<IOcr4Picture> clazz = (Class<IOcr4Picture>)Class.forName(plugin);
            ocr4Picture = clazz.newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
            log.error("实例化IOcr4Picture异常：" + e.getMessage());
        }
        return ocr4Picture;
    }


    /**
     * 执行审核
     */
    private OperationResult executeAudit(Object pkValue) {
        // The flag is set before the operation runs, so even an audit that throws still triggers
        // the pause in enhance. Exceptions are logged and null is returned.
        try {
            kmAuditStarted = true;
            OperationResult audit = OperationServiceHelper.executeOperate("audit", KM_ENTITY, new Object[]{pkValue});
            log.info(audit.getMessage());
            return audit;
        } catch (Exception e) {
            log.error(e);
        }
        return null;
    }

    /**
     * 执行反审核
     */
    private OperationResult executeUnAudit(Object pkValue) {
        // Clears the flag, but the only caller audits straight afterwards, and that sets it again.
        try {
            kmAuditStarted = false;
            OperationResult audit = OperationServiceHelper.executeOperate("unaudit", KM_ENTITY, new Object[]{pkValue});
            log.info(audit.getMessage());
            return audit;
        } catch (Exception e) {
            log.error(e);
        }
        return null;
    }

    /**
     * 等待几秒钟
     */
    private void waitSeconds(int second) {
        // Clamps the wait to at most 5 seconds: 8 gives 5000 ms and 2 gives 2000 ms. A negative
        // value makes Thread.sleep throw IllegalArgumentException, which is logged.
        second = Math.min(second, 5) * 1000;
        try {
            Thread.sleep(second);
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * 不调用GPT
     */
    @Override
    protected void gptCall() {
        // No model call is made here; the only effect is marking the bill audit NO_ATTACHMENT when
        // there are no attachments of this type.
        if (billAttachPreProcessHelper.getAttachInfosByType(type).isEmpty()) {
            // 同RAG：没有文本附件时附件审核为无附件
            billAudit.set("runtimestatus", FGPTASAuditStatus.NO_ATTACHMENT.getKey());
        }
    }

    @Override
    protected void beforeFinally() {
        // Persists the last changes to modalPreResult in a new transaction and keeps the saved
        // copy.
        modalPreResult = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[] {modalPreResult})[0];
    }
}
