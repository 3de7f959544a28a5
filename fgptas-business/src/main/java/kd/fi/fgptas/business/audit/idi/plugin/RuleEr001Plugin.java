/*
 * Checks that the city names structured out of attachments appear in the place fields of the bill
 * being audited. The rule repository's rule_mapping rows supply a JSON path per attachment
 * template and the bill field names for this entity. Each attachment row's JSON result yields
 * names, grouped by attachment name. Each name must be a substring of some queried bill value.
 * Unlinked bills, missing templates, failed or unreadable structuring all give a miss; bad
 * configuration or a failed query gives an error.
 */
package kd.fi.fgptas.business.audit.idi.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fgptas.business.audit.idi.util.NameParser;
import kd.sdk.fi.fgptas.extpoint.decision.DecisionResultItem;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoExecutionPlugin;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class RuleEr001Plugin implements RuleRepoExecutionPlugin {

    private static final Log log = LogFactory.getLog(RuleEr001Plugin.class);

    /**
     * Resource key passed to every ResManager.loadKDString call so the result texts are looked up
     * in this bundle.
     */
    private static final String RESOURCE = "fi-fgptas-business";

    /**
     * The early exits run in a fixed order before any JSON or database work: bill not linked, no
     * templates, bad mapping, no matching attachment rows, unstructured rows. Every miss reuses
     * the same missText built from the parameter's description.
     */
    @Override
    public DecisionResultItem process(RuleRepoParam parameter, DynamicObject ruleRepo, DynamicObject modalPre) {
        log.info("入参：" + SerializationUtils.toJsonString(parameter));
        final String entityNumber = parameter.getEntityNumber();
        DynamicObjectCollection ruleRepoBills = ruleRepo.getDynamicObjectCollection("multi_bill");
        // Ids of the bill entities linked to the rule repository; the audited bill's entity number
        // must be one of them.
        Set<String> objects = ruleRepoBills.stream().map(en -> en.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toSet());
        String missText = String.format(ResManager.loadKDString("%1$s：未命中", "DecisionResultItem_0", RESOURCE), parameter.getDescript());
        if (!objects.contains(entityNumber)) {
            log.info(String.format("规则库[%s]的关联单据%s不包含这个单据[%s]，检查结果为未命中", ruleRepo.getString("name"), objects, entityNumber));
            return DecisionResultItem.buildMiss(missText);
        }
        DynamicObjectCollection templates = ruleRepo.getDynamicObjectCollection("multi_template");
        if (templates == null || templates.isEmpty()) {
            log.info(String.format("规则库[%s]没有关联模板，检查结果为未命中", ruleRepo.getString("name")));
            return DecisionResultItem.buildMiss(missText);
        }
        // 字段映射
        long ruleFieldCity = 2168242409069293568L;
        long ruleFieldStartPlace = 2168242569845354496L;
        long ruleFieldTargetPlace = 2168242649386259456L;

        // 目标模板
        Map<Long, String> cityTemplateTag = new HashMap<>(templates.size());
        // 目标单据字段
        Set<String> billTargetTag = new HashSet<>(2);

        // Splits mappings by rule_field_id. City rows give template id to JSON path. Start-place
        // and target-place rows give bill field names, but only when their primary_key equals this
        // bill's entity number.
        DynamicObjectCollection ruleRepoMappings = ruleRepo.getDynamicObjectCollection("rule_mapping");
        for (DynamicObject ruleRepoMapping : ruleRepoMappings) {
            long ruleField = ruleRepoMapping.getLong("rule_field_id");
            String type = ruleRepoMapping.getString("type");
            String pk = ruleRepoMapping.getString("primary_key");
            String mapping = ruleRepoMapping.getString("field_mapping_v");
            if (ruleFieldCity == ruleField && "fgptas_attachtemplate".equals(type)) {
                // NumberUtils.toLong yields 0 for a null or non-numeric key, so 0 marks a row to
                // skip. A later row with the same template id replaces the earlier path.
                long id = NumberUtils.toLong(pk, 0L);
                if (id == 0L) {
                    log.warn(String.format("规则库[%s]存在脏数据，附件模板主键值[%s]不是长整型", ruleRepo.getString("name"), pk));
                    continue;
                }
                cityTemplateTag.put(id, mapping);
                continue;
            }
            if (ruleFieldStartPlace == ruleField && "bos_entityobject".equals(type) && entityNumber.equals(pk)) {
                // A set, so start and target mapped to the same bill field give a single query
                // column.
                billTargetTag.add(mapping);
                continue;
            }
            if (ruleFieldTargetPlace == ruleField && "bos_entityobject".equals(type) && entityNumber.equals(pk)) {
                billTargetTag.add(mapping);
            }
        }

        // With no bill fields there is nothing to compare against, and with no template paths
        // nothing to extract, so either gap is a configuration error rather than a miss.
        if (billTargetTag.isEmpty() || cityTemplateTag.isEmpty()) {
            log.info(String.format("规则库[%s]配置异常[%s_%s]，检查结果为错误", ruleRepo.getString("name"), billTargetTag, cityTemplateTag));
            String err = ResManager.loadKDString("规则库配置异常", "DecisionResultItem_1", RESOURCE);
            return DecisionResultItem.buildErr(err);
        }

        DynamicObjectCollection attachPreDataList = modalPre.getDynamicObjectCollection("entryentity");
        // Only entry rows whose attachtemplate_id is a mapped template take part; rows of other
        // templates are ignored here and in the later steps.
        boolean existTargetTemplate = attachPreDataList.stream().anyMatch(data -> cityTemplateTag.containsKey(data.getLong("attachtemplate_id")));
        // 没有前置模板
        if (!existTargetTemplate) {
            log.info("不存在附件模板。");
            return DecisionResultItem.buildMiss(missText);
        }

        // 有失败的
        boolean existFail = attachPreDataList.stream().anyMatch(data -> cityTemplateTag.containsKey(data.getLong("attachtemplate_id"))
                && !"1".equals(data.getString("auditelementstatus")));
        // Status "1" is the only one accepted; one other value on any mapped row stops the check
        // before JSON parsing.
        if (existFail) {
            log.info("存在未能结构化成功的数据。");
            return DecisionResultItem.buildMiss(missText);
        }

        // Keyed by attachment name, so rows sharing a name merge their extracted names into one
        // set.
        Map<String, Set<String>> attDataNameMap = new HashMap<>(16);
        try {
            for (Map.Entry<Long, String> ctt : cityTemplateTag.entrySet()) {
                Long templateId = ctt.getKey();
                // A path such as "a.trips.city" gives paths [a, trips, city] and lastIndex 2.
                // Segments before the second-last are walked as objects, the second-last is read
                // as an array and the last names the city key of each element.
                String[] paths = ctt.getValue().split("\\.");
                int lastIndex = paths.length - 1;
                nextAttach:
                for (DynamicObject attachData : attachPreDataList) {
                    if (templateId != attachData.getLong("attachtemplate_id")) {
                        continue;
                    }

                    String result = attachData.getString("auditelementresult_tag");
                    String attachName = attachData.getString("attachname");
                    JSONObject jsonObject = JSONObject.parseObject(result);
                    JSONArray jsonArray = null;
                    // For the example above i runs only over 0, descending into "a"; for a one- or
                    // two-segment path no descent happens.
                    for (int i = 0; i < lastIndex - 1; i++) {
                        jsonObject = jsonObject.getJSONObject(paths[i]);
                    }
                    // A single-segment path has lastIndex 0, so no array is read and the root
                    // object is used directly below.
                    jsonArray = lastIndex > 0 ? jsonObject.getJSONArray(paths[lastIndex - 1]) : null;
                    if (jsonArray != null) {
                        for (Object obj : jsonArray) {
                            if (obj instanceof JSONObject) {
                                // A blank city falls back to the element's "province" field; a
                                // blank province as well fails the whole check.
                                String cityName = ((JSONObject) obj).getString(paths[paths.length - 1]);
                                String provinceName = ((JSONObject) obj).getString("province");
                                log.info(String.format("获取到城市[%s]，省[%s]", cityName, provinceName));
                                if (StringUtils.isBlank(cityName)) {
                                    if (StringUtils.isBlank(provinceName)) {
                                        log.info(String.format("存在结构化数据%s对应的字段%s没有值。", result, ctt.getValue()));
                                        return DecisionResultItem.buildMiss(missText);
                                    }
                                    // The province counts only when NameParser.isZxs accepts its
                                    // NameParser.cityName form. That form is stored in place of
                                    // the city, and the continue moves on to the next array
                                    // element.
                                    boolean zxs = NameParser.isZxs(NameParser.cityName(provinceName));
                                    if (zxs) {
                                        Set<String> nameSet = attDataNameMap.getOrDefault(attachName, new HashSet<>(10));
                                        nameSet.add(NameParser.cityName(provinceName));
                                        attDataNameMap.put(attachName, nameSet);
                                        // 是直辖市，继续
                                        continue;
                                    } else {
                                        log.info(provinceName + "不是直辖市，不允许通过。");
                                        return DecisionResultItem.buildMiss(missText);
                                    }
                                }
                                Set<String> nameSet = attDataNameMap.getOrDefault(attachName, new HashSet<>(10));
                                nameSet.add(NameParser.cityName(cityName));
                                attDataNameMap.put(attachName, nameSet);
                            }
                        }
                        // An array was found, so this attachment is done; the object-level lookup
                        // below runs only when no array was read.
                        continue nextAttach;
                    }

                    // Reads the whole mapping string as a key of the object reached; for a
                    // one-segment path that is the root's city field. The blank-city and province
                    // fallback matches the array branch, except continue here moves to the next
                    // attachment row.
                    String cityName = jsonObject.getString(ctt.getValue());
                    String provinceName = jsonObject.getString("province");
                    log.info(String.format("获取到城市[%s]，省[%s]", cityName, provinceName));
                    if (StringUtils.isBlank(cityName)) {
                        if (StringUtils.isBlank(provinceName)) {
                            log.info(String.format("存在结构化数据%s对应的字段%s没有值。", result, ctt.getValue()));
                            return DecisionResultItem.buildMiss(missText);
                        }
                        boolean zxs = NameParser.isZxs(NameParser.cityName(provinceName));
                        if (zxs) {
                            Set<String> nameSet = attDataNameMap.getOrDefault(attachName, new HashSet<>(10));
                            nameSet.add(NameParser.cityName(provinceName));
                            attDataNameMap.put(attachName, nameSet);
                            // 是直辖市，继续
                            continue;
                        } else {
                            log.info(provinceName + "不是直辖市，不允许通过。");
                            return DecisionResultItem.buildMiss(missText);
                        }
                    }

                    Set<String> nameSet = attDataNameMap.getOrDefault(attachName, new HashSet<>(10));
                    nameSet.add(NameParser.cityName(cityName));
                    attDataNameMap.put(attachName, nameSet);
                }
            }
        } catch (Exception e) {
            // Any parse or navigation failure, such as a null intermediate object, ends as a miss
            // rather than an error.
            log.error("提取结构化数据异常", e);
            return DecisionResultItem.buildMiss(missText);
        }

        long billId = parameter.getBillId();
        Set<String> billDataSet = new HashSet<>(32);
        try {
            // One row is expected, filtered by the bill id, selecting the mapped fields joined
            // with commas.
            DynamicObjectCollection cityInBill = QueryServiceHelper.query(entityNumber,
                    String.join(",", billTargetTag), new QFilter("id", "=", billId).toArray());
            for (DynamicObject cb : cityInBill) {
                // Each field value goes into one pool, so start and target places are not told
                // apart, and null values may be added.
                billTargetTag.forEach(t -> billDataSet.add(cb.getString(t)));
            }
        } catch (Exception e) {
            log.error("规则库检查异常", e);
            String err = ResManager.loadKDString("规则库检查异常", "DecisionResultItem_2", RESOURCE);
            return DecisionResultItem.buildErr(err);
        }

        log.info(String.format("附件模板上提取的数据：%s，单据上拿到的数据：%s", JSONObject.toJSONString(attDataNameMap), billDataSet));
        Set<String> failAttachNames = new HashSet<>(16);
        // 只要不包含就返回false
        boolean finalResult = true;
        // Each extracted name must be contained in at least one bill value: "XCity" passes against
        // "XCity-Dist". StringUtils.contains returns false for a null bill value.
        for (Map.Entry<String, Set<String>> entry : attDataNameMap.entrySet()) {
            Set<String> valueList = entry.getValue();
            for(String value:valueList){
                boolean attachResult = false;
                for (String bData : billDataSet) {
                    if (StringUtils.contains(bData, value)) {
                        attachResult = true;
                        break;
                    }
                }
                if(!attachResult){
                    failAttachNames.add(entry.getKey());
                }
                // All names are still checked after a failure, so failAttachNames collects every
                // failing attachment, not just the first.
                finalResult = finalResult && attachResult;
            }
        }
        log.info("最终结果：" + finalResult);
        // A fail result lists only the attachments with an unmatched name.
        if (!finalResult) {
            DecisionResultItem result = DecisionResultItem.buildFail(ResManager.loadKDString("网约车行程地点不符合报销单行程", "RuleEr001Plugin_1", RESOURCE));
            result.setFileNames(failAttachNames.toArray(new String[0]));
            return result;
        }
        DecisionResultItem result = DecisionResultItem.buildSuccess(ResManager.loadKDString("网约车行程地点符合报销单行程", "RuleEr001Plugin_0", RESOURCE));
        // If every array was empty the map stays empty, finalResult stays true, and success is
        // returned with no file names.
        result.setFileNames(attDataNameMap.keySet().toArray(new String[0]));
        return result;
    }

}
