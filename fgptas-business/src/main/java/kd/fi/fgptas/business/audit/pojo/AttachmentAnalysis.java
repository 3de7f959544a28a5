/*
 * Holds the outcome of analysing one attachment: its kind, the processing status and the result
 * text, all set and read through plain accessors.
 */
package kd.fi.fgptas.business.audit.pojo;

/**
 * 附件分析结果
 */
public class AttachmentAnalysis {

    /**
     * text | image
     */
    private String type;

    /**
     * running | error | success | error_invalid
     */
    private String status;

    /**
     * Analysis output; it stays null until its setter is called.
     */
    private String result;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public void setResult(String result) {
        this.result = result;
    }
}
