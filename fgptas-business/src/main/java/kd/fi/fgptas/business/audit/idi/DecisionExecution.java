/*
 * Runs one audit decision for a bill and keeps its outcome in an fgptas_decision record. The
 * decision is made either by a large-language-model prompt or by a rule-repository plugin class,
 * chosen by the llm flag. execute checks the parameters and looks up any stored decision by bill,
 * decision key and schema. It reuses that stored result unless a refresh is requested or no record
 * exists. A fresh run first loads the modal-pre record into the modalPre field, which the
 * attachment summary and the plugin then read. The LLM path passes its prompt input and raw
 * response through the input/output thread-locals, which execute copies into the record and then
 * clears.
 */
package kd.fi.fgptas.business.audit.idi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.attachtemplate.AuditTemplateUtil;
import kd.fi.fgptas.business.audit.idi.util.ParameterConfig;
import kd.fi.fgptas.business.enums.ModalPreStatus;
import kd.fi.fgptas.common.helper.DynamicObjectUtil;
import kd.fi.fgptas.common.mock.Service4MockLLMInvoke;
import kd.sdk.fi.fgptas.extpoint.decision.DecisionResultItem;
import kd.sdk.fi.fgptas.extpoint.decision.FGPTASDecisionParam;
import kd.sdk.fi.fgptas.extpoint.decision.HoverContent;
import kd.sdk.fi.fgptas.extpoint.decision.LLMDecisionParam;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoExecutionPlugin;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Each fresh run overwrites modalPre, so concurrent execute calls on one instance would share that
 * field.
 */
public class DecisionExecution {
    private static final Log log = LogFactory.getLog(DecisionExecution.class);
    private static final String RESOURCE = "fi-fgptas-business";

    /**
     * 输入、输出存入决策表字段
     */
    public static final ThreadLocal<String> input = ThreadLocal.withInitial(() -> "");
    /**
     * Both thread-locals start as an empty string on each thread. execute removes them in its
     * finally block so the next call on the same thread does not write stale text. The static
     * executeLLMDecision sets them but never clears them.
     */
    public static final ThreadLocal<String> output = ThreadLocal.withInitial(() -> "");

    /**
     * Stays null until checkModalPreResult runs during a fresh execution; loadAttTemplate and
     * plugin.process depend on it.
     */
    protected DynamicObject modalPre;
    /**
     * Picks both the parameter class to deserialize into and the execution path; set it through
     * setLlm before calling execute.
     */
    protected boolean llm;

