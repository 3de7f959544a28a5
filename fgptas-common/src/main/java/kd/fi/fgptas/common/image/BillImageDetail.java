/*
 * Holds the result of archiving one bill's images: the bill id, image number, processing state and
 * a per-file detail list, exposed through getters, setters and a toString.
 */
package kd.fi.fgptas.common.image;

import java.util.List;

/**
 * 单据影像归档响应结果
 */
public class BillImageDetail {

    /**
     * 单据id
     */
    private Long billId;

    /**
     * 影像单号
     */
    private String imageNo;

    /**
     * 影像归档处理状态
     */
    private String imageState;

    /**
     * 影像文件结果集
     */
    private List<ImageDetail> imageDetailList;

    /**
     * Null until it is set, because the field is a boxed Long.
     */
    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getImageNo() {
        return imageNo;
    }

    public void setImageNo(String imageNo) {
        this.imageNo = imageNo;
    }

    public String getImageState() {
        return imageState;
    }

    public void setImageState(String imageState) {
        this.imageState = imageState;
    }

    /**
     * The list is stored and returned as given, so callers share the same instance.
     */
    public List<ImageDetail> getImageDetailList() {
        return imageDetailList;
    }

    public void setImageDetailList(List<ImageDetail> imageDetailList) {
        this.imageDetailList = imageDetailList;
    }

    /**
     * The list is printed through each ImageDetail's own toString, so the output includes every
     * file's download path and OCR text.
     */
    @Override
    public String toString() {
        return "BillImageDetail{" +
                "billId=" + billId +
                ", imageNo='" + imageNo + '\'' +
                ", imageState='" + imageState + '\'' +
                ", imageDetailList=" + imageDetailList +
                '}';
    }
}
