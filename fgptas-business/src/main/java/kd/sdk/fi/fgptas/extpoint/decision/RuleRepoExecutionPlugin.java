/*
 * Plugin contract that runs one rule-repository check and returns a decision result item.
 */
package kd.sdk.fi.fgptas.extpoint.decision;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 规则库执行插件
 */
public interface RuleRepoExecutionPlugin {

    DecisionResultItem process(RuleRepoParam parameter, DynamicObject ruleRepo, DynamicObject modalPre);
}