    public DecisionResultItem execute(String parameterJson) {

        log.info("调用参数：" + parameterJson);

        FGPTASDecisionParam decisionParam = SerializationUtils.fromJsonString(parameterJson,
                llm ? LLMDecisionParam.class : RuleRepoParam.class);

        // A zero bill or schema id, or a blank entity number or decision key, is rejected before
        // any query runs.
        if (decisionParam.getBillId() == 0L
                || StringUtils.isBlank(decisionParam.getEntityNumber())
                || decisionParam.getSchemaId() == 0L
                || StringUtils.isBlank(decisionParam.getDecisionPk())) {
            return DecisionResultItem.buildErr("parameter is invalid: " + parameterJson);
        }

        DynamicObject decision = loadDecision(decisionParam);

        //如果参数的刷新字段为false且运行结果不为空，直接返回
        if (decisionParam.isRefresh() || decision == null) {

            try {
                long billId = decisionParam.getBillId();
                String entityNumber = decisionParam.getEntityNumber();
                // Must run before either execution path because it fills modalPre; a missing
                // record or one still in progress ends the call with a message.
                String errorMsg = checkModalPreResult(billId, entityNumber);
                if (StringUtils.isNotBlank(errorMsg)) {
                    return DecisionResultItem.buildErr(errorMsg);
                }

                // An existing record is reused so a refresh updates the same row. newDecision
                // seeds input_text_tag with the raw parameter JSON, which the thread-local value
                // replaces only when that value is non-blank.
                decision = decision != null ? decision : newDecision(parameterJson, decisionParam);

                DecisionResultItem result = llm
                        ? executeLLMDecision((LLMDecisionParam) decisionParam, decision)
                        : executeRuleRepoPlugin((RuleRepoParam) decisionParam, decision);

                String inputString = input.get();
                String outputString = output.get();
                // The rule-repository path never sets these thread-locals. Its output_text_tag
                // therefore keeps what executeRuleRepoPlugin wrote, and its input keeps the
                // earlier value.
                if (StringUtils.isNotBlank(inputString)) {
                    decision.set("input_text_tag", inputString);
                }
                if (StringUtils.isNotBlank(outputString)) {
                    decision.set("output_text_tag", outputString);
                }
                decision.set("exec_status", result.getStatus());
                decision.set("show_text_tag",result.getShowText());
                // show_text takes the parameter's description, not the result text. On the LLM
                // path this description becomes the returned show text, while the model's text is
                // moved into hover content.
                decision.set("show_text", decisionParam.getDescript());
                decision.set("traceid", RequestContext.get().getTraceId());
                decision.set("chat_session", result.getRequestId());

                // The save happens before the result text is rewritten, so the values read back
                // below are the ones just stored.
                SaveServiceHelper.save(new DynamicObject[]{decision});

                if (llm) {
                    result.setShowText(decision.getString("show_text"));
                    result.setHoverContents(buildHoverContents(decision.getString("show_text_tag")));
                } else {
                    result.setShowText(decision.getString("show_text_tag"));
                }
                setLLMParti(result, decision);
                return result;
            } catch (Exception e) {
                throw e;
            } finally {
                // Runs on both success and exception, so no captured prompt or response outlives
                // this call.
                input.remove();
                output.remove();
            }
        }

        DecisionResultItem result = new DecisionResultItem();
        if (llm) {
            result.setShowText(decision.getString("show_text"));
            result.setHoverContents(buildHoverContents(decision.getString("show_text_tag")));
        } else {
            String execStatus = decision.getString("exec_status");
            // For green or alarming rule results, output_text_tag holds the serialized result,
            // which is returned whole; this skips setLLMParti and the log. Other statuses may hold
            // a stack trace there, so only the show text and status are rebuilt.
            if ("green".equals(execStatus) || "alarming".equals(execStatus)) {
                String outputTextTag = decision.getString("output_text_tag");
                return SerializationUtils.fromJsonString(outputTextTag, DecisionResultItem.class);
            }
            result.setShowText(decision.getString("show_text_tag"));
        }
        result.setStatus(decision.getString("exec_status"));
        setLLMParti(result, decision);
        log.info("返回结果：" + SerializationUtils.toJsonString(result));
        return result;
    }

    /**
     * Wraps a non-blank tag as a single TEXT item inside a one-element outer list; a blank tag
     * gives an empty outer list.
     */
    private List<List<HoverContent>> buildHoverContents(String showTextTag) {
        List<List<HoverContent>> hoverContents = new ArrayList<>(1);
        if (StringUtils.isNotBlank(showTextTag)) {
            HoverContent hoverContent = new HoverContent(HoverContent.ContentType.TEXT, showTextTag);
            List<HoverContent> list = new ArrayList<>(1);
            list.add(hoverContent);
            hoverContents.add(list);
        }
        return hoverContents;
    }

    private DecisionResultItem executeRuleRepoPlugin(RuleRepoParam parameter, DynamicObject decision) {

        long ruleRepoId = parameter.getRuleRepoId();
        DynamicObject ruleRepo = BusinessDataServiceHelper.loadSingle("fgptas_rule_repo", new QFilter("id", "=", ruleRepoId).toArray());

        if (ruleRepo == null) {
            return DecisionResultItem.buildErr(ResManager.loadKDString("规则库不存在", "DecisionExecution_5", RESOURCE, new Object[0]));
        }
        String pluginName = ruleRepo.getString("plugin");

        // This error result is returned if loading, instantiating or running the plugin throws.
        // Because Throwable is caught, errors as well as exceptions are turned into a stored stack
        // trace instead of propagating.
        DecisionResultItem result = DecisionResultItem.buildErr(ResManager.loadKDString("AI检查异常", "DecisionExecution_2", RESOURCE, new Object[0]));
        try {
            // The class name comes from the rule repository's plugin field; newInstance needs an
            // accessible no-argument constructor.
            Class<?> aClass = Class.forName(pluginName);
            RuleRepoExecutionPlugin plugin = (RuleRepoExecutionPlugin) aClass.newInstance();
            result = plugin.process(parameter, ruleRepo, this.modalPre);
            decision.set("output_text_tag", SerializationUtils.toJsonString(result));
        } catch (Throwable e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            decision.set("output_text_tag", sw.toString());
        }
        return result;
    }

