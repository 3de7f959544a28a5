/*
 * Holds the OCR output for a single page of a multi-page scanned PDF: the OCR system that produced
 * it, the file URL and the raw JSON result.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

import com.alibaba.fastjson.JSONObject;

/**
 * 多页扫描PDF单页的OCR数据
 */
public class MultiScanPdfOrcData {

    private String ocrSysNo;

    private String fileUrl;

    /**
     * Raw recognition JSON, kept unparsed.
     */
    private JSONObject result;

    public String getOcrSysNo() {
        return ocrSysNo;
    }

    public void setOcrSysNo(String ocrSysNo) {
        this.ocrSysNo = ocrSysNo;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public JSONObject getResult() {
        return result;
    }

    public void setResult(JSONObject result) {
        this.result = result;
    }
}
