/*
 * Describes one decision outcome for display: a status word, the text shown, an optional request
 * id, hover content, the model's participation code and file names. Static builders set the status
 * to one of four words (green, alarming, error or miss) and fill in the text and request id; the
 * other fields stay null until set.
 */
package kd.sdk.fi.fgptas.extpoint.decision;

import java.util.List;

/**
 * 判定结果
 */
public class DecisionResultItem {

    private String status;

    private String showText;

    private String requestId;

    /**
     * Nested list of hover pieces; the class gives the two levels no meaning of its own.
     */
    private List<List<HoverContent>> hoverContents;

    /**
     * Stored as a code string, not as the LLMParticipateStatus enum.
     */
    private String llmParticipateStatus;

    /**
     * The array is stored and returned as-is, without copying.
     */
    private String[] fileNames;

    /**
     * Status words the builders write; the status setter still accepts any string.
     */
    private static final String SUCCESS = "green";

    private static final String FAIL = "alarming";

    private static final String ERROR = "error";

    private static final String MISS = "miss";

    /**
     * Error and miss items never carry a request id.
     */
    public static DecisionResultItem buildErr(String showText) {
        return build(ERROR, showText, null);
    }

    public static DecisionResultItem buildMiss(String showText) {
        return build(MISS, showText, null);
    }

    public static DecisionResultItem buildSuccess(String showText) {
        return build(SUCCESS, showText, null);
    }

    /**
     * Pass and fail have overloads that take a request id; the one-argument forms leave it null.
     */
    public static DecisionResultItem buildSuccess(String showText, String requestId) {
        return build(SUCCESS, showText, requestId);
    }

    public static DecisionResultItem buildFail(String showText) {
        return build(FAIL, showText, null);
    }

    public static DecisionResultItem buildFail(String showText, String requestId) {
        return build(FAIL, showText, requestId);
    }

    /**
     * For example, buildFail("over limit", "r1") yields status alarming, text over limit and
     * request id r1.
     */
    private static DecisionResultItem build(String status, String showText, String requestId) {
        DecisionResultItem item = new DecisionResultItem();
        item.setStatus(status);
        item.setShowText(showText);
        item.setRequestId(requestId);
        return item;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getShowText() {
        return showText;
    }

    public void setShowText(String showText) {
        this.showText = showText;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public List<List<HoverContent>> getHoverContents() {
        return hoverContents;
    }

    public void setHoverContents(List<List<HoverContent>> hoverContents) {
        this.hoverContents = hoverContents;
    }

    public String getLlmParticipateStatus() {
        return llmParticipateStatus;
    }

    public void setLlmParticipateStatus(String llmParticipateStatus) {
        this.llmParticipateStatus = llmParticipateStatus;
    }

    public String[] getFileNames() {
        return fileNames;
    }

    public void setFileNames(String[] fileNames) {
        this.fileNames = fileNames;
    }
}
