/*
 * Declares rule-repository and LLM decision calls that exchange JSON strings.
 */
package kd.fi.fgptas.service;

public interface IFGPTASDecisionService {
    public String executeRuleRepoDecision(String parameterJson);
    public String executeLLMDecision(String parameterJson);
}
