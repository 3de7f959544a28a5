/*
 * Reads attachment templates with their audit elements and builds two model-based steps on them:
 * picking a template for a file, and extracting element values from recognized text. Both steps go
 * through syncCall, which looks up a prompt id by field name in the fgptas_audit_init record and
 * calls the GaiPromptService.syncCall business service with two variables. Template matching sends
 * the candidate list as v1. Extraction first reloads the element groups through
 * getAttachTemplateAuditElementInfo and sends an ordered JSON skeleton as v1. Every public method
 * returns the model reply paired with its request id.
 */
package kd.fi.fgptas.business.audit.attachtemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;
import kd.fi.fgptas.common.enums.AuditElementFieldType;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件模板：审核要素信息，大模型匹配模板和提取审核要素
 */
public class AttachTemplateHelper {

    private static final Log log = LogFactory.getLog(AttachTemplateHelper.class);

    private static final String ENTITY = "fgptas_attachtemplate";

    /**
     * 表头分组编码，其余分组为分录
     */
    private static final String GROUP_HEADER = "header";

    /**
     * 按附件模板查询审核要素，按分组组织
     *
     * @param templateIds 附件模板ID
     * @return key:模板ID，value:{details:[{isEntry, groupNo, groupName, auditElementList:[{elementNo, elementName, fieldType}]}]}
     */
    public static Map<Long, Map<String, Object>> getAttachTemplateAuditElementInfo(Collection<Long> templateIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(templateIds.size());
        // Ids that do not exist are dropped by this query, so they are absent from the returned
        // map rather than mapped to an empty value.
        DynamicObjectCollection exists = QueryServiceHelper.query(ENTITY, "id", new QFilter("id", "in", templateIds).toArray());
        for (DynamicObject exist : exists) {
            DynamicObject template = BusinessDataServiceHelper.loadSingle(exist.get("id"), ENTITY);
            // Maps group number to display name from the template's group field; references whose
            // basedata is empty are skipped.
            Map<String, String> groupNames = new HashMap<>(8);
            for (DynamicObject group : template.getDynamicObjectCollection("auditelementgroup")) {
                DynamicObject groupInfo = group.getDynamicObject("fbasedataid");
                if (groupInfo != null) {
                    groupNames.put(groupInfo.getString("number"), groupInfo.getString("name"));
                }
            }
            // Keeps groups in the order their first entry appears, which becomes the order of
            // details and later of keys in the extraction skeleton.
            Map<String, Map<String, Object>> groups = new LinkedHashMap<>(8);
            for (DynamicObject entry : template.getDynamicObjectCollection("entryentity")) {
                // A blank group number makes the entry a header element; entries with group
                // numbers "", "G1", "", "G1" give two groups, header then G1, with two elements
                // each.
                String groupNo = StringUtils.defaultIfBlank(entry.getString("auditelementgroupno"), GROUP_HEADER);
                Map<String, Object> group = groups.computeIfAbsent(groupNo, no -> {
                    Map<String, Object> g = new HashMap<>(4);
                    g.put("isEntry", !GROUP_HEADER.equals(no));
                    g.put("groupNo", no);
                    // Falls back to the group number when the template lists no name for it.
                    g.put("groupName", groupNames.getOrDefault(no, no));
                    g.put("auditElementList", new ArrayList<Map<String, Object>>());
                    return g;
                });
                Map<String, Object> element = new HashMap<>(4);
                element.put("elementNo", entry.getString("auditelementno"));
                element.put("elementName", entry.getString("auditelementname"));
                String fieldType = AuditElementFieldType.getValueByType(entry.getString("fieldtype"));
                // A field type the enum cannot map comes back empty and is stored as the text
                // type.
                element.put("fieldType", StringUtils.isEmpty(fieldType) ? AuditElementFieldType.TEXT.getValue() : fieldType);
                ((List<Map<String, Object>>) group.get("auditElementList")).add(element);
            }
            Map<String, Object> info = new HashMap<>(2);
            info.put("details", new ArrayList<>(groups.values()));
            result.put(template.getLong("id"), info);
        }
        return result;
    }

    /**
     * 大模型根据图片识别内容匹配附件模板
     *
     * @return (附件模板编码, 大模型请求ID)
     */
    public static Tuple<String, String> getPicTemplateTypeWithGpt(String ocrInfo, String entityNumber) {
        return matchTemplate("prompt_img_clarify", ocrInfo, entityNumber);
    }

    /**
     * 大模型根据文件名匹配附件模板
     *
     * @return (附件模板编码, 大模型请求ID)
     */
    public static Tuple<String, String> getTxtTemplateTypeWithGpt(String fileName, String entityNumber) {
        return matchTemplate("prompt_text_clarify", fileName, entityNumber);
    }

    /**
     * 大模型根据图片识别内容提取审核要素
     *
     * @return (审核要素JSON, 大模型请求ID)
     */
    public static Tuple<String, String> extractPicAndFormatWithGpt(String ocrInfo, long templateId) {
        return extract("prompt_img", ocrInfo, templateId);
    }

    /**
     * 大模型根据知识库检索的文本提取审核要素
     *
     * @return (审核要素JSON, 大模型请求ID)
     */
    public static Tuple<String, String> extractTxtAndFormatWithGpt(String gptTxtInput, long templateId) {
        return extract("prompt_text", gptTxtInput, templateId);
    }

