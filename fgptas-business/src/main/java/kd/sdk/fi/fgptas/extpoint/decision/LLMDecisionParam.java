/*
 * Extends the shared decision inputs with what a model-based check needs: bill fields, a prompt
 * id, the rule text, template ids and a map from check templates to fields.
 */
package kd.sdk.fi.fgptas.extpoint.decision;

import java.util.List;
import java.util.Map;

/**
 * 大模型判定参数
 */
public class LLMDecisionParam extends FGPTASDecisionParam {

    private List<String> billFields;

    /**
     * Primitive, so an unset prompt id reads as 0.
     */
    private long promptId;

    private String rule;

    private List<Long> templateIds;

    /**
     * String keys, each with a list of strings; the class does not check them against templateIds.
     */
    private Map<String, List<String>> checkTemplateMapFields;

    public List<String> getBillFields() {
        return billFields;
    }

    public void setBillFields(List<String> billFields) {
        this.billFields = billFields;
    }

    public long getPromptId() {
        return promptId;
    }

    public void setPromptId(long promptId) {
        this.promptId = promptId;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public List<Long> getTemplateIds() {
        return templateIds;
    }

    public void setTemplateIds(List<Long> templateIds) {
        this.templateIds = templateIds;
    }

    public Map<String, List<String>> getCheckTemplateMapFields() {
        return checkTemplateMapFields;
    }

    public void setCheckTemplateMapFields(Map<String, List<String>> checkTemplateMapFields) {
        this.checkTemplateMapFields = checkTemplateMapFields;
    }
}
