/*
 * Returns the templates held in each fgptas_rule_repo record's multi_template collection, keyed by
 * record id as a string.
 */
package kd.fi.fgptas.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 规则策略接口
 *
 */
public class RuleRepoServiceImpl implements RuleRepoService {
    @Override
    public Map<String, List<Map<String, Object>>> getTemplateByRuleRepoIds(List<Long> ruleRepoIds) {
        // When the id list is null or empty, an empty map is returned without querying.
        if (ruleRepoIds == null || ruleRepoIds.isEmpty()) {
            return new HashMap<>(2);
        }
        DynamicObject[] objects = BusinessDataServiceHelper.load("fgptas_rule_repo",
                "multi_template", new QFilter("id", "in", ruleRepoIds).toArray());
        Map<String, List<Map<String, Object>>> result = new HashMap<>(ruleRepoIds.size());
        for (DynamicObject object : objects) {
            String pkValue = object.getPkValue() + "";
            // The list is created before the templates are read, so a record with no templates
            // still appears with an empty list, while ids with no loaded record get no key. For
            // example, record 10 with two templates gives {"10": [two maps]}.
            List<Map<String, Object>> templateInfoList = result.computeIfAbsent(pkValue, t -> new ArrayList<>(1));
            DynamicObjectCollection templates = object.getDynamicObjectCollection("multi_template");
            for (DynamicObject template : templates) {
                Map<String, Object> templateInfo = new HashMap<>(2);
                // Each entry takes templateId and templateNumber from the referenced fbasedataid
                // base data object.
                DynamicObject baseDataObject = template.getDynamicObject("fbasedataid");
                templateInfo.put("templateId", baseDataObject.getPkValue());
                templateInfo.put("templateNumber", baseDataObject.get("number"));
                templateInfoList.add(templateInfo);
            }
        }
        return result;
    }
}