    private DecisionResultItem executeLLMDecision(LLMDecisionParam parameter, DynamicObject decision) {

        decision.set("llm", true);
        // setLLMParti caps the status at 5, so this marks the highest participation level
        // reported.
        decision.set("llmparticipatestatus", "5");

        long billId = parameter.getBillId();
        String billType = parameter.getEntityNumber();
        String billSummary = "";    // 单据摘要
        // Without bill fields the summary stays empty but the call still proceeds.
        if (parameter.getBillFields() != null) {
            String multiField = String.join(",", parameter.getBillFields());
            billSummary = DynamicObjectUtil.toDisplayName(multiField, billType, billId);
        }
        String attachSummary = loadAttTemplate(parameter);
        // loadAttTemplate returns null when any selected entry has a status other than 1 or 2, and
        // an empty string when no entry matches; both cases stop here.
        if (StringUtils.isBlank(attachSummary)) {

            log.error("参数：" + SerializationUtils.toJsonString(parameter) + ":审核要素为空");
            return DecisionResultItem.buildErr(ResManager.loadKDString("AI解析异常", "DecisionExecution_1", RESOURCE, new Object[0]));
        }
        return executeLLMDecision(billSummary, attachSummary, parameter.getPromptId(), parameter.getRule());
    }

    /**
     * The prompt variables v1 and v2 receive the bill summary and the attachment summary. The
     * result starts as the generic error and changes only when a response with errCode "0" parses
     * successfully.
     */
    public static DecisionResultItem executeLLMDecision(String billSummary, String attachSummary, long promptId, String rule) {
        DecisionResultItem result = DecisionResultItem.buildErr(ResManager.loadKDString("AI检查异常", "DecisionExecution_2", RESOURCE, new Object[0]));
        Map<String, String> variableMap = new HashMap<>(8);
        variableMap.put("v1", billSummary);
        variableMap.put("v2", attachSummary);

        Object[] params = new Object[]{promptId, rule, variableMap};
        DynamicObject prompt = QueryServiceHelper.queryOne("gai_prompt", "number", new QFilter[]{new QFilter("id", "=", promptId)});
        if (prompt == null) {
            log.error(promptId + "提示词不存在");
            return result;
        }
        String number = prompt.getString("number");
        // Input is recorded only after the prompt is found, so a missing prompt leaves the
        // record's earlier input_text_tag in place.
        input.set(SerializationUtils.toJsonString(params));

        Object gptResult = Service4MockLLMInvoke.invokePromptService(number, rule, variableMap);
        log.info(rule + ", gptcall response:" + gptResult);
        if (gptResult == null) {
            return result;
        }
        // Round-tripping through fastjson turns any returned object into a JSONObject; that raw
        // JSON is kept as the output.
        String llmResultJson = JSON.toJSONString(gptResult);
        JSONObject gptJsonObject = JSON.parseObject(llmResultJson);
        output.set(llmResultJson);

        // errCode is compared with the string "0"; any other code returns the default error,
        // though output still holds the response.
        if ("0".equals(gptJsonObject.get("errCode"))) {

            String llmValue = ((Map<String, String>) gptJsonObject.get("data")).get("llmValue") + "";
            llmValue = FGPTASAuditHelper.renderLLMValue(llmValue);
            try {
                // Keeps the text from the first "{" to the last "}". For example, a reply of 'json
                // {"pass":true,"result":"ok"} end' becomes '{"pass":true,"result":"ok"}'. With no
                // brace, begin and end are -1 and substring throws, which the catch below handles.
                int begin = llmValue.indexOf("{");
                int end = llmValue.lastIndexOf("}");
                llmValue = llmValue.substring(begin, end + 1);

                JSONObject jobj = JSONObject.parseObject(llmValue);
                String text = jobj.getString("result");
                // getBooleanValue yields false when pass is absent, so such a reply is built as a
                // failure.
                boolean pass = jobj.getBooleanValue("pass");
                String requestId = gptJsonObject.getString("requestId");
                result = pass ? DecisionResultItem.buildSuccess(text, requestId) : DecisionResultItem.buildFail(text, requestId);
            } catch (Throwable e) {
                log.error("解析llm返回值报错", e);
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                // The stack trace is appended to the raw response so the stored output shows both
                // the response and the parse error.
                output.set(llmResultJson + "\n" + sw);
                return result;
            }
        }
        return result;
    }

