/*
 * Runs a decision for a JSON parameter string on a fresh DecisionExecution for each call and
 * returns the result serialized back to JSON.
 */
package kd.fi.fgptas.service;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.idi.DecisionExecution;

public class FGPTASDecisionServiceImpl implements IFGPTASDecisionService {

    private static final Log log = LogFactory.getLog(DecisionExecution.class);

    private static final String RESOURCE = "fi-fgptas-business";

    @Override
    public String executeRuleRepoDecision(String parameterJson) {
        DecisionExecution decisionExecution = new DecisionExecution();
        return SerializationUtils.toJsonString(decisionExecution.execute(parameterJson));
    }

    @Override
    public String executeLLMDecision(String parameterJson) {
        DecisionExecution decisionExecution = new DecisionExecution();
        // The LLM variant differs only by setting the llm flag before execute; the rule repository
        // method leaves the flag at its default.
        decisionExecution.setLlm(true);
        return SerializationUtils.toJsonString(decisionExecution.execute(parameterJson));
    }
}
