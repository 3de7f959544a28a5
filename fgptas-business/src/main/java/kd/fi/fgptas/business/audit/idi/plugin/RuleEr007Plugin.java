/*
 * Decides whether the expense items on hotel folio attachments comply, by checking a rule
 * library's configuration against the document and the structuring results of its attachments.
 * process runs a fixed chain of gates, each of which can return early. The document's entity must
 * be linked to the library, and templates must be linked. The mappings must yield at least one
 * template path, and every attachment of a mapped template must be structured. It then walks each
 * attachment's JSON along the mapped dotted path, collects item texts per attachment name and runs
 * them through KeyWordHelper against the configured libraries.
 */
package kd.fi.fgptas.business.audit.idi.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.idi.util.KeyWordHelper;
import kd.sdk.fi.fgptas.extpoint.decision.DecisionResultItem;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoExecutionPlugin;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 酒店水单消费项目检查：提取附件结构化数据中的消费项目，命中关键词&敏感词库则不合规
 */
public class RuleEr007Plugin implements RuleRepoExecutionPlugin {
    private final static Log log = LogFactory.getLog(RuleEr007Plugin.class);
    private static final String RESOURCE = "fi-fgptas-business";

    @Override
    public DecisionResultItem process(RuleRepoParam parameter, DynamicObject ruleRepo, DynamicObject modalPre) {
        log.info("入参：" + SerializationUtils.toJsonString(parameter));

        // 1.判断单据是否匹配
        String entityNumber = parameter.getEntityNumber();
        DynamicObjectCollection ruleRepoBills = ruleRepo.getDynamicObjectCollection("multi_bill");
        // Membership uses equals, so a bill matches only when its primary key value equals the
        // entity number string.
        Set<Object> objects = ruleRepoBills.stream()
                .map(en -> en.getDynamicObject("fbasedataid").getPkValue())
                .collect(Collectors.toSet());
        // One miss message is shared by every "not hit" exit below.
        String missText = String.format(ResManager.loadKDString("%1$s：未命中", "DecisionResultItem_0", RESOURCE), parameter.getDescript());
        if (!objects.contains(entityNumber)) {
            log.info(String.format("规则库[%s]的关联单据%s不包含这个单据[%s]，检查结果为未命中", ruleRepo.getString("name"), objects, entityNumber));
            return DecisionResultItem.buildMiss(missText);
        }
        // 2.判断规则库是否关联模板
        DynamicObjectCollection templates = ruleRepo.getDynamicObjectCollection("multi_template");
        if (templates == null || templates.isEmpty()) {
            log.info(String.format("规则库[%s]没有关联模板，检查结果为未命中", ruleRepo.getString("name")));
            return DecisionResultItem.buildMiss(missText);
        }
        // 3.解析词条和库的配置
        // 3.1.获取消费项目
        long consumeProject = 2176249264873682944L;
        List<Long> libs = new ArrayList<>(10);
        // 附件模板ID和附件模板对应词条取值路径的映射关系
        Map<Long, String> t1Tag = new HashMap<>(templates.size());
        DynamicObjectCollection ruleRepoMappings = ruleRepo.getDynamicObjectCollection("rule_mapping");
        // Only rows whose rule_field_id equals consumeProject count. Attachment-template rows map
        // the template id from primary_key to a dotted JSON path. Keyword-library rows add a
        // library id parsed from field_mapping_v. A later row with the same template id overwrites
        // the earlier path.
        for (DynamicObject ruleRepoMapping : ruleRepoMappings) {
            long ruleField = ruleRepoMapping.getLong("rule_field_id");
            String type = ruleRepoMapping.getString("type");
            String pk = ruleRepoMapping.getString("primary_key");
            String mapping = ruleRepoMapping.getString("field_mapping_v");
            if (consumeProject == ruleField && "fgptas_attachtemplate".equals(type)) {
                // 待提取的消费项目
                long l = NumberUtils.toLong(pk, 0L);
                // toLong yields 0 for null, empty or non-numeric text, so such rows are logged and
                // skipped instead of stopping the check.
                if (l == 0L) {
                    log.warn(String.format("规则库[%s]存在脏数据，附件模板主键值[%s]不是长整型", ruleRepo.getString("name"), pk));
                    continue;
                }
                t1Tag.put(l, mapping);
            } else if (consumeProject == ruleField && "idi_keyword_library".equals(type)) {
                // 关键词&敏感词库
                long l = NumberUtils.toLong(mapping, 0L);
                libs.add(l);
            }
        }
        // With no template path nothing can be extracted, so this is reported as an error rather
        // than a miss; an empty libs list is not checked here.
        if (t1Tag.isEmpty()) {
            log.info(String.format("规则库[%s]配置异常[%s]，检查结果为错误", ruleRepo.getString("name"), t1Tag));
            String err = ResManager.loadKDString("规则库配置异常", "DecisionResultItem_1", RESOURCE);
            return DecisionResultItem.buildErr(err);
        }

        // 4.匹配附件模板
        DynamicObjectCollection attachDatas = modalPre.getDynamicObjectCollection("entryentity");
        boolean existTargetTemplate = attachDatas.stream()
                .anyMatch(data -> t1Tag.containsKey(data.getLong("attachtemplate_id")));
        if (!existTargetTemplate) {
            log.info("不存在附件模板。");
            return DecisionResultItem.buildMiss(missText);
        } else {
            // 5.判断是否完成了结构化
            boolean existFail = attachDatas.stream()
                    .anyMatch(data -> t1Tag.containsKey(data.getLong("attachtemplate_id")) &&
                            !"1".equals(data.getString("auditelementstatus")));
            if (existFail) {
                log.info("存在未能结构化成功的数据。");
                return DecisionResultItem.buildMiss(missText);
            }
        }
        // 6.提取结构化词条
        Map<String, Set<String>> attDataNameMap = new HashMap<>(16);
        try {
            for (Map.Entry<Long, String> ctt : t1Tag.entrySet()) {
                Long templateId = ctt.getKey();

                // 解析 路径
                String[] paths = ctt.getValue().split("\\.");
                int lastIndex = paths.length - 1;
                for (DynamicObject attachData : attachDatas) {
                    // templateId is a Long and is unboxed to compare with the primitive id.
                    if (templateId != attachData.getLong("attachtemplate_id")) {
                        // 附件模板ID不一致，跳过
                        continue;
                    }
                    // 解析结果，取值城市
                    String result = attachData.getString("auditelementresult_tag");

                    String attachName = attachData.getString("attachname");

                    JSONObject jsonObject = JSONObject.parseObject(result);
                    JSONArray jsonArray = null;
                    // 根据路径解析json
                    for (int i = 0; i < lastIndex - 1; i++) {
                        jsonObject = jsonObject.getJSONObject(paths[i]);
                    }
                    jsonArray = lastIndex > 0 ? jsonObject.getJSONArray(paths[lastIndex - 1]) : null;
                    if (jsonArray != null) {
                        for (Object obj : jsonArray) {
                            if (obj instanceof JSONObject) {
                                // 如果是json对象，则解析最后的路径
                                String cityName = ((JSONObject) obj).getString(paths[paths.length - 1]);
                                // A blank value in any element ends the whole check as a miss,
                                // even if other items were already collected.
                                if (StringUtils.isBlank(cityName)) {
                                    // 如果没有这个字段，直接判断未命中（没办法分析了）
                                    log.info(String.format("存在结构化数据%s对应的字段%s没有值。", result, ctt.getValue()));
                                    return DecisionResultItem.buildMiss(missText);
                                }

                                Set<String> nameSet = attDataNameMap.getOrDefault(attachName, new HashSet<>(10));
                                nameSet.add(cityName);
                                attDataNameMap.put(attachName, nameSet);

                            }
                        }
                        // Elements that are not JSON objects are ignored; once an array is found,
                        // this attachment is finished.
                        continue;
                    }

                    // Reached only when no array was found; the whole mapping string is read as
                    // one key of the object reached above.
                    String cityName = jsonObject.getString(ctt.getValue());
                    if (StringUtils.isBlank(cityName)) {
                        // 如果没有这个字段，直接判断未命中（没办法分析了）
                        log.info(String.format("存在结构化数据%s对应的字段%s没有值。", result, ctt.getValue()));
                        return DecisionResultItem.buildMiss(missText);
                    }

                    Set<String> nameSet = attDataNameMap.getOrDefault(attachName, new HashSet<>(10));
                    nameSet.add(cityName);
                    attDataNameMap.put(attachName, nameSet);
                }
            }
        } catch (Exception e) {
            // Any failure while walking the JSON, such as a null intermediate object or an
            // unparsable result, yields a miss rather than an error.
            log.error("提取结构化数据异常", e);
            return DecisionResultItem.buildMiss(missText);
        }
        log.info("酒店水单消费明细项目：" + JSONObject.toJSONString(attDataNameMap));

        // 可能有多个附件的项目存在不合规，这里保存不合规的附件名称列表，最后一并返回
        Set<String> failAttachNames = new HashSet<>(16);

        boolean finalResult = true;
        for (Map.Entry<String, Set<String>> entry : attDataNameMap.entrySet()) {
            Set<String> valueList = entry.getValue();
            boolean attachResult = true;
            for (String text : valueList) {
                // Library ids are deduplicated before each call; a non-empty returned list means
                // the text hit a keyword.
                List<String> detectResult = KeyWordHelper.detect(text, parameter.getDecisionPk(),
                        libs.stream().distinct().collect(Collectors.toList()));
                if (!detectResult.isEmpty()) {
                    attachResult = false;
                    log.info(text + "触发敏感词：" + detectResult);
                    // 不合规的附件名称
                    failAttachNames.add(entry.getKey());
                    // One hit is enough to mark the attachment non-compliant, so its remaining
                    // items are not checked.
                    break;
                }
            }
            finalResult = finalResult && attachResult;
        }
        // The check fails as soon as any single attachment failed, and only the failing attachment
        // names are returned.
        if (!finalResult) {
            // 有敏感词，不合规，退出
            DecisionResultItem resultItem = DecisionResultItem.buildFail(
                    ResManager.loadKDString("酒店水单的消费项目不合规", "RuleEr007Plugin_1", RESOURCE));
            resultItem.setFileNames(failAttachNames.toArray(new String[0]));
            return resultItem;
        }
        DecisionResultItem resultItem = DecisionResultItem.buildSuccess(
                ResManager.loadKDString("酒店水单的消费项目合规", "RuleEr007Plugin_0", RESOURCE));
        // Success lists every attachment name that was collected. If no items were collected, for
        // example because the arrays held no objects, the map is empty and success carries no
        // names.
        resultItem.setFileNames(attDataNameMap.keySet().toArray(new String[0]));
        return resultItem;
    }

}