    private static Tuple<String, String> matchTemplate(String promptKey, String input, String entityNumber) {
        // 候选模板：未关联单据或关联了该单据的模板
        DynamicObject[] templates = BusinessDataServiceHelper.load(ENTITY, "number,name,linkbill", null);
        List<String> numbers = new ArrayList<>(templates.length);
        // Each candidate becomes one "number:name" line, and the joined list is sent as v1, while
        // the raw input is passed both as input and as v2.
        StringJoiner candidates = new StringJoiner("\n");
        for (DynamicObject template : templates) {
            DynamicObjectCollection linkBill = template.getDynamicObjectCollection("linkbill");
            boolean linked = linkBill == null || linkBill.isEmpty()
                    || linkBill.stream().anyMatch(l -> StringUtils.equals(l.getString("fbasedataid_id"), entityNumber));
            if (linked) {
                numbers.add(template.getString("number"));
                candidates.add(template.getString("number") + ":" + template.getString("name"));
            }
        }
        Tuple<String, String> answer = syncCall(promptKey, input, candidates.toString(), input);
        String templateNo = StringUtils.trim(answer.item1);
        // If the trimmed reply is not exactly a candidate number, the longest candidate number
        // contained in the raw reply wins, with ties going to the earlier candidate. For
        // candidates "T01" and "T011" and the reply "match T011", "T011" is chosen. If no
        // candidate number is contained, the trimmed reply is kept, so the returned code may not
        // be a candidate.
        if (!numbers.contains(templateNo)) {
            // 回复中包含的最长模板编码
            templateNo = numbers.stream().filter(n -> StringUtils.isNotEmpty(n) && answer.item1.contains(n))
                    .reduce((a, b) -> a.length() >= b.length() ? a : b).orElse(templateNo);
        }
        log.info(String.format("大模型匹配附件模板：%s，requestId：%s", templateNo, answer.item2));
        return new Tuple<>(templateNo, answer.item2);
    }

    private static Tuple<String, String> extract(String promptKey, String input, long templateId) {
        // A missing template and a template without element entries both end in the empty-template
        // exception below.
        Map<String, Object> info = getAttachTemplateAuditElementInfo(Collections.singletonList(templateId)).get(templateId);
        List<Map<String, Object>> details = info == null ? new ArrayList<>() : (List<Map<String, Object>>) info.get("details");
        if (details.isEmpty()) {
            throw new KDException(new ErrorCode(PreProcessError.EMPTY_TEMPLATE.getErrCode(), PreProcessError.EMPTY_TEMPLATE.getErrMsg()));
        }
        // 期望的输出格式：表头要素直接以编码为键，分录分组以分组编码为键输出数组
        JSONObject format = new JSONObject(true);
        // Ordered objects keep group and element order: header element A1 named Amount plus group
        // G1 with element B1 named Item gives {"A1":"Amount","G1":[{"B1":"Item"}]}.
        for (Map<String, Object> group : details) {
            JSONObject elements = new JSONObject(true);
            for (Map<String, Object> element : (List<Map<String, Object>>) group.get("auditElementList")) {
                elements.put((String) element.get("elementNo"), element.get("elementName"));
            }
            if ((Boolean) group.get("isEntry")) {
                JSONArray rows = new JSONArray();
                rows.add(elements);
                format.put((String) group.get("groupNo"), rows);
            } else {
                format.putAll(elements);
            }
        }
        Tuple<String, String> answer = syncCall(promptKey, input, format.toJSONString(), input);
        String llmValue = answer.item1;
        // The reply may wrap the JSON in other text, so the span from the first opening brace to
        // the last closing brace is cut out and re-serialized; with no such span, or on a parse
        // failure, the reply is returned unchanged.
        int begin = llmValue.indexOf('{');
        int end = llmValue.lastIndexOf('}');
        if (begin >= 0 && end > begin) {
            try {
                llmValue = JSON.parseObject(llmValue.substring(begin, end + 1)).toJSONString();
            } catch (Exception e) {
                log.warn("大模型提取的审核要素不是JSON：" + llmValue);
            }
        }
        return new Tuple<>(llmValue, answer.item2);
    }

    /**
     * 以附件审核初始化中的提示词调用GPT
     *
     * @return (大模型回复, 请求ID)
     */
    private static Tuple<String, String> syncCall(String promptKey, String input, String v1, String v2) {
        // Queries without a filter; a missing record or an unset prompt gives id 0 and stops here
        // with an unexpected-error code that names the field.
        DynamicObject init = QueryServiceHelper.queryOne("fgptas_audit_init", promptKey + ".id", null);
        long promptId = init == null ? 0L : init.getLong(promptKey + ".id");
        if (promptId == 0L) {
            throw new KDException(AuditErrorCode.UNEXPECTED_ERROR_BUILDER.apply("fgptas_audit_init." + promptKey + " is not configured"));
        }
        Map<String, String> variableMap = new HashMap<>(4);
        variableMap.put("v1", v1);
        variableMap.put("v2", v2);
        Object gptResult = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "syncCall",
                new Object[]{promptId, input, variableMap});
        // The result type is not known here, so it is turned into JSON and parsed back to read its
        // fields by name.
        String jsonString = JSON.toJSONString(gptResult);
        JSONObject gptJsonObject = JSON.parseObject(jsonString);
        // Any errCode other than the string "0", or a result that does not parse, is logged with
        // the full response and raised as an unexpected error.
        if (gptJsonObject == null || !"0".equals(gptJsonObject.getString("errCode"))) {
            log.error(promptKey + ", gptcall response:" + jsonString);
            throw new KDException(AuditErrorCode.UNEXPECTED_ERROR_BUILDER.apply("GaiPromptService.syncCall:" + jsonString));
        }
        String llmValue = FGPTASAuditHelper.renderLLMValue(gptJsonObject.getJSONObject("data").getString("llmValue"));
        return new Tuple<>(llmValue, gptJsonObject.getString("requestId"));
    }
}
