/*
 * Delegates the check to RuleEr001Plugin and only replaces the show text: green results get the
 * consistent message, alarming results the inconsistent one, and any other status keeps the text
 * returned by super.process.
 */
package kd.fi.fgptas.business.audit.idi.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sdk.fi.fgptas.extpoint.decision.DecisionResultItem;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoParam;

/**
 * 出租车发票开票城市与报销单行程比对
 */
public class RuleEr0012Plugin extends RuleEr001Plugin {
    private static final String RESOURCE = "fi-fgptas-business";

    @Override
    public DecisionResultItem process(RuleRepoParam parameter, DynamicObject ruleRepo, DynamicObject modalPre) {
        // 调整显示文本
        DecisionResultItem decisionResultItem = super.process(parameter, ruleRepo, modalPre);
        // Statuses are compared as exact strings, so a null or differently spelled status leaves
        // the text unchanged.
        if ("green".equals(decisionResultItem.getStatus())) {
            decisionResultItem.setShowText(
                    ResManager.loadKDString("出租车开票城市与报销单行程一致", "RuleEr0012Plugin_0", RESOURCE)
            );
        } else if ("alarming".equals(decisionResultItem.getStatus())) {
            decisionResultItem.setShowText(
                    ResManager.loadKDString("出租车开票城市与报销单行程不一致", "RuleEr0012Plugin_1", RESOURCE)
            );
        }
        return decisionResultItem;
    }

}
