/*
 * Runs the parent's hotel and invoice name comparison unchanged and only replaces the display
 * text. A "green" status gets the matching-name message, an "alarming" status gets the
 * mismatching-name message, and any other status keeps the parent's text.
 */
package kd.fi.fgptas.business.audit.idi.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sdk.fi.fgptas.extpoint.decision.DecisionResultItem;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoParam;

/**
 * @ClassName RuleEr006Plugin
 * @Description 酒店住宿水单和发票一致性检查
 **/
public class RuleEr006Plugin extends RuleEr005Plugin {
    private static final String RESOURCE = "fi-fgptas-business";

    @Override
    public DecisionResultItem process(RuleRepoParam parameter, DynamicObject ruleRepo, DynamicObject modalPre) {
        DecisionResultItem result = super.process(parameter, ruleRepo, modalPre);
        if ("green".equals(result.getStatus())) {
            result.setShowText(ResManager.loadKDString("酒店水单的酒店名称与发票的开票公司一致", "RuleEr006Plugin_0", RESOURCE, new Object[0]));
        } else if ("alarming".equals(result.getStatus())) {
            result.setShowText(ResManager.loadKDString("酒店水单的酒店名称与发票的开票公司不一致", "RuleEr006Plugin_1", RESOURCE, new Object[0]));
        }

        return result;
    }
}
