/*
 * Wraps the OCR call for one page of a multi-page scanned PDF: a success flag, the page number, an
 * error code and message, and the page data.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 多页扫描PDF单页的OCR结果
 */
public class MultiScanPdfOrcResponse {

    private boolean success;

    /**
     * Identifies the page, so responses for several pages can be told apart.
     */
    private int pageNum;

    private String errCode;

    private String errMsg;

    /**
     * Page payload, null until set.
     */
    private MultiScanPdfOrcData data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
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

    public MultiScanPdfOrcData getData() {
        return data;
    }

    public void setData(MultiScanPdfOrcData data) {
        this.data = data;
    }
}
