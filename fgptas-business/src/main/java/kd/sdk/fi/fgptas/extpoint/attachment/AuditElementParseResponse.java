/*
 * Reports the outcome of parsing audit elements: a success flag, an error code and message for
 * failures, and the parsed data as a string.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 审核要素解析结果
 */
public class AuditElementParseResponse {

    private boolean success;

    private String errCode;

    private String errMsg;

    /**
     * Parsed content as text; its format is left to the parser that fills it.
     */
    private String data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
