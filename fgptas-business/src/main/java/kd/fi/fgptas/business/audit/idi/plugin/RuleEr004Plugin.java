/*
 * Decides whether the trip addresses extracted from attachments on a bill pass a keyword check.
 * process first confirms the rule library covers the bill's entity type and has templates, then
 * sorts the rule mappings into two groups keyed by departurePlace and destinationPlace. Each group
 * holds a template-to-field-path map and a list of keyword library ids. getData fills one map per
 * group from each attachment's structured JSON, keyed by attachment name. Each extracted value is
 * then passed to KeyWordHelper.detect, and any hit fails the check.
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
import kd.sdk.fi.fgptas.extpoint.decision.DecisionResultItem;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoExecutionPlugin;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class RuleEr004Plugin implements RuleRepoExecutionPlugin {

    private static final Log log = LogFactory.getLog(RuleEr004Plugin.class);
    private static final String RESOURCE = "fi-fgptas-business";

    /**
     * Returns the first outcome reached. It is a miss for an unrelated bill, no templates, absent
     * or unstructured attachments, or missing values. It is an error for incomplete mappings, a
     * fail for keyword hits, and otherwise a success.
     */
    @Override
    public DecisionResultItem process(RuleRepoParam parameter, DynamicObject ruleRepo, DynamicObject modalPre) {
        log.info("入参：" + SerializationUtils.toJsonString(parameter));
        String entityNumber = parameter.getEntityNumber();
        DynamicObjectCollection ruleRepoBills = ruleRepo.getDynamicObjectCollection("multi_bill");
        // Collects the primary keys of the bills linked to the rule library, so they can be
        // matched against the entity number of the bill under review.
        Set<Object> objects = ruleRepoBills.stream().map(ruleRepoBill -> ruleRepoBill.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
        String missText = String.format(ResManager.loadKDString("%1$s：未命中", "DecisionResultItem_0", RESOURCE), parameter.getDescript());
        if (!objects.contains(entityNumber)) {
            log.info(String.format("规则库[%s]的关联单据%s不包含这个单据[%s]，检查结果为未命中", ruleRepo.getString("name"), objects, entityNumber));
            return DecisionResultItem.buildMiss(missText);
        }
        DynamicObjectCollection templates = ruleRepo.getDynamicObjectCollection("multi_template");
        if (null == templates || templates.isEmpty()) {
            log.info(String.format("规则库[%s]没有关联模板，检查结果为未命中", ruleRepo.getString("name")));
            return DecisionResultItem.buildMiss(missText);
        }
        long departurePlace = 2168242569845354496L;
        long destinationPlace = 2168242649386259456L;
        List<Long> t1Libs = new ArrayList<>(10);
        List<Long> t2Libs = new ArrayList<>(10);

        // Maps an attachment template id to the dotted field path for that group. A later mapping
        // row for the same template replaces an earlier one.
        Map<Long,String> t1Tag = new HashMap<>(templates.size());
        Map<Long,String> t2Tag = new HashMap<>(templates.size());
        DynamicObjectCollection ruleRepoMappings = ruleRepo.getDynamicObjectCollection("rule_mapping");
        for (DynamicObject ruleRepoMapping : ruleRepoMappings) {
            long ruleField = ruleRepoMapping.getLong("rule_field_id");
            String type = ruleRepoMapping.getString("type");
            String pk = ruleRepoMapping.getString("primary_key");
            String mapping = ruleRepoMapping.getString("field_mapping_v");
            // Only mapping rows whose rule field equals one of the two constants are used; every
            // other row is ignored.
            if(departurePlace==ruleField&&"fgptas_attachtemplate".equals(type)){
                // A primary key that does not parse as a long yields 0, and the row is skipped
                // with a warning.
                long l = NumberUtils.toLong(pk,0);
                if(l==0){
                    log.warn(String.format("规则库[%s]存在脏数据，附件模板主键值[%s]不是长整型", ruleRepo.getString("name"),pk));
                    continue;
                }
                t1Tag.put(l,mapping);
            }else if(destinationPlace==ruleField&&"fgptas_attachtemplate".equals(type)){
                long l = NumberUtils.toLong(pk,0);
                if(l==0){
                    log.warn(String.format("规则库[%s]存在脏数据，附件模板主键值[%s]不是长整型", ruleRepo.getString("name"),pk));
                    continue;
                }
                t2Tag.put(l,mapping);
            }else if(departurePlace==ruleField&&"idi_keyword_library".equals(type)){
                long l = NumberUtils.toLong(mapping,0);
                t1Libs.add(l);
            }else if(destinationPlace==ruleField&&"idi_keyword_library".equals(type)){
                long l = NumberUtils.toLong(mapping,0);
                t2Libs.add(l);
            }
        }
        // Each group needs at least one template path and one keyword library; if any of the four
        // collections is empty, the result is an error rather than a miss.
        if(t1Tag.isEmpty() || t2Tag.isEmpty()|| t1Libs.isEmpty()||t2Libs.isEmpty()){
            log.info(String.format("规则库[%s]配置异常[%s]，检查结果为错误", ruleRepo.getString("name"),t1Tag));
            String err = ResManager.loadKDString("规则库配置异常", "DecisionResultItem_1", RESOURCE);
            return DecisionResultItem.buildErr(err);
        }

        DynamicObjectCollection attachDatas = modalPre.getDynamicObjectCollection("entryentity");
        // The bill must carry at least one attachment from a departure template and one from a
        // destination template; either check failing yields a miss.
        boolean existTargetTemplate = attachDatas.stream().anyMatch(data -> t1Tag.containsKey(data.getLong("attachtemplate_id")));
        if (!existTargetTemplate) {
            log.info("不存在附件模板。");
            return DecisionResultItem.buildMiss(missText);
        }
        existTargetTemplate = attachDatas.stream().anyMatch(data -> t2Tag.containsKey(data.getLong("attachtemplate_id")));
        if (!existTargetTemplate) {
            log.info("不存在附件模板。");
            return DecisionResultItem.buildMiss(missText);
        }
        // Every attachment from either group must have auditelementstatus "1". A single other
        // status among them turns the whole check into a miss.
        boolean existFail = attachDatas.stream().anyMatch(data -> (t1Tag.containsKey(data.getLong("attachtemplate_id")) || t2Tag.containsKey(data.getLong("attachtemplate_id"))) && !"1".equals(data.getString("auditelementstatus")));
        if (existFail) {
            log.info("存在未能结构化成功的数据。");
            return DecisionResultItem.buildMiss(missText);
        }
        Map<String,Set<String>> d1Map = new HashMap<>(16);
        Map<String,Set<String>> d2Map = new HashMap<>(16);
        // A non-null return from getData means extraction hit a blank value or an exception, and
        // that miss is returned unchanged.
        DecisionResultItem result = getData(t1Tag, attachDatas, missText,d1Map);
        if(result!=null) {
            return result;
        }
        result = getData(t2Tag, attachDatas, missText,d2Map );
        if(result!=null){
            return result;
        }
        boolean finalResult = true;
        List<String> failAttachNames = new ArrayList<>(10);
        // An attachment fails on the first of its values that hits a keyword. That stops the
        // checks for that attachment only, so every failing attachment name is still collected.
        for (Map.Entry<String, Set<String>> entry : d1Map.entrySet()) {
            java.util.Set<String> d1Set = entry.getValue();
            boolean attachResult = true;
            for (String text : d1Set) {
                // Duplicate library ids are removed before detection, and each value is checked
                // against every departure library at once.
                List<String> detectResult = KeyWordHelper.detect(text, parameter.getDecisionPk(), t1Libs.stream().distinct().collect(Collectors.toList()));
                if(!detectResult.isEmpty()){
                    log.error(text+"触发敏感词："+detectResult);
                    attachResult = false;
                    failAttachNames.add(entry.getKey());
                    break;
                }
            }
            finalResult = finalResult && attachResult;
        }
        // Departure failures return before destination values are checked, so the file names list
        // only the departure attachments that failed.
        if (!finalResult) {
            result = DecisionResultItem.buildFail(ResManager.loadKDString("网约车行程地址不合规", "RuleEr004Plugin_1", RESOURCE));
            result.setFileNames(failAttachNames.toArray(new String[0]));
            return result;
        }

        for (Map.Entry<String, Set<String>> entry : d2Map.entrySet()) {
            java.util.Set<String> d2Set = entry.getValue();
            boolean attachResult = true;
            for (String text : d2Set) {
                List<String> detectResult = KeyWordHelper.detect(text, parameter.getDecisionPk(), t2Libs.stream().distinct().collect(Collectors.toList()));
                if(!detectResult.isEmpty()){
                    log.error(text+"触发敏感词："+detectResult);
                    attachResult = false;
                    failAttachNames.add(entry.getKey());
                    break;
                }
            }
            finalResult = finalResult && attachResult;
        }
        if (!finalResult) {
            result = DecisionResultItem.buildFail(ResManager.loadKDString("网约车行程地址不合规", "RuleEr004Plugin_1", RESOURCE));
            result.setFileNames(failAttachNames.toArray(new String[0]));
            return result;
        }

        // On success, the file names are the union of attachment names from both groups, with each
        // name listed once.
        result = DecisionResultItem.buildSuccess(ResManager.loadKDString("网约车行程地址合规", "RuleEr004Plugin_0", RESOURCE));
        java.util.Set<String> fileNames = new  HashSet<>(d1Map.keySet());
        fileNames.addAll(d2Map.keySet());
        result.setFileNames(fileNames.toArray(new String[0]));
        return result;
    }

    /**
     * Returns null when every matching attachment yields non-blank values, leaving them grouped by
     * attachment name in attNameDataMap. Any blank value or thrown exception ends the walk with a
     * miss.
     */
    private DecisionResultItem getData(Map<Long,String> tTag,DynamicObjectCollection attachDatas,String missText,Map<String,Set<String>> attNameDataMap){
        try {
            for (Map.Entry<Long,String> ctt : tTag.entrySet()){
                Long templateId = ctt.getKey();
                // mapping value is a dot-separated path; the last segment is the field read from each array element
                String[] paths = ctt.getValue().split("\\.");
                int lastIndex = paths.length-1;
                for (DynamicObject attachData : attachDatas) {
                    // The Long key is unboxed for this comparison, so it compares values rather
                    // than references.
                    if(templateId != attachData.getLong("attachtemplate_id")){
                        continue;
                    }
                    String result = attachData.getString("auditelementresult_tag");
                    String attachName = attachData.getString("attachname");
                    JSONObject jsonObject = JSONObject.parseObject(result);
                    JSONArray jsonArray = null;
                    // Walks into the nested objects for every segment before the second-to-last
                    // one. For example, "a.b.c" gives lastIndex 2, so this enters "a", reads the
                    // array at "b", and takes "c" from each element.
                    for (int i = 0; i < lastIndex - 1; i++) {
                        jsonObject = jsonObject.getJSONObject(paths[i]);
                    }
                    // A single-segment path has lastIndex 0, so no array is looked up and the
                    // value is read directly from the root object below.
                    jsonArray = lastIndex > 0 ? jsonObject.getJSONArray(paths[lastIndex - 1]) : null;
                    if(null!=jsonArray){
                        for (Object obj : jsonArray) {
                            // Array elements that are not JSON objects are skipped without
                            // contributing a value.
                            if(obj instanceof JSONObject){
                                String cityName = ((JSONObject) obj).getString(paths[paths.length-1]);
                                if(StringUtils.isBlank(cityName)){
                                    log.info(String.format("存在结构化数据%s对应的字段%s没有值。",result,ctt.getValue()));
                                    return DecisionResultItem.buildMiss(missText);
                                }
                                // Values from several attachments with the same name are merged
                                // into one set, so repeated values collapse.
                                Set<String> nameSet = attNameDataMap.getOrDefault(attachName, new HashSet<>(10));
                                nameSet.add(cityName);
                                attNameDataMap.put(attachName,nameSet);
                            }
                        }
                        continue;
                    }
                    // When no array was found, the value is read from the reached object using the
                    // whole mapping string as the key, not just its last segment.
                    String cityName = jsonObject.getString(ctt.getValue());
                    if(StringUtils.isBlank(cityName)){
                        log.info(String.format("存在结构化数据%s对应的字段%s没有值。",result,ctt.getValue()));
                        return DecisionResultItem.buildMiss(missText);
                    }
                    Set<String> nameSet = attNameDataMap.getOrDefault(attachName, new HashSet<>(10));
                    nameSet.add(cityName);
                    attNameDataMap.put(attachName,nameSet);
                }
            }
        } catch (Exception e) {
            // Parse errors and null intermediate objects both end here and produce a miss instead
            // of propagating.
            log.error("提取结构化数据异常",e);
            return DecisionResultItem.buildMiss(missText);
        }
        return null;
    }
}
