/*
 * Holds seal OCR for one page: a success flag, the raw data text, the page number and the seals
 * found there.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

import java.util.List;

/**
 * 单页印章OCR结果
 */
public class SealOcrResult {

    private boolean success;

    private String data;

    private int pageNum;

    /**
     * A page may have zero, one or several seals; the list is null until set.
     */
    private List<SealInfo> sealInfoList;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public List<SealInfo> getSealInfoList() {
        return sealInfoList;
    }

    public void setSealInfoList(List<SealInfo> sealInfoList) {
        this.sealInfoList = sealInfoList;
    }
}
