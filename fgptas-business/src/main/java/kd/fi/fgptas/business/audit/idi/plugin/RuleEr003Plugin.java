/*
 * Checks the vehicle type read from recognised attachments against configured keyword libraries,
 * and fails any attachment whose value produces a detection hit. The process method reads the
 * repository's bill list, attachment templates and rule_mapping rows. Rows under one fixed rule
 * field supply either a template-to-JSON-path mapping or a keyword library id. Values are pulled
 * from the modalPre entry rows, passed through NameParser.cityName, grouped by attachment name and
 * sent to KeyWordHelper.detect. Unrelated bills and unusable attachment data give a miss; a
 * missing template mapping gives an error.
 */
package kd.fi.fgptas.business.audit.idi.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.fi.fgptas.business.audit.idi.util.NameParser;
import kd.sdk.fi.fgptas.extpoint.decision.DecisionResultItem;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoExecutionPlugin;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 网约车车型符合规定
 *
 */
public class RuleEr003Plugin implements RuleRepoExecutionPlugin {

    private static final Log log = LogFactory.getLog(RuleEr003Plugin.class);

    /**
     * Resource project name for each ResManager.loadKDString lookup in this class.
     */
    private static final String RESOURCE = "fi-fgptas-business";

    @Override
    public DecisionResultItem process(RuleRepoParam parameter, DynamicObject ruleRepo, DynamicObject modalPre) {

        log.info("入参：" + SerializationUtils.toJsonString(parameter));

        String entityNumber = parameter.getEntityNumber();

        DynamicObjectCollection ruleRepoBills = ruleRepo.getDynamicObjectCollection("multi_bill");
        Set<Object> objects = ruleRepoBills.stream().map(en -> en.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());

        String missText = String.format(
                ResManager.loadKDString("%1$s：未命中", "DecisionResultItem_0", RESOURCE)
                , parameter.getDescript());

        // 1. 模型所关联的单据类型
        if(!objects.contains(entityNumber)){
            log.info(String.format("规则库[%s]的关联单据%s不包含这个单据[%s]，检查结果为未命中", ruleRepo.getString("name"), objects, entityNumber));
            return DecisionResultItem.buildMiss(missText);
        }

        // 2. 检查附件模板，决定是否缺失附件
        DynamicObjectCollection templates = ruleRepo.getDynamicObjectCollection("multi_template");
        if (templates ==null || templates.isEmpty()) {
            log.info(String.format("规则库[%s]没有关联模板，检查结果为未命中", ruleRepo.getString("name")));
            return DecisionResultItem.buildMiss(missText);
        }

        // Both attachment mappings and keyword library rows are recognised by this single fixed
        // rule field id, told apart by their type.
        long carType = 2176228230170687488L;
        List<Long> libs = new ArrayList<>(10);

        Map<Long, String> carTypeTag = new HashMap<>(templates.size());

        DynamicObjectCollection ruleRepoMappings = ruleRepo.getDynamicObjectCollection("rule_mapping");
        for (DynamicObject ruleRepoMapping : ruleRepoMappings) {
            long ruleField = ruleRepoMapping.getLong("rule_field_id");
            String type = ruleRepoMapping.getString("type");
            String primaryKey = ruleRepoMapping.getString("primary_key");
            String fieldMapping = ruleRepoMapping.getString("field_mapping_v");

            if (carType == ruleField
                    && "fgptas_attachtemplate".equals(type)
            ) {
                // A non-numeric or zero template key is logged and skipped; a repeated template id
                // keeps its last path.
                long templateId = NumberUtils.toLong(primaryKey, 0L);
                if(templateId == 0L){
                    log.warn(String.format("规则库[%s]存在脏数据，附件模板主键值[%s]不是长整型", ruleRepo.getString("name"), primaryKey));
                    continue;
                }
                carTypeTag.put(templateId, fieldMapping);
            } else if(carType == ruleField
                    && "idi_keyword_library".equals(type)
            ){
                // Duplicate library ids are allowed here; they are removed only when the list is
                // passed to KeyWordHelper.detect.
                long libId = NumberUtils.toLong(fieldMapping, 0L);
                libs.add(libId);
            }
        }

        // Only the attachment mapping is required; an empty library list is not a configuration
        // error and is still passed to detection.
        if (carTypeTag.isEmpty()) {
            log.info(String.format("规则库[%s]配置异常[%s]，检查结果为错误", ruleRepo.getString("name"), carTypeTag));
            // 规则库配置异常
            String err = ResManager.loadKDString("规则库配置异常", "DecisionResultItem_1", RESOURCE);
            return DecisionResultItem.buildErr(err);
        }

        // 4. 获取附件字段数据
        // 附件识别结果列表
        DynamicObjectCollection attachDatas = modalPre.getDynamicObjectCollection("entryentity");

        // 4.1 校验 是否存在附件数据
        boolean existTargetTemplate = attachDatas.stream()
                .anyMatch(data -> carTypeTag.containsKey(data.getLong("attachtemplate_id")));
        // No attachment row for a mapped template means the rule does not apply, so the result is
        // a miss.
        if (!existTargetTemplate) {
            log.info("不存在附件模板。");
            // 不存在附件模板
            return DecisionResultItem.buildMiss(missText);
        }
        // 4.2 校验 附件数据规整是否失败
        boolean existFail = attachDatas.stream()
                .anyMatch(data -> carTypeTag.containsKey(data.getLong("attachtemplate_id"))
                        && !"1".equals(data.getString("auditelementstatus")));
        // A single mapped row whose status is not "1" makes the whole rule a miss, rather than
        // judging partially recognised attachments.
        if (existFail) {
            log.info("存在未能结构化成功的数据。");
            // 存在未能结构化成功的数据
            return DecisionResultItem.buildMiss(missText);
        }

        // 4.3 提取相应数据
        // 附件；字段数据集合
        Map<String, Set<String>> attDataNameMap = new HashMap<>(16);
        // 提取附件详细信息
        try{
            // Leading path segments walk nested objects, the segment before last names an array,
            // and the last names the field read from each element. For "a.b", array "a" is read
            // and "b" is taken from each of its objects; a path with no dot reads no array.
            for (Map.Entry<Long, String> tagEntry : carTypeTag.entrySet()) {
                Long templateId = tagEntry.getKey();
                String[] paths = tagEntry.getValue().split("\\.");
                int lastIndex = paths.length - 1;

                nextAttach:
                for (DynamicObject attachData : attachDatas) {
                    // templateId is unboxed, so ids are compared by value.
                    if (templateId != attachData.getLong("attachtemplate_id")) {
                        continue;
                    }
                    String result = attachData.getString("auditelementresult_tag");
                    String attachName = attachData.getString("attachname");

                    JSONObject jsonObject = JSONObject.parseObject(result);
                    JSONArray jsonArray = null;
                    for (int i = 0; i < lastIndex - 1; i++) {
                        jsonObject = jsonObject.getJSONObject(paths[i]);
                    }
                    // A path without a dot, or a missing array, falls through to reading the whole
                    // mapping string as one key of the current object.
                    jsonArray = lastIndex > 0 ? jsonObject.getJSONArray(paths[lastIndex - 1]) : null;

                    if (jsonArray != null) {
                        for (Object obj : jsonArray) {
                            if (obj instanceof JSONObject) {
                                String carTypeName = ((JSONObject) obj).getString(paths[paths.length - 1]);

                                // One blank value anywhere ends the whole rule as a miss.
                                if (StringUtils.isBlank(carTypeName)) {
                                    // 存在结构化数据%s对应的字段%s没有值。
                                    log.info(String.format("存在结构化数据%s对应的字段%s没有值。", result, tagEntry.getValue()));
                                    // 存在结构化数据对应的字段没有值
                                    return DecisionResultItem.buildMiss(missText);
                                }

                                Set<String> nameSet = attDataNameMap.getOrDefault(attachName, new HashSet<>(10));
                                // Each value is stored as returned by NameParser.cityName, in a
                                // set per attachment name, so repeated values and rows sharing a
                                // name merge.
                                nameSet.add(NameParser.cityName(carTypeName));
                                attDataNameMap.put(attachName, nameSet);
                            }
                        }

                        continue nextAttach;
                    }

                    String carTypeName = jsonObject.getString(tagEntry.getValue());
                    if (StringUtils.isBlank(carTypeName)) {
                        // 存在结构化数据%s对应的字段%s没有值。
                        log.info(String.format("存在结构化数据%s对应的字段%s没有值。", result, tagEntry.getValue()));
                        // 存在结构化数据对应的字段没有值
                        return DecisionResultItem.buildMiss(missText);
                    }

                    Set<String> nameSet = attDataNameMap.getOrDefault(attachName, new HashSet<>(10));
                    nameSet.add(NameParser.cityName(carTypeName));
                    attDataNameMap.put(attachName, nameSet);
                }
            }
        } catch (Exception e) {
            // Parse failures and missing intermediate objects, which surface as exceptions here,
            // end the rule as a miss rather than an error.
            log.error("提取结构化数据异常", e);
            // 提取结构化数据异常
            return DecisionResultItem.buildMiss(missText);
        }

        log.info("附件模板上的字段数据：" + JSONObject.toJSONString(attDataNameMap));

        // 5. 核对逻辑
        // 附件失败集合
        Set<String> failAttachNames = new HashSet<>(16);

        boolean finalResult = true;
        // 逐个附件进行校验
        for (Map.Entry<String, Set<String>> entry : attDataNameMap.entrySet()) {
            boolean attachResult = true;
            // 一个附件中进行多个关键词的检测
            Set<String> valueSet = entry.getValue();
            // A non-empty list from KeyWordHelper.detect counts as a hit: the attachment is marked
            // failed and its remaining values are skipped. The library list is deduplicated again
            // on each call.
            for (String text : valueSet) {
                // 获得敏感词结果
                List<String> detectResult = KeyWordHelper.detect(text, parameter.getDecisionPk(),
                        libs.stream().distinct().collect(Collectors.toList()));

                if (!detectResult.isEmpty()) {
                    attachResult = false;

                    failAttachNames.add(entry.getKey());

                    log.info(text + "敏感词检测有误：" + detectResult);
                    break;
                }
            }

            // finalResult turns false on the first failing attachment, while the loop goes on
            // collecting every failing name.
            finalResult = finalResult && attachResult;
        }

        // 6. 结果处理
        if(!finalResult){
            DecisionResultItem result = DecisionResultItem.buildFail(
                    ResManager.loadKDString("网约车车型不合规", "RuleEr003Plugin_1", RESOURCE)
            );
            // A failure lists only the failing attachments; the success result below lists every
            // attachment checked.
            result.setFileNames(failAttachNames.toArray(new String[0]));
            return result;
        }

        DecisionResultItem result = DecisionResultItem.buildSuccess(
                ResManager.loadKDString("网约车车型合规", "RuleEr003Plugin_0", RESOURCE));
        result.setFileNames(attDataNameMap.keySet().toArray(new String[0]));
        return result;
    }
}
