/*
 * Decides a rule-repository check for one bill by comparing dates extracted from structured
 * attachments against days derived from date fields on the bill. process first checks the
 * repository (linked bills, linked templates, field mappings) and then the attachment rows in
 * modalPre, returning a miss or an error at the first check that fails. It then uses getData to
 * pull two date values per attachment row from that row's JSON result, grouping them by attachment
 * name. Next it queries the bill's start and end fields and expands them into a set of day
 * strings. The check passes only when every extracted date of every attachment is in that set.
 */
package kd.fi.fgptas.business.audit.idi.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;
import kd.fi.fgptas.business.audit.idi.util.DateParser;
import kd.sdk.fi.fgptas.extpoint.decision.DecisionResultItem;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoExecutionPlugin;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class RuleEr008Plugin implements RuleRepoExecutionPlugin {
    private static final Log log = LogFactory.getLog(RuleEr008Plugin.class);
    private static final String RESOURCE = "fi-fgptas-business";
    private static final String FORMAT = "format";
    private static final String CHECKIN = "checkin";
    private static final String CHECKOUT = "checkout";

    @Override
    public DecisionResultItem process(RuleRepoParam parameter, DynamicObject ruleRepo, DynamicObject modalPre) {
        log.info("入参：" + SerializationUtils.toJsonString(parameter));
        String entityNumber = parameter.getEntityNumber();
        // 获取这份规则库的关联单据
        DynamicObjectCollection ruleRepoBills = ruleRepo.getDynamicObjectCollection("multi_bill");
        // Collects the primary keys of the linked bill rows; the entity number string is then
        // looked up in this set with equals.
        Set<Object> objects = ruleRepoBills.stream().map(en -> en.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
        // Built once and reused as the message for every miss result below.
        String missText = String.format(ResManager.loadKDString("%1$s：未命中", "DecisionResultItem_0", RESOURCE, new Object[0]), parameter.getDescript());
        // 不包含检查单据就返回未命中
        if (!objects.contains(entityNumber)) {
            log.info(String.format("规则库[%s]的关联单据%s不包含这个单据[%s]，检查结果为未命中", ruleRepo.getString("name"), objects, entityNumber));
            return DecisionResultItem.buildMiss(missText);
        }
        // 获取这份规则库的关联模板
        DynamicObjectCollection templates = ruleRepo.getDynamicObjectCollection("multi_template");
        if (templates == null || templates.isEmpty()) {
            log.info(String.format("规则库[%s]没有关联模板，检查结果为未命中", ruleRepo.getString("name")));
            return DecisionResultItem.buildMiss(missText);
        }
        // 获取配置
        long leaveDate = 2175523860735068160L;
        long enterDate = 2175523920420013056L;
        long billField1 = 2168281326933979136L;
        long billField2 = 2168281402330911744L;
        // Map a template primary key to the JSON path configured for the first (t1) or second (t2)
        // rule field; a later mapping row for the same template replaces an earlier one.
        Map<Long, String> t1Tag = new HashMap<>(templates.size());
        Map<Long, String> t2Tag = new HashMap<>(templates.size());
        String billField1Tag = "";
        String billField2Tag = "";
        // Each mapping row is matched by rule field id and type; bill-field rows count only when
        // their primary_key equals this entity number, and later matching rows overwrite earlier
        // tags.
        DynamicObjectCollection ruleRepoMappings = ruleRepo.getDynamicObjectCollection("rule_mapping");
        for (DynamicObject ruleRepoMapping : ruleRepoMappings) {
            long ruleField = ruleRepoMapping.getLong("rule_field_id");
            String type = ruleRepoMapping.getString("type");
            String pk = ruleRepoMapping.getString("primary_key");
            String mapping = ruleRepoMapping.getString("field_mapping_v");
            // 有离店日期？
            if (leaveDate == ruleField && "fgptas_attachtemplate".equals(type)) {
                // NumberUtils.toLong returns 0 for a blank or non-numeric key, so 0 marks an
                // unusable row, which is skipped rather than failing the whole check.
                long templatePk = NumberUtils.toLong(pk, 0L);
                if (templatePk == 0) {
                    log.warn(String.format("规则库[%s]存在脏数据，附件模板主键值[%s]不是长整型", ruleRepo.getString("name"), pk));
                    continue;
                }
                t1Tag.put(templatePk, mapping);
            } else if (enterDate == ruleField && "fgptas_attachtemplate".equals(type)){
                long templatePk = NumberUtils.toLong(pk, 0L);
                if (templatePk == 0) {
                    log.warn(String.format("规则库[%s]存在脏数据，附件模板主键值[%s]不是长整型", ruleRepo.getString("name"), pk));
                    continue;
                }
                t2Tag.put(templatePk, mapping);
            } else if (billField1 == ruleField && "bos_entityobject".equals(type) && entityNumber.equals(pk)) {
                billField1Tag = mapping;
            } else if (billField2 == ruleField && "bos_entityobject".equals(type) && entityNumber.equals(pk)){
                billField2Tag = mapping;
            }
        }
        // 校验配置是否正确
        if (StringUtils.isAnyBlank(billField1Tag, billField2Tag) || t1Tag.isEmpty() || t2Tag.isEmpty()) {
            log.info(String.format("规则库[%s]配置异常[%s_%s_%s_%s]，检查结果为错误", ruleRepo.getString("name"), billField1Tag, billField2Tag, t1Tag, t2Tag));
            String err = ResManager.loadKDString("规则库配置异常", "DecisionResultItem_1", RESOURCE, new Object[0]);
            return DecisionResultItem.buildErr(err);
        }

        // 开始取附件模板的数据
        DynamicObjectCollection attachDatas = modalPre.getDynamicObjectCollection("entryentity");
        // 一个判断：是否存在附件模板
        boolean existTargetTemplate = attachDatas.stream().anyMatch(data -> t1Tag.containsKey(data.getLong("attachtemplate_id")));
        // At least one attachment row must use a t1 template, and the next check requires the same
        // for t2, before any extraction is attempted.
        if (!existTargetTemplate) {
            log.info("不存在附件模板。");
            return DecisionResultItem.buildMiss(missText);
        }
        // 一个判断：是否存在附件模板
        existTargetTemplate = attachDatas.stream().anyMatch(data -> t2Tag.containsKey(data.getLong("attachtemplate_id")));
        if (!existTargetTemplate) {
            log.info("不存在附件模板。");
            return DecisionResultItem.buildMiss(missText);
        }
        // 一个判断：是否全部结构化成功
        boolean existFail = attachDatas.stream().anyMatch(data -> (t1Tag.containsKey(data.getLong("attachtemplate_id")) || t2Tag.containsKey(data.getLong("attachtemplate_id"))) && !"1".equals(data.getString("auditelementstatus")));
        // A status other than "1" on any row of a mapped template makes the whole check a miss, so
        // partially extracted data never reaches the comparison.
        if (existFail) {
            log.info("存在未能结构化成功的数据。");
            return DecisionResultItem.buildMiss(missText);
        }
        // 最后一个判断：是否有关联关系？
        for (Map.Entry<Long, String> longStringEntry : t1Tag.entrySet()) {
            Long key = longStringEntry.getKey();
            if (!t2Tag.containsKey(key)) {
                String err = ResManager.loadKDString("规则库配置异常", "DecisionResultItem_1", RESOURCE, new Object[0]);
                log.error(err);
                return DecisionResultItem.buildErr(err);
            }
        }
        // 按附件名汇总每个附件上的入住和离店日期
        Map<String, List<Map<String, Object>>> attNameDataArrayMap = new HashMap<>(16);
        // Any exception during JSON navigation or parsing, such as a missing intermediate object,
        // becomes a miss rather than an error.
        try {
            for (Map.Entry<Long, String> ctt : t1Tag.entrySet()) {
                Long templateId = ctt.getKey();
                String t1Key = ctt.getValue();
                String[] paths1 = t1Key.split("\\.");
                String t2Key = t2Tag.get(templateId);
                String[] paths2 = t2Key.split("\\.");
                for (DynamicObject attachData : attachDatas) {
                    // Only rows of the current template are read; a template with no rows
                    // contributes nothing.
                    if (templateId != attachData.getLong("attachtemplate_id")) {
                        continue;
                    }
                    String result = attachData.getString("auditelementresult_tag");
                    String attachName = attachData.getString("attachname");
                    // One map per attachment row, filled by the two getData calls: the first fills
                    // checkin and the second checkout, because getData switches to checkout once
                    // checkin holds a value.
                    Map<String, Object> map = new HashMap<>(3);
                    DecisionResultItem resultItem = getData(result, paths1, missText, t1Key, map);
                    if (resultItem != null) {
                        return resultItem;
                    }
                    resultItem = getData(result, paths2, missText, t2Key, map);
                    if (resultItem != null) {
                        return resultItem;
                    }
                    // Rows sharing an attachment name are grouped, so one name may carry several
                    // date maps.
                    List<Map<String, Object>> attNameList = attNameDataArrayMap.getOrDefault(attachName, new ArrayList<>());
                    attNameList.add(map);
                    attNameDataArrayMap.put(attachName, attNameList);
                }
            }
        } catch (Exception e) {
            log.error("提取结构化数据异常", e);
            return DecisionResultItem.buildMiss(missText);
        }

        log.info("获取到附件模板上的酒店水单入住和离店日期：" + JSONObject.toJSONString(attNameDataArrayMap));

        // 数据来源于单据上的日期
        long billId = parameter.getBillId();
        Set<String> tripDateList = new HashSet<>(10);
        try {
            // Selects only the two mapped date fields of the bill with this id; each returned row
            // adds the day strings between its start and end dates, and a null range result is
            // skipped.
            DynamicObjectCollection tripInBill = QueryServiceHelper.query(entityNumber, String.join(",", billField1Tag, billField2Tag), new QFilter("id", "=", billId).toArray());
            // 获取单据上的日期
            for (DynamicObject trip : tripInBill) {
                Date startDate = trip.getDate(billField1Tag);
                Date endDate = trip.getDate(billField2Tag);
                Set<String> betweenDays = DateParser.getDateBetweenDays(startDate, endDate);
                if (betweenDays != null) {
                    tripDateList.addAll(betweenDays);
                }
            }
        } catch (Exception e) {
            // Query or date-range failures are reported as errors, unlike extraction failures
            // above, which give a miss.
            String err = ResManager.loadKDString("规则库检查异常", "DecisionResultItem_2", RESOURCE, new Object[0]);
            log.error(err, e);
            return DecisionResultItem.buildErr(err);
        }
        log.info("单据上的差旅明细最终行程区间：" + tripDateList);
        // 检查有效性
        boolean pass = true;
        // Names of attachments with at least one date outside the trip days; only these are
        // reported on failure.
        Set<String> failNames = new HashSet<>(10);
        for (Map.Entry<String, List<Map<String, Object>>> hotelBill : attNameDataArrayMap.entrySet()) {
            String fileName = hotelBill.getKey();
            List<Map<String, Object>> hotelDateList = hotelBill.getValue();
            boolean thisRight = true;
            for (Map<String, Object> date : hotelDateList) {
                String checkIn = (String) date.get(CHECKIN);
                String checkOut = (String) date.get(CHECKOUT);
                // Multi-row values such as "d1,d2" are split and each part must be a trip day; a
                // missing value becomes a single empty string, which must itself be in the set.
                boolean checkInRight = tripDateList.containsAll(Arrays.asList(StringUtils.defaultString(checkIn).split(",")));
                boolean checkOutRight = tripDateList.containsAll(Arrays.asList(StringUtils.defaultString(checkOut).split(",")));
                log.info(String.format("入住日期%s，离店日期%s，入住是否合法%s，离店是否合法%s", checkIn, checkOut, checkInRight, checkOutRight));
                if (!checkInRight || !checkOutRight) {
                    thisRight = false;
                    failNames.add(fileName);
                    // One bad row fails the attachment, so its remaining rows are skipped.
                    break;
                }
            }
            // Every attachment is still checked, so failNames collects all failing names, not just
            // the first.
            pass = pass && thisRight;
        }
        log.info("最终结果：" + pass);
        if (pass) {
            DecisionResultItem resultItem = DecisionResultItem.buildSuccess(ResManager.loadKDString("酒店入住时间与出差行程时间一致", "RuleEr008Plugin_0", RESOURCE, new Object[0]));
            // On success all grouped attachment names are reported.
            resultItem.setFileNames(attNameDataArrayMap.keySet().toArray(new String[0]));
            return resultItem;
        } else {
            DecisionResultItem resultItem = DecisionResultItem.buildFail(ResManager.loadKDString("酒店入住时间与出差行程时间不一致", "RuleEr008Plugin_1", RESOURCE, new Object[0]));
            resultItem.setFileNames(failNames.toArray(new String[0]));
            return resultItem;
        }
    }

    /**
     * Reads one date value from the JSON result along a dot-separated path and stores it as
     * yyyy-MM-dd in data; returns a miss result when a value is blank or cannot be parsed,
     * otherwise null. Example: tag "a.rows.date" gives paths [a, rows, date]; the loop enters
     * object a, rows is read as an array, and each row's date field is taken.
     */
    private DecisionResultItem getData(String result, String[] paths, String missText, String tag, Map<String, Object> data) throws Exception{
        JSONObject jsonObject = JSONObject.parseObject(result);
        JSONArray jsonArray = null;
        // Navigates every segment except the last two; for a path of one or two segments it does
        // nothing.
        for (int i = 0; i < paths.length - 2; i++) {
            jsonObject = jsonObject.getJSONObject(paths[i]);
        }
        // A single-segment path has no array part and is read directly in the else branch.
        jsonArray = paths.length > 1 ? jsonObject.getJSONArray(paths[paths.length - 2]) : null;
        // 是否有数组结构
        if (jsonArray != null) {
            // The target key is fixed before the loop: checkin on the first call for a fresh map,
            // checkout once checkin holds a value.
            String key = StringUtils.isEmpty((String) data.get(CHECKIN)) ? CHECKIN : CHECKOUT;
            for (Object obj : jsonArray) {
                // Array elements that are not objects are ignored.
                if (obj instanceof JSONObject) {
                    String path = paths[paths.length - 1];
                    String dateString = ((JSONObject) obj).getString(path);
                    if (StringUtils.isBlank(dateString)) {
                        log.info(String.format("存在结构化数据%s对应的字段%s没有值。", result, tag));
                        return DecisionResultItem.buildMiss(missText);
                    }
                    Pair<String, Date> date = DateParser.parseDate(dateString);
                    if (date == null){
                        log.info(String.format("存在结构化数据%s对应的字段%s值%s无法解析。", result, tag, dateString));
                        return DecisionResultItem.buildMiss(missText);
                    }
                    dateString = new java.text.SimpleDateFormat("yyyy-MM-dd").format(date.getValue());
                    // 多行时保留每一行的日期
                    data.merge(key, dateString, (a, b) -> a + "," + b);
                }
            }
        } else {
            // Here the full tag string is the key, e.g. tag "date" reads field date of the root
            // object.
            String dateString = jsonObject.getString(tag);
            if (StringUtils.isBlank(dateString)) {
                log.info(String.format("存在结构化数据%s对应的字段%s没有值。", result, tag));
                return DecisionResultItem.buildMiss(missText);
            }
            // 解析日期
            Pair<String, Date> date = DateParser.parseDate(dateString);
            if (date == null){
                log.info(String.format("存在结构化数据%s对应的字段%s值%s无法解析。", result, tag, dateString));
                return DecisionResultItem.buildMiss(missText);
            }
            dateString = new java.text.SimpleDateFormat("yyyy-MM-dd").format(date.getValue());
            String checkIn = (String) data.get(CHECKIN);
            // Same rule as the array branch: the first value goes to checkin and the next to
            // checkout, and a further call would overwrite checkout.
            if (StringUtils.isEmpty(checkIn)) {
                data.put(CHECKIN, dateString);
            } else {
                data.put(CHECKOUT, dateString);
            }
        }
        return null;
    }

}
