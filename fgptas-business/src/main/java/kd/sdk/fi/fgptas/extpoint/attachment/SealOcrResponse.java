/*
 * Returned by seal OCR over a page range: an overall success flag, an error code and message, the
 * OCR system number and a result for each page.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

import java.util.List;

/**
 * 印章OCR结果
 */
public class SealOcrResponse {

    private boolean success;

    private String errCode;

    private String errMsg;

    private String ocrSysNo;

    /**
     * Per-page results, each with its own success flag and page number.
     */
    private List<SealOcrResult> sealOcrResultList;

    /**
     * The empty constructor leaves success false and every field null until set.
     */
    public SealOcrResponse() {
    }

    /**
     * Shortcut for error or status replies; ocrSysNo and the page list stay null.
     */
    public SealOcrResponse(boolean success, String errCode, String errMsg) {
        this.success = success;
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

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

    public String getOcrSysNo() {
        return ocrSysNo;
    }

    public void setOcrSysNo(String ocrSysNo) {
        this.ocrSysNo = ocrSysNo;
    }

    public List<SealOcrResult> getSealOcrResultList() {
        return sealOcrResultList;
    }

    public void setSealOcrResultList(List<SealOcrResult> sealOcrResultList) {
        this.sealOcrResultList = sealOcrResultList;
    }
}
