package kd.fi.fgptas.service;

public interface IFGPTASDecisionService {
    public String executeRuleRepoDecision(String requestId);
    public String executeLLMDecision(String requestId);
}
