/*
 * Records which preprocessing steps a large model took part in: none, template matching,
 * audit-element extraction, or both, each stored as a code.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 大模型参与状态
 */
public enum LLMParticipateStatus {

    NONE("1"),                   //未参与
    MATCH_TEMPLATE("2"),         //匹配模板
    EXTRACT_AUDIT_ELEMENT("3"),  //提取审核要素
    ALL("4");                    //匹配模板及提取审核要素

    private final String status;

    public String getStatus() {
        return status;
    }

    LLMParticipateStatus(String status) {
        this.status = status;
    }
}
