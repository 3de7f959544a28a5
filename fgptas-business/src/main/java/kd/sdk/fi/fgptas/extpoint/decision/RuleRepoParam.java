/*
 * Adds the rule-repository id to the shared decision inputs; if unset, it reads as 0.
 */
package kd.sdk.fi.fgptas.extpoint.decision;

/**
 * 规则库判定参数
 */
public class RuleRepoParam extends FGPTASDecisionParam {

    private long ruleRepoId;

    public long getRuleRepoId() {
        return ruleRepoId;
    }

    public void setRuleRepoId(long ruleRepoId) {
        this.ruleRepoId = ruleRepoId;
    }
}
