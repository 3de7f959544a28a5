/*
 * Reuses the parent comparison with a city-name parser and another pair of rule field ids, then
 * rewrites the show text for green and alarming results. The parser and ids are assigned on this
 * instance before super.process runs and stay set for later calls.
 */
package kd.fi.fgptas.business.audit.idi.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.idi.util.NameParser;
import kd.sdk.fi.fgptas.extpoint.decision.DecisionResultItem;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoParam;

/**
 * 入住酒店所在城市与目的地比对
 */
public class RuleEr0011Plugin extends RuleEr0010Plugin {
    private static final Log log = LogFactory.getLog(RuleEr0010Plugin.class);
    private static final String RESOURCE = "fi-fgptas-business";


    @Override
    public DecisionResultItem process(RuleRepoParam parameter, DynamicObject ruleRepo, DynamicObject modalPre) {
        // 通过类变量赋值
        setNameParser((text) -> {
            return NameParser.cityName(text);
        });

        // These ids choose which rule_mapping rows the parent treats as template paths and bill
        // fields; they must be assigned before super.process, which reads them.
        templateFieldId = 2168242409069293568L;
        billFieldId = 2168242649386259456L;
        DecisionResultItem result = super.process(parameter, ruleRepo, modalPre);

        // Other statuses, such as misses and errors, keep the parent's text.
        if ("green".equals(result.getStatus())) {
            result.setShowText(
                    ResManager.loadKDString("入住酒店所在城市与目的地一致", "RuleEr0011Plugin_0", RESOURCE)
            );
        } else if ("alarming".equals(result.getStatus())) {
            result.setShowText(
                    ResManager.loadKDString("入住酒店所在城市与目的地不一致", "RuleEr0011Plugin_1", RESOURCE)
            );
        }

        return result;
    }
}