    /**
     * A non-numeric status falls back to 4 and larger numbers are capped at 5: "7" gives 5, "abc"
     * gives 4, "3" stays 3. A null status or null record leaves the result unchanged.
     */
    private static void setLLMParti(DecisionResultItem result, DynamicObject decision) {
        if (decision != null) {
            String parti = decision.getString("llmparticipatestatus");

            if (parti != null) {
                int min = Math.min(NumberUtils.toInt(parti, 4), 5);
                result.setLlmParticipateStatus(min + "");
            }
        }
    }

    private DynamicObject loadDecision(FGPTASDecisionParam parameter) {
        QFilter[] qfs = new QFilter[]{new QFilter("billid", "=", parameter.getBillId()), new QFilter("did", "=", parameter.getDecisionPk()), new QFilter("schema", "=", parameter.getSchemaId())};
        return BusinessDataServiceHelper.loadSingle("fgptas_decision", qfs);
    }

    /**
     * The record is only built here; execute saves it after the run.
     */
    private DynamicObject newDecision(String parameterJson, FGPTASDecisionParam parameter) {
        DynamicObject decision = BusinessDataServiceHelper.newDynamicObject("fgptas_decision");
        decision.set("billid", parameter.getBillId());
        decision.set("traceid", RequestContext.get().getTraceId());
        decision.set("input_text_tag", parameterJson);
        decision.set("schema", parameter.getSchemaId());
        decision.set("did", parameter.getDecisionPk());
        return decision;
    }

    /**
     * Each selected entry, in entryentity order, adds three lines: attachment name, template name
     * and the displayed element result. A single entry outside status 1 or 2 aborts the whole
     * summary with null.
     */
    private String loadAttTemplate(LLMDecisionParam parameter) {
        Set<Long> templateIds = parameter.getTemplateIds().stream().collect(Collectors.toSet());
        DynamicObjectCollection entryEntity = modalPre.getDynamicObjectCollection("entryentity");
        List<DynamicObject> targetTemplates = entryEntity.stream()
                .filter((ee) -> templateIds.contains(ee.getLong("attachtemplate_id"))).collect(Collectors.toList());
        StringJoiner sj = new StringJoiner("\n");
        // Only the literal "false", in any case, hides empty fields; any other value, including
        // null, shows them.
        String checkTemplateFieldsControl = ParameterConfig.getParameterValue("gptAllAttachmentFieldAtNull");
        Map<String, List<String>> checkTemplateMapFields = parameter.getCheckTemplateMapFields();
        for (DynamicObject targetTemplate : targetTemplates) {
            String status = targetTemplate.getString("auditelementstatus");
            if ("1".equals(status) || "2".equals(status)) {
                sj.add(targetTemplate.getString("attachname"));
                sj.add(targetTemplate.getDynamicObject("attachtemplate").getString("name"));
                String result = targetTemplate.getString("auditelementresult_tag");

                if (checkTemplateMapFields != null && checkTemplateMapFields.size() > 0) {
                    // The field map is looked up with the template id as a string. A template with
                    // no listed fields sends all fields unless the control value is "false".
                    List<String> checkTemplateFields = checkTemplateMapFields.get(targetTemplate.getString("attachtemplate_id"));
                    boolean allFields = false;
                    if (showEmptyFields(checkTemplateFieldsControl) && CollectionUtils.isEmpty(checkTemplateFields)) {
                        // 传全部要素
                        allFields = true;
                    }
                    result = filterResult(result, checkTemplateFields, allFields, status);
                } else {
                    // Without a field map, a status 1 result is dropped only when the control
                    // value is "false".
                    if (!showEmptyFields(checkTemplateFieldsControl) && "1".equals(status)) {
                        result = "";
                    }
                }
                String s = AuditTemplateUtil.toDisplayName(result, targetTemplate.getLong("attachtemplate_id"));
                sj.add(s);
            } else {
                return null;
            }

        }
        return sj.toString();
    }


    /**
     * 是否显示空字段
     */
    private boolean showEmptyFields(String checkTemplateFieldsControl) {
        // Null or any text other than "false", compared without case, counts as showing empty
        // fields.
        if (FALSE.equalsIgnoreCase(checkTemplateFieldsControl)) {
            return false;
        }
        return true;
    }

    private static final String FALSE = "false";

