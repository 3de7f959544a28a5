/*
 * Compares the names pulled from two kinds of structured attachments on a bill: those whose
 * templates are mapped to the hotel field and those mapped to the seller field. process first
 * checks that the bill's entity is bound to the rule repository. It then sorts the repository's
 * rule mappings into three maps from template id to field path. getData walks the bill's
 * attachment rows, parses each row's JSON, reads values through getValueByFieldKey and groups
 * attachment names under each value. The two groupings are then compared key by key, and a name
 * found on only one side fails the check.
 */
package kd.fi.fgptas.business.audit.idi.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.sdk.fi.fgptas.extpoint.decision.DecisionResultItem;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoExecutionPlugin;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoParam;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * @ClassName RuleEr005Plugin
 * @Description 酒店住宿水单一致性检查
 **/
public class RuleEr005Plugin implements RuleRepoExecutionPlugin {
    private static final Log log = LogFactory.getLog(RuleEr005Plugin.class);
    private static final String RESOURCE = "fi-fgptas-business";

    /**
     * Returns a miss when the entity is not bound, no template is bound, or attachments are
     * absent, unstructured or lack values. Returns an error when any of the three field mappings
     * is empty, and otherwise success or fail from the name comparison.
     */
    @Override
    public DecisionResultItem process(RuleRepoParam parameter, DynamicObject ruleRepo, DynamicObject modalPre) {
        log.info("入参：" + SerializationUtils.toJsonString(parameter));
        String entityNumber = parameter.getEntityNumber();
        DynamicObjectCollection ruleRepoBills = ruleRepo.getDynamicObjectCollection("multi_bill");
        // These are the primary keys of the bound bill types; the check below matches only when
        // one of them equals the entity number string.
        Set<Object> objects = ruleRepoBills.stream().map(en -> en.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
        String missText = String.format(ResManager.loadKDString("%1$s：未命中", "DecisionResultItem_0", RESOURCE, new Object[0]), parameter.getDescript());
        if (!objects.contains(entityNumber)) {
            log.info(String.format("规则库[%s]的关联单据%s不包含这个单据[%s]，检查结果为未命中", ruleRepo.getString("name"), objects, entityNumber));
            return DecisionResultItem.buildMiss(missText);
        }
        DynamicObjectCollection templates = ruleRepo.getDynamicObjectCollection("multi_template");
        if (templates != null && !templates.isEmpty()) {
            // Rule field ids that decide which map a mapping feeds; a mapping counts only when its
            // type is the attachment template entity.
            long hotelField = 2175485267232688128L;
            long sellerField = 2175485463240901632L;
            long itemField = 2229133242739484672L;
            Map<Long, String> hotelTemplateFlag = new HashMap(templates.size());
            Map<Long, String> sellerTemplateFlag = new HashMap(templates.size());
            Map<Long, String> itemTemplateFlag = new HashMap(templates.size());
            DynamicObjectCollection ruleRepoMappings = ruleRepo.getDynamicObjectCollection("rule_mapping");
            Iterator<DynamicObject> mappingIterator = ruleRepoMappings.iterator();

            // Each mapping goes into one map keyed by template primary key, with the field mapping
            // value as the path to read. A later mapping for the same template and field
            // overwrites an earlier one, and mappings for any other field are ignored.
            while(mappingIterator.hasNext()) {
                DynamicObject ruleRepoMapping = mappingIterator.next();
                long ruleField = ruleRepoMapping.getLong("rule_field_id");
                String type = ruleRepoMapping.getString("type");
                String pk = ruleRepoMapping.getString("primary_key");
                String mapping = ruleRepoMapping.getString("field_mapping_v");
                long l;
                if (hotelField == ruleField && "fgptas_attachtemplate".equals(type)) {
                    // toLong returns 0 for null or non-numeric text, so 0 marks an invalid key;
                    // such rows are logged and skipped, and a key of literally 0 is skipped too.
                    l = NumberUtils.toLong(pk, 0L);
                    if (l == 0L) {
                        log.warn(String.format("规则库[%s]存在脏数据，附件模板主键值[%s]不是长整型", ruleRepo.getString("name"), pk));
                    } else {
                        hotelTemplateFlag.put(l, mapping);
                    }
                } else if (sellerField == ruleField && "fgptas_attachtemplate".equals(type)) {
                    l = NumberUtils.toLong(pk, 0L);
                    if (l == 0L) {
                        log.warn(String.format("规则库[%s]存在脏数据，附件模板主键值[%s]不是长整型", ruleRepo.getString("name"), pk));
                    } else {
                        sellerTemplateFlag.put(l, mapping);
                    }
                } else if (itemField == ruleField && "fgptas_attachtemplate".equals(type)) {
                    l = NumberUtils.toLong(pk, 0L);
                    if (l == 0L) {
                        log.warn(String.format("规则库[%s]存在脏数据，附件模板主键值[%s]不是长整型", ruleRepo.getString("name"), pk));
                    } else {
                        itemTemplateFlag.put(l, mapping);
                    }
                }
            }

            // All three maps must be non-empty, even though the item map only acts as a filter in
            // getData; an empty one gives an error result, not a miss.
            if (!sellerTemplateFlag.isEmpty() && !hotelTemplateFlag.isEmpty() && !itemTemplateFlag.isEmpty()) {
                DynamicObjectCollection attachDatas = modalPre.getDynamicObjectCollection("entryentity");
                // At least one row must use a hotel template and, after that, one a seller
                // template, or the result is a miss.
                boolean existTargetTemplate = attachDatas.stream().anyMatch((data) -> {
                    return hotelTemplateFlag.containsKey(data.getLong("attachtemplate_id"));
                });
                if (!existTargetTemplate) {
                    log.info("不存在附件模板。");
                    return DecisionResultItem.buildMiss(missText);
                } else {
                    existTargetTemplate = attachDatas.stream().anyMatch((data) -> {
                        return sellerTemplateFlag.containsKey(data.getLong("attachtemplate_id"));
                    });
                    if (!existTargetTemplate) {
                        log.info("不存在附件模板。");
                        return DecisionResultItem.buildMiss(missText);
                    } else {
                        // Only hotel-template rows must have structuring status "1". Seller rows
                        // are not checked here, but getData still misses on any seller row whose
                        // structured data is empty.
                        boolean existFail = attachDatas.stream().anyMatch((data) -> {
                            return hotelTemplateFlag.containsKey(data.getLong("attachtemplate_id")) && !"1".equals(data.getString("auditelementstatus"));
                        });
                        if (existFail) {
                            log.info("存在未能结构化成功的数据。");
                            return DecisionResultItem.buildMiss(missText);
                        } else {
                            // Both maps go from an extracted name to the set of attachment names
                            // it came from, and getData fills them.
                            Map<String, Set<String>> hotelMap = new HashMap(16);
                            Map<String, Set<String>> vatInvoiceMap = new HashMap(16);
                            // Hotel values are gathered first, and a non-null result from getData
                            // ends the check at once with that miss.
                            DecisionResultItem missResult = this.getData(hotelTemplateFlag, attachDatas, missText, hotelMap, itemTemplateFlag);
                            if (missResult != null) {
                                return missResult;
                            } else {
                                missResult = this.getData(sellerTemplateFlag, attachDatas, missText, vatInvoiceMap, itemTemplateFlag);
                                if (missResult != null) {
                                    return missResult;
                                } else if (vatInvoiceMap.isEmpty()) {
                                    return DecisionResultItem.buildMiss(missText);
                                } else {
                                    log.info(String.format("酒店水单：%s，增值税发票销售方名称：%s", hotelMap, vatInvoiceMap));
                                    Set<String> vatInvoiceRightKeySet = new HashSet(10);
                                    Set<String> failAttachNames = new HashSet(10);
                                    boolean finalResult = true;
                                    Iterator<Entry<String, Set<String>>> entryIterator = hotelMap.entrySet().iterator();

                                    // Every hotel name must also be a seller name, and matches are
                                    // kept so the second pass can find seller names with no hotel
                                    // counterpart. Example: hotel {A, B} and seller {A, C} give a
                                    // matched set {A}; B fails here and C in the next loop, so the
                                    // result is a fail listing the attachments behind B and C.
                                    while(entryIterator.hasNext()) {
                                        Entry<String, Set<String>> entry = entryIterator.next();
                                        boolean thisResult = true;
                                        String key = entry.getKey();
                                        if (vatInvoiceMap.containsKey(key)) {
                                            vatInvoiceRightKeySet.add(key);
                                        } else {
                                            log.info(String.format("酒店水单中的%s在增值税发票中不存在", key));
                                            thisResult = false;
                                            failAttachNames.addAll(entry.getValue());
                                        }

                                        finalResult = finalResult && thisResult;
                                    }

                                    entryIterator = vatInvoiceMap.entrySet().iterator();

                                    while(entryIterator.hasNext()) {
                                        Entry<String, Set<String>> entry = entryIterator.next();
                                        String key = entry.getKey();
                                        if (!vatInvoiceRightKeySet.contains(key)) {
                                            failAttachNames.addAll(entry.getValue());
                                            finalResult = false;
                                            log.info(String.format("增值税发票中的%s在酒店水单中不存在", key));
                                        }
                                    }

                                    // On success nothing was added to failAttachNames, so the
                                    // names reported are all attachments from both maps, with null
                                    // sets dropped.
                                    if (finalResult) {
                                        DecisionResultItem resultItem = DecisionResultItem.buildSuccess(ResManager.loadKDString("酒店水单的酒店印章名称与发票的开票公司一致", "RuleEr005Plugin_0", RESOURCE, new Object[0]));
                                        failAttachNames.addAll(hotelMap.values().stream().filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toSet()));
                                        failAttachNames.addAll(vatInvoiceMap.values().stream().filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toSet()));
                                        resultItem.setFileNames(failAttachNames.toArray(new String[0]));
                                        return resultItem;
                                    } else {
                                        // On failure only the attachments behind unmatched names
                                        // are reported.
                                        DecisionResultItem resultItem = DecisionResultItem.buildFail(ResManager.loadKDString("酒店水单的酒店印章名称与发票的开票公司不一致", "RuleEr005Plugin_1", RESOURCE, new Object[0]));
                                        resultItem.setFileNames(failAttachNames.toArray(new String[0]));
                                        return resultItem;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                log.info(String.format("规则库[%s]配置异常[%s_%s]，检查结果为错误", ruleRepo.getString("name"), sellerTemplateFlag, hotelTemplateFlag));
                String err = ResManager.loadKDString("规则库配置异常", "DecisionResultItem_1", RESOURCE, new Object[0]);
                return DecisionResultItem.buildErr(err);
            }
        } else {
            log.info(String.format("规则库[%s]没有关联模板，检查结果为未命中", ruleRepo.getString("name")));
            return DecisionResultItem.buildMiss(missText);
        }
    }

    /**
     * For each template in keyFieldMap, scans that template's attachment rows and extracts the
     * values at its field path. If a row passes the filter, its attachment name is added under
     * each value in resultAttNameMap. Returns null when every row was usable. Returns a miss, with
     * resultAttNameMap possibly part-filled, on the first row with empty structured data or a
     * missing required value, or on any exception such as unparsable JSON.
     */
    private DecisionResultItem getData(Map<Long, String> keyFieldMap, DynamicObjectCollection attachDatas, String missText, Map<String, Set<String>> resultAttNameMap, Map<Long, String> filterMap) {
        try {
            Iterator<Entry<Long, String>> keyFieldIterator = keyFieldMap.entrySet().iterator();

            while(true) {
                if (!keyFieldIterator.hasNext()) {
                    return null;
                }

                Entry<Long, String> ctt = keyFieldIterator.next();
                Long templateId = ctt.getKey();
                String fieldKey = ctt.getValue();
                Iterator<DynamicObject> attachIterator = attachDatas.iterator();

                while(true) {
                    if (!attachIterator.hasNext()) {
                        break;
                    }

                    DynamicObject attachData = attachIterator.next();
                    // templateId is a Long and the row id is a long, so this compares unboxed
                    // values; rows of other templates are passed over.
                    if (templateId != attachData.getLong("attachtemplate_id")) {
                        continue;
                    }

                    String result = attachData.getString("auditelementresult_tag");
                    if (StringUtils.isEmpty(result)) {
                        log.info(String.format("附件模板%s没有结构化数据", templateId));
                        return DecisionResultItem.buildMiss(missText);
                    }

                    String attachName = attachData.getString("attachname");
                    JSONObject auditElementResult = JSONObject.parseObject(result);
                    // With allowNull false, an empty value in the header or in any entry row turns
                    // the whole check into a miss.
                    List<String> fieldValueList = this.getValueByFieldKey(auditElementResult, fieldKey, false);
                    if (fieldValueList != null && !fieldValueList.isEmpty()) {
                        log.info(String.format("附件%s的字段%s的值为：%s", attachName, fieldKey, fieldValueList));
                        // The filter path comes from the item mapping for the same template id;
                        // with no such mapping every row of the template is kept.
                        String filterFieldKey = filterMap.get(templateId);
                        log.info(String.format("附件%s进行过滤的字段为：%s", attachName, filterFieldKey));
                        boolean isContains = true;
                        if (StringUtils.isNotEmpty(filterFieldKey)) {
                            // With allowNull true, empty item values are only dropped. The row is
                            // kept when some item value contains the localized lodging text, and
                            // an empty list rejects it.
                            List<String> filterFieldValueList = this.getValueByFieldKey(auditElementResult, filterFieldKey, true);
                            log.info(String.format("附件%s过滤的字段值为：%s", attachName, filterFieldValueList));
                            if (filterFieldValueList != null && !filterFieldValueList.isEmpty()) {
                                isContains = filterFieldValueList.stream().anyMatch((filterFieldValue) -> {
                                    return filterFieldValue.contains(ResManager.loadKDString("住宿", "RuleEr005Plugin_2", RESOURCE, new Object[0]));
                                });
                            } else {
                                isContains = false;
                            }
                        }

                        log.info(String.format("附件%s过滤的字段值是否包含住宿：%s", attachName, isContains));
                        if (isContains) {
                            Iterator<String> valueIterator = fieldValueList.iterator();

                            while(valueIterator.hasNext()) {
                                String fieldValue = valueIterator.next();
                                // getOrDefault followed by put either extends an existing set or
                                // stores a new one, so a name seen in several rows or templates
                                // gathers all of their attachment names.
                                Set<String> attachSet = resultAttNameMap.getOrDefault(fieldValue, new HashSet<>(10));
                                attachSet.add(attachName);
                                resultAttNameMap.put(fieldValue, attachSet);
                            }
                        }
                    } else {
                        log.info(String.format("存在结构化数据%s对应的字段%s没有值", result, fieldKey));
                        return DecisionResultItem.buildMiss(missText);
                    }
                }
            }
        } catch (Exception e) {
            log.error("提取结构化数据异常", e);
            return DecisionResultItem.buildMiss(missText);
        }
    }

    /**
     * Reads values at a field path from the parsed JSON. A path with no dot is a header key and
     * gives at most one value. A dotted path such as "a.b.c" walks into object a, takes array b
     * and reads key c from each object element, skipping non-object elements. Returns null when a
     * value is empty and allowNull is false, and otherwise the non-empty values, which may be
     * none.
     */
    private List<String> getValueByFieldKey(JSONObject auditElementResult, String fieldKey, boolean allowNull) {
        List<String> valueList = new ArrayList(10);
        boolean isEntry = fieldKey.contains(".");
        String value;
        if (!isEntry) {
            value = auditElementResult.getString(fieldKey);
            log.info(String.format("表头字段取值为%s", value));
            if (StringUtils.isEmpty(value) && !allowNull) {
                return null;
            }

            if (StringUtils.isNotEmpty(value)) {
                valueList.add(value);
            }
        } else {
            String[] paths = fieldKey.split("\\.");
            int lastIndex = paths.length - 1;
            JSONArray jsonArray = null;

            // Every segment except the last two is an object step. For "a.b.c" lastIndex is 2, so
            // the loop visits only a, paths[1] names the array and paths[2] the entry key. A
            // missing object yields null, and the next call on it throws, which getData turns into
            // a miss.
            for(int i = 0; i < lastIndex - 1; ++i) {
                auditElementResult = auditElementResult.getJSONObject(paths[i]);
            }
            // A path like "a." splits into one part, leaving lastIndex 0 and no array, so the
            // result is an empty list.
            jsonArray = lastIndex > 0 ? auditElementResult.getJSONArray(paths[lastIndex - 1]) : null;

            if (jsonArray != null) {
                Iterator<Object> entryIterator = jsonArray.iterator();

                while(entryIterator.hasNext()) {
                    Object obj = entryIterator.next();
                    if (obj instanceof JSONObject) {
                        String path = paths[paths.length - 1];
                        value = ((JSONObject)obj).getString(path);
                        log.info("从分录取到值为：" + value);
                        if (StringUtils.isEmpty(value) && !allowNull) {
                            return null;
                        }

                        if (StringUtils.isNotEmpty(value)) {
                            valueList.add(value);
                        }
                    }
                }
            }
        }

        return valueList;
    }
}
