/*
 * Finds the audit configuration that applies to a bill. Enabled configurations for the bill's
 * entity, optionally limited to given ids, are checked in ascending id order against their start
 * rule through RuleSearcher. The first one that matches is loaded in full.
 */
package kd.fi.fgptas.business.audit.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 附件审核方案搜索：单据所属实体的可用方案中，启动规则命中该单据的方案
 */
public class AuditConfigSearcher {

    private static final Log log = LogFactory.getLog(AuditConfigSearcher.class);

    private static final String ENTITY = "fgptas_auditconfig";

    /**
     * @param billDataEntity 单据
     * @return 命中的审核方案，无则为null
     */
    public DynamicObject search(DynamicObject billDataEntity) {
        return search(billDataEntity, null);
    }

    /**
     * @param billDataEntity 单据
     * @param configIds      限定的审核方案ID，为空时不限定
     * @return 命中的审核方案，无则为null
     */
    public DynamicObject search(DynamicObject billDataEntity, List<Long> configIds) {
        if (billDataEntity == null) {
            return null;
        }
        String entityNumber = billDataEntity.getDataEntityType().getName();
        Object pkValue = billDataEntity.getPkValue();
        QFilter filter = new QFilter("entityobject", "=", entityNumber).and(new QFilter("enable", "=", "1"));
        // A null or empty id list means no restriction rather than no match.
        if (configIds != null && !configIds.isEmpty()) {
            filter = filter.and(new QFilter("id", "in", configIds));
        }
        // Sorted by id, so when several rules match, the configuration with the smallest id wins;
        // only id and rule are read until a rule matches.
        DynamicObjectCollection configs = QueryServiceHelper.query(ENTITY, "id,start_rule_be_tag", filter.toArray(), "id");
        for (DynamicObject config : configs) {
            String rule = config.getString("start_rule_be_tag");
            // The entity name, the rule text and the bill's primary key are passed to the rule
            // check.
            if (RuleSearcher.ruleSearch(entityNumber, rule, pkValue, true)) {
                log.info(String.format("单据%s_%s命中审核方案%s", entityNumber, pkValue, config.get("id")));
                return BusinessDataServiceHelper.loadSingle(config.get("id"), ENTITY);
            }
        }
        log.info(String.format("单据%s_%s没有命中的审核方案，候选方案数：%s", entityNumber, pkValue, configs.size()));
        return null;
    }
}
