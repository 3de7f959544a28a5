/*
 * Collects the outcome of picture preprocessing: the matched template id, request ids for the
 * template-match and extraction calls, the audit-element parse response, which steps the large
 * model joined, and the cost of each step.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 图片预处理结果
 */
public class PreProcessResult {

    /**
     * Boxed, so it may be null, as when a matcher finds no template.
     */
    private Long attachTemplateId;

    /**
     * Request id of the template-matching call, kept apart from the extraction one.
     */
    private String templateRequestId;

    private String extractRequestId;

    /**
     * Holds the success flag, error details and parsed data from the audit-element parser.
     */
    private AuditElementParseResponse auditElementParseResponse;

    /**
     * Tells whether the model took part in matching, extraction, both or neither.
     */
    private LLMParticipateStatus llmParticipateStatus;

    /**
     * Costs are ints that default to zero; the class fixes no unit.
     */
    private int matchTemplateCost;

    private int extractAuditElementCost;

    public Long getAttachTemplateId() {
        return attachTemplateId;
    }

    public void setAttachTemplateId(Long attachTemplateId) {
        this.attachTemplateId = attachTemplateId;
    }

    public String getTemplateRequestId() {
        return templateRequestId;
    }

    public void setTemplateRequestId(String templateRequestId) {
        this.templateRequestId = templateRequestId;
    }

    public String getExtractRequestId() {
        return extractRequestId;
    }

    public void setExtractRequestId(String extractRequestId) {
        this.extractRequestId = extractRequestId;
    }

    public AuditElementParseResponse getAuditElementParseResponse() {
        return auditElementParseResponse;
    }

    public void setAuditElementParseResponse(AuditElementParseResponse auditElementParseResponse) {
        this.auditElementParseResponse = auditElementParseResponse;
    }

    public LLMParticipateStatus getLlmParticipateStatus() {
        return llmParticipateStatus;
    }

    public void setLlmParticipateStatus(LLMParticipateStatus llmParticipateStatus) {
        this.llmParticipateStatus = llmParticipateStatus;
    }

    public int getMatchTemplateCost() {
        return matchTemplateCost;
    }

    public void setMatchTemplateCost(int matchTemplateCost) {
        this.matchTemplateCost = matchTemplateCost;
    }

    public int getExtractAuditElementCost() {
        return extractAuditElementCost;
    }

    public void setExtractAuditElementCost(int extractAuditElementCost) {
        this.extractAuditElementCost = extractAuditElementCost;
    }
}
