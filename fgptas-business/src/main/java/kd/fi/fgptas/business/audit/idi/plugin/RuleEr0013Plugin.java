/*
 * Checks that every pick-up date read from the structured results of ride-hailing attachments
 * falls on a day covered by the reimbursement bill's trip range. process first confirms that the
 * rule repository applies to this bill type and has templates. It then resolves field mappings
 * from rule_mapping and gathers each attachment's dates through getData. Next it expands the
 * bill's begin/end dates into day strings and compares the two sets. Any configuration gap returns
 * an error, while missing or unstructured attachment data returns a miss.
 */
package kd.fi.fgptas.business.audit.idi.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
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
 * 网约车附件上的上车日期应落在报销单的行程区间内
 */
public class RuleEr0013Plugin implements RuleRepoExecutionPlugin {

    private static final Log log = LogFactory.getLog(RuleEr0013Plugin.class);

    private static final String RESOURCE = "fi-fgptas-business";

    private static final String FORMAT = "format";

    private static final String CHECKIN = "checkin";

    private static final String CHECKOUT = "checkout";


    @Override
    public DecisionResultItem process(RuleRepoParam parameter, DynamicObject ruleRepo, DynamicObject modalPre) {
        log.info("入参：" + SerializationUtils.toJsonString(parameter));

        // 报销单的number
        String entityNumber = parameter.getEntityNumber();
        // 当前规则库的关联单据
        DynamicObjectCollection ruleRepoBills = ruleRepo.getDynamicObjectCollection("multi_bill");
        // Collects the primary keys of the bills linked to the repository; the bill's entity
        // number must be among them for the rule to apply.
        Set<Object> objects = ruleRepoBills.stream().map(en -> en.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
        // Built once and reused by every early "miss" exit below, including those inside getData.
        String missText = String.format(ResManager.loadKDString("%1$s：未命中", "DecisionResultItem_0", RESOURCE), parameter.getDescript());
        if (!objects.contains(entityNumber)) {
            log.info(String.format("规则库[%s]的关联单据%s不包含这个单据[%s]，检查结果为未命中", ruleRepo.getString("name"), objects, entityNumber));
            return DecisionResultItem.buildMiss(missText);
        }

        // 获取该模板
        DynamicObjectCollection templates = ruleRepo.getDynamicObjectCollection("multi_template");
        // Apart from this check, the template collection only sizes the map below; matching uses
        // template ids taken from rule_mapping.
        if (templates == null || templates.isEmpty()) {
            log.info(String.format("规则库[%s]没有关联模板，检查结果为未命中", ruleRepo.getString("name")));
            return DecisionResultItem.buildMiss(missText);
        }

        // 规则字段的主键
        long upCarDate = 2175690994027071488L;
        long billTripBeginDate = 2168281326933979136L;
        long billTripEndDate = 2168281402330911744L;

        // Maps attachment template id to the dotted JSON path of its pick-up date, so several
        // templates can each carry their own path.
        Map<Long, String> upCarDateTag = new HashMap<>(templates.size());
        String billTripBeginTag = "";
        String billTripEndTag = "";

        DynamicObjectCollection ruleRepoMappings = ruleRepo.getDynamicObjectCollection("rule_mapping");
        for (DynamicObject ruleRepoMapping : ruleRepoMappings) {
            long ruleField = ruleRepoMapping.getLong("rule_field_id");
            String type = ruleRepoMapping.getString("type");
            String pk = ruleRepoMapping.getString("primary_key");
            String mapping = ruleRepoMapping.getString("field_mapping_v");

            if (upCarDate == ruleField && "fgptas_attachtemplate".equals(type)) {
                // NumberUtils.toLong yields 0 for a null or non-numeric key, so 0 marks the row as
                // unusable and it is skipped.
                long templateKey = NumberUtils.toLong(pk, 0L);
                if (templateKey == 0L) {
                    log.warn(String.format("规则库[%s]存在脏数据，附件模板主键值[%s]不是长整型", ruleRepo.getString("name"), pk));
                    continue;
                }
                upCarDateTag.put(templateKey, mapping);
            } else if (billTripBeginDate == ruleField && "bos_entityobject".equals(type)
                    && entityNumber.equals(pk)) {
                billTripBeginTag = mapping;
            } else if (billTripEndDate == ruleField && "bos_entityobject".equals(type)
                    && entityNumber.equals(pk)) {
                billTripEndTag = mapping;
            }
        }


        // A missing bill begin/end field or no usable template mapping is a configuration error,
        // not a miss.
        if (StringUtils.isAnyBlank(billTripBeginTag, billTripEndTag) || upCarDateTag.isEmpty()) {
            log.info(String.format("规则库[%s]配置异常[%s_%s]，检查结果为错误", ruleRepo.getString("name"), billTripBeginTag, billTripEndTag));
            String err = ResManager.loadKDString("规则库配置异常", "DecisionResultItem_1", RESOURCE);
            return DecisionResultItem.buildErr(err);
        }

        // 获取附件数据
        DynamicObjectCollection attachDatas = modalPre.getDynamicObjectCollection("entryentity");

        // 判断存在
        boolean existTargetTemplate = attachDatas.stream().anyMatch(data -> upCarDateTag.containsKey(data.getLong("attachtemplate_id")));
        // None of the attachment rows uses a mapped template, so there is nothing to check.
        if (!existTargetTemplate) {
            log.info("不存在附件模板。");
            return DecisionResultItem.buildMiss(missText);
        }

        // 判断不包含失败的
        boolean existFail = attachDatas.stream().anyMatch(data -> upCarDateTag.containsKey(data.getLong("attachtemplate_id")) && !"1".equals(data.getString("auditelementstatus")));
        if (existFail) {
            log.info("存在未能结构化成功的数据。");
            return DecisionResultItem.buildMiss(missText);
        }

        // 获取网约车附件的上车日期
        Map<String, Set<String>> attNameUpCarTimeListMap = new HashMap<>(16);
        // Any exception while walking the JSON, such as unparsable text or an absent intermediate
        // object, ends the rule as a miss rather than an error.
        try {
            for (Map.Entry<Long, String> ctt : upCarDateTag.entrySet()) {
                Long templateId = ctt.getKey();

                String upCarDateKey = upCarDateTag.get(templateId);
                String[] upCarDatePaths = upCarDateKey.split("\\.");

                for (DynamicObject attachData : attachDatas) {
                    // 指定模板才去处理
                    if (templateId != attachData.getLong("attachtemplate_id")) {
                        continue;
                    }

                    String result = attachData.getString("auditelementresult_tag");
                    String attachName = attachData.getString("attachname");

                    Set<String> upCarDateSet = new HashSet<>(16);
                    // The function keeps only the text before the first space, so "A B" becomes
                    // "A"; a non-null return means a blank field and aborts the whole rule.
                    DecisionResultItem resultItem = getData(result, upCarDatePaths, missText, upCarDateKey, upCarDateSet, s -> s.split(" ")[0]);
                    if (resultItem != null) {
                        return resultItem;
                    }

                    // Attachments with the same name share one set, so their dates are merged
                    // under that name.
                    Set<String> set = attNameUpCarTimeListMap.getOrDefault(attachName, new HashSet<>(10));
                    set.addAll(upCarDateSet);
                    attNameUpCarTimeListMap.put(attachName, set);
                }

            }
        } catch (Exception e) {
            log.error("提取结构化数据异常", e);
            return DecisionResultItem.buildMiss(missText);
        }

        log.info("附件模板上网约车行程单的上车日期：" + JSONObject.toJSONString(attNameUpCarTimeListMap));


        // 校验
        long billId = parameter.getBillId();
        // 单据上的差旅明细
        Set<String> tripDateList = new HashSet<>(10);
        try {
            // Only the two mapped fields of this bill id are queried; each returned row adds its
            // day range to one shared set.
            DynamicObjectCollection tripInBill = QueryServiceHelper.query(entityNumber, String.join(",", billTripBeginTag, billTripEndTag), new QFilter("id", "=", billId).toArray());

            for (DynamicObject trip : tripInBill) {
                Date startDate = trip.getDate(billTripBeginTag);
                Date endDate = trip.getDate(billTripEndTag);
                // A null range is skipped, so a row with no usable dates adds nothing.
                Set<String> betweenDays = DateParser.getDateBetweenDays(startDate, endDate);
                if (betweenDays != null) {
                    tripDateList.addAll(betweenDays);
                }
            }

        } catch (Exception e) {
            // Unlike extraction failures, a failed bill query yields an error result.
            String err = ResManager.loadKDString("规则库检查异常", "DecisionResultItem_2", RESOURCE);
            log.error(err, e);
            return DecisionResultItem.buildErr(err);
        }
        log.info("单据上的差旅明细最终行程区间：" + tripDateList);

        // Matching is exact string equality, so the day strings from DateParser must have the same
        // format as the attachment values.
        boolean pass = true;
        Set<String> failNames = new HashSet<>(10);
        for (Map.Entry<String, Set<String>> taxiBill : attNameUpCarTimeListMap.entrySet()) {
            String fileName = taxiBill.getKey();
            Set<String> upCarDateSet = taxiBill.getValue();

            boolean thisRight = true;
            for (String date : upCarDateSet) {
                boolean upCarRight = tripDateList.contains(date);
                log.info(String.format("上车日期%s，是否合法%s", date, upCarRight));
                if (!upCarRight) {
                    thisRight = false;
                    failNames.add(fileName);
                    // One date outside the range is enough to fail that attachment, so the
                    // remaining dates are not checked.
                    break;
                }
            }

            // Once false, pass stays false, but the loop continues so every failing attachment
            // name is collected.
            pass = pass && thisRight;
        }

        if (pass) {
            DecisionResultItem resultItem = DecisionResultItem.buildSuccess(ResManager.loadKDString("出租车行程起止时间符合报销单行程", "RuleEr0013Plugin_0", RESOURCE));
            // On success every checked attachment name is reported; an attachment whose set is
            // empty also counts as passing.
            resultItem.setFileNames(attNameUpCarTimeListMap.keySet().toArray(new String[0]));
            return resultItem;
        } else {
            DecisionResultItem resultItem = DecisionResultItem.buildFail(ResManager.loadKDString("出租车行程起止时间不符合报销单行程", "RuleEr0013Plugin_1", RESOURCE));
            // On failure only the attachments with an out-of-range date are reported.
            resultItem.setFileNames(failNames.toArray(new String[0]));
            return resultItem;
        }
    }

    /**
     * Reads date strings from one attachment's JSON result into upCarDateSet and returns a miss
     * item if a value is blank, otherwise null. All path segments except the last two lead to an
     * object, the second-to-last names an array, and the last names the field read from each array
     * element. For "a.b.c" it reads root.a, takes array b and collects each element's c. For "a.b"
     * it takes array a from the root and reads b. For a single segment it reads that key from the
     * root.
     */
    private DecisionResultItem getData(String result, String[] paths, String missText, String tag, Set<String> upCarDateSet, Function<String, String> function) throws Exception {
        JSONObject jsonObject = JSONObject.parseObject(result);
        JSONArray jsonArray = null;
        for (int i = 0; i < paths.length - 2; i++) {
            // 逐级取到数组所在的对象
            jsonObject = jsonObject.getJSONObject(paths[i]);
        }
        // When the array is absent or the path has one segment, the else branch reads the full tag
        // as a single key from the object reached.
        jsonArray = paths.length > 1 ? jsonObject.getJSONArray(paths[paths.length - 2]) : null;

        if (jsonArray != null) {
            for (Object obj : jsonArray) {
                // Elements that are not JSON objects are skipped without adding anything.
                if (obj instanceof JSONObject) {
                    String path = paths[paths.length - 1];
                    String dateString = ((JSONObject) obj).getString(path);
                    // Any blank element value stops the extraction and returns a miss, even if
                    // other elements have values.
                    if (StringUtils.isBlank(dateString)) {
                        log.info(String.format("存在结构化数据%s对应的字段%s没有值。", result, tag));
                        return DecisionResultItem.buildMiss(missText);
                    }

                    if (function != null) {
                        dateString = function.apply(dateString);
                    }
                    upCarDateSet.add(dateString);
                }
            }

        } else {
            String dateString = jsonObject.getString(tag);
            if (StringUtils.isBlank(dateString)) {
                log.info(String.format("存在结构化数据%s对应的字段%s没有值。", result, tag));
                return DecisionResultItem.buildMiss(missText);
            }

            if (function != null) {
                dateString = function.apply(dateString);
            }
            upCarDateSet.add(dateString);
        }

        return null;
    }
}
