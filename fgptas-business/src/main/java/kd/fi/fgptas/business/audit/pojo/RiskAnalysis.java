/*
 * Holds one risk item's name, rule and status, plus the result text and pass flag read from a
 * model reply. result and pass have no setters and are filled only by parseLLMResult.
 */
package kd.fi.fgptas.business.audit.pojo;

import com.alibaba.fastjson.JSONObject;

/**
 * 风险点分析结果
 */
public class RiskAnalysis {

    private String itemName;

    private String itemRule;

    private String status;

    private String result;

    private Boolean pass;

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemRule() {
        return itemRule;
    }

    public void setItemRule(String itemRule) {
        this.itemRule = itemRule;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResult() {
        return result;
    }

    public Boolean getPass() {
        return pass;
    }

    /**
     * 解析大模型返回的 {result, pass}，取最外层的{...}
     */
    public void parseLLMResult(String llmResult) {
        if (llmResult == null) {
            return;
        }
        int begin = llmResult.indexOf('{');
        int end = llmResult.lastIndexOf('}');
        // Missing braces leave result and pass at their earlier values.
        if (begin < 0 || end < begin) {
            return;
        }
        try {
            // The substring ends at end + 1 so the last brace is kept.
            JSONObject jobj = JSONObject.parseObject(llmResult.substring(begin, end + 1));
            this.result = jobj.getString("result");
            this.pass = jobj.getBoolean("pass");
        } catch (Exception e) {
            this.result = null;
            this.pass = null;
        }
    }
}