    /**
     * The checks run in order. allFields returns the text unchanged. An empty field list returns
     * "" for status 1 and the unchanged text otherwise. Otherwise the JSON is parsed, filtered and
     * pretty-printed; if parsing fails, the original text is returned.
     */
    public String filterResult(String result, List<String> checkTemplateFields, boolean allFields, String status) {
        log.info("附件要素信息过滤，参数：{},{},{},{}", result, checkTemplateFields, allFields, status);
        if (allFields) {
            return result;
        }
        if (CollectionUtils.isEmpty(checkTemplateFields)) {
            if ("1".equals(status)) {
                return "";
            } else {
                return result;
            }
        }

        ObjectMapper mapper = new ObjectMapper();

        try {
            JsonNode jsonNode = filterJson(mapper.readTree(result), checkTemplateFields);

            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonNode);
        } catch (JsonProcessingException jsonProcessingException) {
            log.error("附件要素信息过滤异常", jsonProcessingException);
        }
        return result;
    }


    /**
     * 传入一个JsonNode和一个字段名称集合，返回一个JsonNode，仅包含传入的字段名称，其他字段去除
     */
    protected JsonNode filterJson(JsonNode source, List<String> fields) {
        // The result is always an ObjectNode. Fields are dot-joined paths from the root, and array
        // indexes add nothing to a path.
        ObjectNode result = new ObjectMapper().createObjectNode();
        Set<String> fieldSet = new HashSet<>(fields);
        processNode(source, result, fieldSet, Collections.emptyList());
        return result;
    }


    /**
     * Only object keys whose full path is listed are kept, and only arrays are descended into. An
     * unlisted nested object is dropped even if a deeper path is listed. Example: source
     * {"name":"x","items":[{"amt":1,"memo":"m"}],"other":2} with fields {name, items.amt}. Here
     * "name" matches, "items" recurses with the path [items], and each element keeps only
     * items.amt. The result is {"name":"x","items":[{"amt":1}]}.
     */
    private void processNode(JsonNode source, JsonNode target, Set<String> fields, List<String> parentPath) {
        if (source.isObject()) {
            ObjectNode targetObject = (ObjectNode) target;
            Iterator<Map.Entry<String, JsonNode>> fieldsIter = source.fields();

            while (fieldsIter.hasNext()) {
                Map.Entry<String, JsonNode> entry = fieldsIter.next();
                String fieldName = entry.getKey();
                JsonNode node = entry.getValue();

                // 构建当前完整路径
                List<String> currentPath = new ArrayList<>(parentPath);
                currentPath.add(fieldName);
                String fullPath = String.join(".", currentPath);

                if (fields.contains(fullPath)) {
                    // 直接保留字段（无论类型）
                    targetObject.set(fieldName, node);
                } else if (node.isArray()) {
                    ArrayNode newTarget = new ObjectMapper().createArrayNode();
                    targetObject.set(fieldName, newTarget);
                    processNode(node, newTarget, fields, currentPath);
                }
            }
        } else if (source.isArray()) {
            // An array nested directly inside an array, or an array at the root, has an ObjectNode
            // target and is written under the key "". A root array therefore yields {"":[...]}.
            ArrayNode targetArray = target instanceof ArrayNode ?
                    (ArrayNode) target : ((ObjectNode) target).putArray("");

            for (int i = 0; i < source.size(); i++) {
                JsonNode item = source.get(i);
                // Every element yields an object, so scalars and unmatched items become {} entries
                // and the array keeps its length.
                ObjectNode newItem = new ObjectMapper().createObjectNode();
                processNode(item, newItem, fields, parentPath);
                targetArray.add(newItem);
            }
        }
    }


    /**
     * The modal-pre record is found by bill id and entity number and assigned to modalPre even
     * when a message is returned. A null return means a fresh run may proceed.
     */
    private String checkModalPreResult(long billId, String entityNumber) {
        QFilter[] qf = new QFilter[]{new QFilter("billid", "=", billId), new QFilter("entityobject", "=", entityNumber)};
        this.modalPre = BusinessDataServiceHelper.loadSingle("fgptas_modal_pre_new", qf);
        if (this.modalPre == null) {
            return ResManager.loadKDString("AI解析异常", "DecisionExecution_1", RESOURCE, new Object[0]);
        } else {
            String statusString = this.modalPre.getString("status");
            if (ModalPreStatus.DOING.getStatus().equals(statusString)) {
                return ResManager.loadKDString("AI解析中", "DecisionExecution_0", RESOURCE, new Object[0]);
            }
        }
        return null;
    }

    /**
     * Must be set before execute; it cannot change between deserializing the parameters and
     * casting them.
     */
    public void setLlm(boolean llm) {
        this.llm = llm;
    }

}
