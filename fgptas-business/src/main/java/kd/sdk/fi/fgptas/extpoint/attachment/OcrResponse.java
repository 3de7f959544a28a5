/*
 * Returned by whole-file OCR: a success flag, an error code and message for failures, and the
 * recognised OcrData.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * OCR识别结果
 */
public class OcrResponse {

    private boolean success;

    private String errCode;

    private String errMsg;

    /**
     * Recognition payload; its per-document results each carry their own success flag too.
     */
    private OcrData data;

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

    public OcrData getData() {
        return data;
    }

    public void setData(OcrData data) {
        this.data = data;
    }
}
