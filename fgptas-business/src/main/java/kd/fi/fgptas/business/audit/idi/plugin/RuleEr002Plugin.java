/*
 * Checks whether each trip start date read from recognised attachments falls inside the date span
 * of the expense bill's own rows, and returns a miss, error, fail or success result. The single
 * process method reads the rule repository's bill list, attachment templates and rule_mapping
 * rows. From these it learns which JSON path on each template holds the trip start, and which bill
 * fields hold the start and end dates. It then pulls dates from the modalPre entry rows, queries
 * the bill for its date span and compares the two by exact string. Unrelated bills and unusable
 * attachment data give a miss; bad configuration or a failed bill query gives an error.
 */
package kd.fi.fgptas.business.audit.idi.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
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
import kd.fi.fgptas.business.audit.idi.util.DateParser;
import kd.sdk.fi.fgptas.extpoint.decision.DecisionResultItem;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoExecutionPlugin;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 网约车行程乘车时间符合报销单行程
 *
 */
public class RuleEr002Plugin implements RuleRepoExecutionPlugin {

    private static final Log log = LogFactory.getLog(RuleEr002Plugin.class);

    /**
     * Resource project name passed to each ResManager.loadKDString lookup in this class.
     */
    private static final String RESOURCE = "fi-fgptas-business";

