/*
 * Checks whether one record of an entity matches a stored filter rule. It turns the rule JSON into
 * a query filter and runs an existence check limited to that record's id.
 */
package kd.fi.fgptas.business.audit.helper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fgptas.business.audit.pojo.ConditionEditModel;

import org.apache.commons.lang3.StringUtils;

public class RuleSearcher {

    /**
     * 规则查询
     * @param entityNumber 实体标识
     * @param rule 规则(ConditionEditModel)
     * @param pkValue pk
     * @param matchIfAbsentRule 无规则时，返回 true | false
     **/
    public static boolean ruleSearch(String entityNumber, String rule, Object pkValue, boolean matchIfAbsentRule) {
        // A blank rule means no rule at all, so the caller's default decides the result.
        if (StringUtils.isBlank(rule)) {
            return matchIfAbsentRule;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The rule is two-level JSON: the ConditionEditModel wraps a condition string that is
        // itself a serialized FilterCondition.
        ConditionEditModel conditionEditModel = SerializationUtils.fromJsonString(rule, ConditionEditModel.class);
        String condition = conditionEditModel.getCondition();
        FilterCondition startRule = SerializationUtils.fromJsonString(condition, FilterCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(entityType, startRule);
        filterBuilder.buildFilter(true);
        // A rule that builds no effective filter is treated like an absent rule.
        if (filterBuilder.getQFilter() == null) {
            return matchIfAbsentRule;
        }
        FilterObject filterObject = filterBuilder.getFilterObject();
        // True only when the record with this id exists and also satisfies the built filter.
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", pkValue), filterObject.getQFilter()};
        return QueryServiceHelper.exists(entityNumber, qFilters);
    }
}
