/*
 * Checks a rule for bills by matching values extracted from attachments against fields of the
 * bill. It first confirms that the rule repository covers the current bill type. It then reads
 * which attachment templates (with a field path) and which bill fields the repository maps, and
 * collects the values found in matching attachments' structured results. Finally it queries the
 * mapped bill fields and passes only when every extracted value appears inside some bill value.
 * Missing mappings produce an error result; absent or unusable attachments, blank values or failed
 * extraction produce a miss. The two rule field ids and the name parser are instance state read by
 * process, so a subclass can change them before delegating to it.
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
import kd.fi.fgptas.business.audit.idi.util.NameParser;
import kd.sdk.fi.fgptas.extpoint.decision.DecisionResultItem;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoExecutionPlugin;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class RuleEr0010Plugin implements RuleRepoExecutionPlugin {
    private static final Log log = LogFactory.getLog(RuleEr0010Plugin.class);
    private static final String RESOURCE = "fi-fgptas-business";

    /**
     * 对附件中提取出的文本进行转换后再与单据数据比对，子类可通过 setNameParser 替换。
     * <br/>
     * {@code rulePlugin.setNameParser((text) -> {return text;});}
     */
    protected Function<String, String> nameParser = (text) -> {
        return NameParser.toChinese(text);
    };


    /**
     * 规则字段id：附件模板映射字段、单据字段映射字段
     */
    long templateFieldId = 2175555296968049664L;
    /**
     * Both ids are plain instance fields compared against each mapping row's rule_field_id inside
     * process, so whatever values they hold when process runs decide which rows are read.
     */
    long billFieldId = 2175555383043557376L;

    /**
     * Replaces the converter applied to every extracted value before comparison; it stays in
     * effect for all later process calls on this instance.
     */
    public void setNameParser(Function<String, String> nameParser) {
        this.nameParser = nameParser;
    }

    @Override
    public DecisionResultItem process(RuleRepoParam parameter, DynamicObject ruleRepo, DynamicObject modalPre) {
        log.info("入参：" + SerializationUtils.toJsonString(parameter));

        // 校验规则库关联单据是否包含当前单据
        String entityNumber = parameter.getEntityNumber();
        // The repository applies only when one of its multi_bill entries has a primary key equal
        // to the entity number; otherwise the result is a miss.
        DynamicObjectCollection ruleRepoBills = ruleRepo.getDynamicObjectCollection("multi_bill");
        Set<Object> objects = ruleRepoBills.stream().map(bill -> {
            return bill.getDynamicObject("fbasedataid").getPkValue();
        }).collect(Collectors.toSet());
        // The same miss text, built from the parameter description, is reused by every miss return
        // below.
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

        // 附件模板Id -> 结构化结果中的字段路径
        Map<Long, String> cityTemplateTag = new HashMap<>(templates.size());

        // 单据上要比对的字段
        Set<String> targetTag = new HashSet<>(2);
        DynamicObjectCollection ruleRepoMappings = ruleRepo.getDynamicObjectCollection("rule_mapping");
        // Each row is routed by rule field id and type: template rows map template id to a dotted
        // field path, and bill rows for this entity add a bill field name to query.
        for (DynamicObject ruleRepoMapping : ruleRepoMappings) {
            long ruleField = ruleRepoMapping.getLong("rule_field_id");
            String type = ruleRepoMapping.getString("type");
            String pk = ruleRepoMapping.getString("primary_key");
            String mapping = ruleRepoMapping.getString("field_mapping_v");

            if (this.templateFieldId == ruleField && "fgptas_attachtemplate".equals(type)) {
                // A primary key that is not a long, or is "0", parses to 0, so the row is skipped
                // with a warning.
                long l = NumberUtils.toLong(pk, 0);
                if (l == 0) {
                    log.warn(String.format("规则库[%s]存在脏数据，附件模板主键值[%s]不是长整型", ruleRepo.getString("name"), pk));
                    continue;
                }
                cityTemplateTag.put(l, mapping);
            } else if (this.billFieldId == ruleField && "bos_entityobject".equals(type) && entityNumber.equals(pk)) {
                targetTag.add(mapping);
            }
        }


        // Without at least one template path and one bill field there is nothing to compare, so
        // this is reported as an error rather than a miss.
        if (targetTag.isEmpty() || cityTemplateTag.isEmpty()) {
            log.info(String.format("规则库[%s]配置异常[%s_%s]，检查结果为错误", ruleRepo.getString("name"), targetTag, cityTemplateTag));
            return DecisionResultItem.buildErr(ResManager.loadKDString("规则库配置异常", "DecisionResultItem_1", RESOURCE));
        }

        // 判断是否所有的附件都结构化成功，且获取信息
        DynamicObjectCollection attachDatas = modalPre.getDynamicObjectCollection("entryentity");
        // 是否存在 指定模板类型 的 附件
        boolean existTargetTemplate = attachDatas.stream().anyMatch(data -> cityTemplateTag.containsKey(data.getLong("attachtemplate_id")));
        // Only attachments on mapped templates matter; the rule misses when none exist, or below
        // when any of them has a status other than "1".
        if (!existTargetTemplate) {
            log.info("不存在附件模板。");
            return DecisionResultItem.buildMiss(missText);
        }

        // 是否存在 指定模板类型 且 未提取成功 的附件
        boolean existFail = attachDatas.stream().anyMatch(data -> cityTemplateTag.containsKey(data.getLong("attachtemplate_id"))
                && !"1".equals(data.getString("auditelementstatus")));
        if (existFail) {
            log.info("存在未能结构化成功的数据。");
            return DecisionResultItem.buildMiss(missText);
        }

        // Maps attachment name to the parsed values found in it; attachments sharing a name merge
        // into one set.
        Map<String, Set<String>> attDataNameMap = new HashMap<>(16);
        // 提取信息
        try {
            for (Map.Entry<Long, String> cityTemplateEntry : cityTemplateTag.entrySet()) {
                Long templateId = cityTemplateEntry.getKey();
                // 拆解出层次关系
                String[] paths = cityTemplateEntry.getValue().split("\\.");

                // Path "a.b.c" gives lastIndex 2: the loop below steps into object a, the array is
                // read from b, and each element's c is taken. Path "b.c" reads array b from the
                // root; a one-segment path reads no array.
                int lastIndex = paths.length - 1;

                for (DynamicObject attachData : attachDatas) {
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
                    jsonArray = lastIndex > 0 ? jsonObject.getJSONArray(paths[lastIndex - 1]) : null;
                    // When the array exists, non-object elements are skipped, and a blank value in
                    // any element ends the whole check as a miss.
                    if (jsonArray != null) {
                        for (Object o : jsonArray) {
                            if (o instanceof JSONObject) {
                                // {"city":"杭州","intime":"2018-07-31","outtime":"2018-08-02"}
                                String cityName = ((JSONObject) o).getString(paths[paths.length - 1]);
                                if (StringUtils.isBlank(cityName)) {
                                    log.info(String.format("存在结构化数据%s对应的字段%s没有值。", result, cityTemplateEntry.getValue()));
                                    return DecisionResultItem.buildMiss(missText);
                                }
                                Set<String> nameSet = attDataNameMap.getOrDefault(attachName, new HashSet<>(10));
                                nameSet.add(nameParser.apply(cityName));
                                attDataNameMap.put(attachName, nameSet);
                            }
                        }
                        continue;
                    }
                    // Without an array, the whole mapping string is read as one key of the current
                    // object, which for a one-segment path is that field directly.
                    String cityName = jsonObject.getString(cityTemplateEntry.getValue());
                    if (StringUtils.isBlank(cityName)) {
                        log.info(String.format("存在结构化数据%s对应的字段%s没有值。", result, cityTemplateEntry.getValue()));
                        return DecisionResultItem.buildMiss(missText);
                    }
                    Set<String> nameSet = attDataNameMap.getOrDefault(attachName, new HashSet<>(10));
                    nameSet.add(nameParser.apply(cityName));
                    attDataNameMap.put(attachName, nameSet);
                }
            }
        } catch (Exception e) {
            // Any exception during extraction, such as an unparseable result or a missing object
            // along the path, turns into a miss.
            log.error("提取结构化数据异常", e);
            return DecisionResultItem.buildMiss(missText);
        }
        log.info("酒店水单中数据：" + JSONObject.toJSONString(attDataNameMap));

        // 查询单据上的比对字段
        long billId = parameter.getBillId();
        Set<String> billDataSet = new HashSet<>(32);
        try {
            // Selects every target field of the single bill with this id; all field values go into
            // one set, so the field a value came from is not kept.
            DynamicObjectCollection userInBill = QueryServiceHelper.query(
                    entityNumber,
                    String.join(",", targetTag),
                    new QFilter("id", "=", billId).toArray()
            );

            for (DynamicObject billData : userInBill) {
                targetTag.forEach(tag -> {
                    billDataSet.add(billData.getString(tag));
                });
            }
        } catch (Exception e) {
            // A query failure is reported as an error, not a miss.
            String err = ResManager.loadKDString("规则库检查异常", "DecisionResultItem_2", RESOURCE);
            log.error(err, e);
            return DecisionResultItem.buildErr(err);
        }
        log.info("单据上的信息：" + billDataSet);
        // 验证附件中的每个值都包含在单据数据中
        List<String> failAttachNames = new ArrayList<>(16);
        boolean finalResult = true;
        // A value passes when it is a substring of at least one bill value, e.g. extracted "abc"
        // passes against bill text "abc,def"; an empty value always fails.
        for (Map.Entry<String, Set<String>> entry : attDataNameMap.entrySet()) {
            Set<String> valueSet = entry.getValue();
            for (String text : valueSet) {
                boolean attachResult = false;
                if (StringUtils.isNotEmpty(text)) {
                    for (String billText : billDataSet) {
                        if (StringUtils.contains(billText, text)) {
                            attachResult = true;
                            break;
                        }
                    }
                }

                if (!attachResult) {
                    // The attachment name is added once per failing value, so it can appear more
                    // than once.
                    failAttachNames.add(entry.getKey());
                }
                finalResult = finalResult && attachResult;
            }
        }

        // If no values were extracted at all, nothing can fail, and the result is success with an
        // empty file list.
        if (!finalResult) {
            DecisionResultItem result = DecisionResultItem.buildFail(ResManager.loadKDString("酒店入住人与出差人不一致", "RuleEr0010Plugin_1", RESOURCE));
            result.setFileNames(failAttachNames.toArray(new String[0]));
            return result;
        } else {
            DecisionResultItem result = DecisionResultItem.buildSuccess(ResManager.loadKDString("酒店入住人与出差人一致", "RuleEr0010Plugin_0", RESOURCE));
            // On success every attachment that contributed values is listed.
            result.setFileNames(attDataNameMap.keySet().toArray(new String[0]));
            return result;
        }
    }


}