    /**
     * The order of checks matters: the bill-type and template checks run before the configuration
     * check, so an unrelated bill yields a miss even when its mappings are incomplete.
     */
    @Override
    public DecisionResultItem process(RuleRepoParam parameter, DynamicObject ruleRepo, DynamicObject modalPre) {

        log.info("入参：" + SerializationUtils.toJsonString(parameter));

        String entityNumber = parameter.getEntityNumber();

        DynamicObjectCollection ruleRepoBills = ruleRepo.getDynamicObjectCollection("multi_bill");
        // Collects the primary keys of the base data in the repository's multi_bill entries; the
        // rule applies only when the current entity number is one of them.
        Set<Object> objects = ruleRepoBills.stream().map(en -> en.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());

        // Shared text for every miss result, built from the parameter's description.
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

        // 3. 附件模板上字段相关联信息
        long tripStartTimeRuleFieldId = 2168281147090612224L;
        long billFieldStartTime = 2168281326933979136L;
        long billFieldEndTime = 2168281402330911744L;

        // 3.1 附件和字段映射关系Map
        Map<Long, String> tripStartTimeTag = new HashMap<>(templates.size());
        // 3.2 单据上开始日期标记
        String billFieldStartTimeTag = "";
        // 3.3 单据上结束日期标记
        String billFieldEndTimeTag = "";

        DynamicObjectCollection ruleRepoMappings = ruleRepo.getDynamicObjectCollection("rule_mapping");
        for (DynamicObject ruleRepoMapping : ruleRepoMappings) {
            long ruleField = ruleRepoMapping.getLong("rule_field_id");
            String type = ruleRepoMapping.getString("type");
            String primaryKey = ruleRepoMapping.getString("primary_key");
            String fieldMapping = ruleRepoMapping.getString("field_mapping_v");

            // Attachment rows map a template id to a dot path inside the recognition JSON. Several
            // templates may be mapped, and a repeated template id keeps the last path seen.
            if (tripStartTimeRuleFieldId == ruleField
                    && "fgptas_attachtemplate".equals(type)
            ) {
                // NumberUtils.toLong returns 0 for a non-numeric key, so a zero id marks a bad
                // row, which is logged and skipped rather than stored.
                long templateId = NumberUtils.toLong(primaryKey, 0L);
                if(templateId == 0L){
                    log.warn(String.format("规则库[%s]存在脏数据，附件模板主键值[%s]不是长整型", ruleRepo.getString("name"), primaryKey));
                    continue;
                }
                tripStartTimeTag.put(templateId, fieldMapping);
            } else if(billFieldStartTime == ruleField
                    && "bos_entityobject".equals(type)
                    && entityNumber.equals(primaryKey)
            ){
                // Bill date fields count only when the mapping's primary key names the current
                // entity; if several rows match, the last one wins.
                billFieldStartTimeTag = fieldMapping;
            } else if(billFieldEndTime == ruleField
                    && "bos_entityobject".equals(type)
                    && entityNumber.equals(primaryKey)
            ){
                billFieldEndTimeTag = fieldMapping;
            }
        }

        // 3.4 校验
        if (StringUtils.isAnyBlank(billFieldStartTimeTag, billFieldEndTimeTag) || tripStartTimeTag.isEmpty()) {
            // Missing bill date fields or no usable template mapping is treated as a configuration
            // error, returned as an error rather than a miss.
            log.info(String.format("规则库[%s]配置异常[%s_%s_%s]，检查结果为错误", ruleRepo.getString("name"), billFieldStartTimeTag, billFieldEndTimeTag, tripStartTimeTag));
            // 规则库配置异常
            String err = ResManager.loadKDString("规则库配置异常", "DecisionResultItem_1", RESOURCE);
            return DecisionResultItem.buildErr(err);
        }

        // 4. 获取附件字段数据
        // 附件识别结果列表
        DynamicObjectCollection attachPreDataList = modalPre.getDynamicObjectCollection("entryentity");

        // 4.1 校验 是否存在附件数据
        boolean existTargetTemplate = attachPreDataList.stream()
                .anyMatch(data -> tripStartTimeTag.containsKey(data.getLong("attachtemplate_id")));

        // Only rows whose template id is mapped matter; if there are none, the bill carries no
        // relevant attachment and the rule is a miss.
        if (!existTargetTemplate) {
            log.info("不存在附件模板。");
            // 不存在附件模板
            return DecisionResultItem.buildMiss(missText);
        }
        // 4.2 校验 附件数据规整是否失败
        boolean existFail = attachPreDataList.stream()
                .anyMatch(data -> tripStartTimeTag.containsKey(data.getLong("attachtemplate_id"))
                        && !"1".equals(data.getString("auditelementstatus")));

        // A single mapped row whose auditelementstatus is not "1" makes the whole check a miss,
        // instead of judging partially recognised data.
        if (existFail) {
            log.info("存在未能结构化成功的数据。");
            // 存在未能结构化成功的数据
            return DecisionResultItem.buildMiss(missText);
        }

        // 4.3 提取相应数据
        // 附件提取出来的所有数据
        // fileName tripBeginDateList
        Map<String, Set<String>> attNameListMap = new HashMap<>(16);
        // 提取附件详细信息
        try{
            // Each mapping's path is split on dots. Segments before the last two are walked as
            // nested objects, the one before last is read as an array, and the last names the
            // field in each array element. For "a.b.c" the loop enters "a", reads array "b" and
            // takes "c" from each element. For "b.c" it reads array "b" directly. For a path with
            // no dot, lastIndex is 0 and no array is read.
            for (Map.Entry<Long, String> tagEntry : tripStartTimeTag.entrySet()) {
                Long templateId = tagEntry.getKey();
                String[] paths = tagEntry.getValue().split("\\.");
                int lastIndex = paths.length - 1;

                nextAttach:
                for (DynamicObject attachData : attachPreDataList) {
                    // templateId is a Long and is unboxed here, so ids are compared by value.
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
                    // When no array is found, or the path has no dot, control falls through to
                    // reading the whole mapping string as one key of the current object.
                    jsonArray = lastIndex > 0 ? jsonObject.getJSONArray(paths[lastIndex - 1]) : null;

                    if (jsonArray != null) {
                        for (Object obj : jsonArray) {
                            // Array elements that are not JSON objects are skipped without
                            // affecting the result.
                            if (obj instanceof JSONObject) {
                                String path = paths[paths.length - 1];
                                String dateString = ((JSONObject) obj).getString(path);

                                // One blank date in any element ends the whole rule as a miss, not
                                // just this attachment.
                                if (StringUtils.isBlank(dateString)) {
                                    // 存在结构化数据%s对应的字段%s没有值。
                                    log.info(String.format("存在结构化数据%s对应的字段%s没有值。", result, tagEntry.getValue()));
                                    // 存在结构化数据对应的字段没有值
                                    return DecisionResultItem.buildMiss(missText);
                                }

                                // Keeps the text before the first space, so a date-time value is
                                // reduced to its date part for comparison.
                                dateString = dateString.split(" ")[0];

                                // Dates are grouped by attachment name, so rows with the same name
                                // share one set and duplicate dates collapse.
                                Set<String> tripBeginDateSet = attNameListMap.getOrDefault(attachName, new HashSet<>(16));
                                tripBeginDateSet.add(dateString);

                                attNameListMap.put(attachName, tripBeginDateSet);
                            }
                        }

                        // Skips the single-value read below once the array has been handled.
                        continue nextAttach;
                    }

                    String dateString = jsonObject.getString(tagEntry.getValue());
                    if (StringUtils.isBlank(dateString)) {
                        // 存在结构化数据%s对应的字段%s没有值。
                        log.info(String.format("存在结构化数据%s对应的字段%s没有值。", result, tagEntry.getValue()));
                        // 存在结构化数据对应的字段没有值
                        return DecisionResultItem.buildMiss(missText);
                    }

                    dateString = dateString.split(" ")[0];

                    Set<String> tripBeginDateSet = attNameListMap.getOrDefault(attachName, new HashSet<>(16));
                    tripBeginDateSet.add(dateString);

                    attNameListMap.put(attachName, tripBeginDateSet);
                }
            }
        } catch (Exception e) {
            // Any parse or navigation failure, such as a missing intermediate object causing a
            // null dereference, is treated as a miss rather than an error.
            log.error("提取结构化数据异常", e);
            // 提取结构化数据异常
            return DecisionResultItem.buildMiss(missText);
        }

        log.info("附件模板上提取的内容：" + attNameListMap);

        // 5. 获取实际单据数据
        long billId = parameter.getBillId();

        // 单据上差旅明细各行开始日期到结束日期之间的所有日期
        Set<String> tripDateList = new HashSet<>(10);
        try {
            // Reads only the two configured date fields of the bill with this id. Each returned
            // row adds the day strings that DateParser gives for its start and end dates to one
            // shared set.
            DynamicObjectCollection tripInBill = QueryServiceHelper.query(
                    entityNumber,
                    String.join(",", billFieldStartTimeTag, billFieldEndTimeTag),
                    new QFilter("id", "=", billId).toArray());

            for (DynamicObject trip : tripInBill) {
                Date startDate = trip.getDate(billFieldStartTimeTag);
                Date endDate = trip.getDate(billFieldEndTimeTag);
                Set<String> betweenDays = DateParser.getDateBetweenDays(startDate, endDate);

                // A null from DateParser adds nothing, so that row contributes no dates.
                if (betweenDays != null) {
                    tripDateList.addAll(betweenDays);
                }
            }
        } catch (Exception e) {
            // A failed bill query is reported as a check error, unlike extraction failures, which
            // are misses.
            String err = ResManager.loadKDString("规则库检查异常", "DecisionResultItem_2", RESOURCE);
            // 规则库检查异常
            log.error(err, e);

            return DecisionResultItem.buildErr(err);
        }

        log.info("单据上的差旅明细最终行程区间：" + tripDateList);

        boolean pass = true;

        Set<String> failNames = new HashSet<>(10);
        // 6. 核对逻辑
        for (Map.Entry<String, Set<String>> entry : attNameListMap.entrySet()) {
            String fileName = entry.getKey();
            boolean thisRight = true;
            Set<String> tripStartDateList = entry.getValue();
            // Matching is exact string equality, so the date part kept from the attachment must be
            // written the same way as DateParser's strings. The first date outside the bill's span
            // marks the attachment failed and stops checking its other dates.
            for (String tripStart : tripStartDateList) {
                thisRight = tripDateList.contains(tripStart);

                log.info(String.format("附件模板%s上行程开始%s是否在单据上行程区间内：%s", fileName, tripStart, thisRight));

                if (!thisRight) {
                    failNames.add(fileName);
                    break;
                }
            }

            // pass becomes false once any attachment fails, but the loop continues so that every
            // failing name is collected.
            pass = pass && thisRight;
        }

        // 7. 结果处理
        if(pass){
            DecisionResultItem result = DecisionResultItem.buildSuccess(
                    ResManager.loadKDString("网约车行程乘车时间符合报销单行程", "RuleEr002Plugin_0", RESOURCE));
            // On success the result lists every attachment that was checked; on failure it lists
            // only the failing ones.
            result.setFileNames(attNameListMap.keySet().toArray(new String[0]));
            return result;
        } else {
            DecisionResultItem result = DecisionResultItem.buildFail(
                    ResManager.loadKDString("网约车行程乘车时间不符合报销单行程", "RuleEr002Plugin_1", RESOURCE)
            );
            result.setFileNames(failNames.toArray(new String[0]));
            return result;
        }
    }
}
