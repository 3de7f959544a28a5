/*
 * Carries what OCR produced for one attachment: its source, the OCR system and source image
 * system, the file type and URL, and a list of per-document results. The template matcher, the
 * picture preprocessor and the audit-element parser contracts all take it as input.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

import java.util.List;

/**
 * OCR识别数据
 */
public class OcrData {

    private AttachmentSource attachmentSource;

    private String ocrSysNo;

    private String fileType;

    private String sourceImgSys;

    private String fileUrl;

    /**
     * Holds one entry per recognised document, each with its own success flag, so one file can
     * yield several results.
     */
    private List<OcrResult> ocrResultList;

    public AttachmentSource getAttachmentSource() {
        return attachmentSource;
    }

    public void setAttachmentSource(AttachmentSource attachmentSource) {
        this.attachmentSource = attachmentSource;
    }

    public String getOcrSysNo() {
        return ocrSysNo;
    }

    public void setOcrSysNo(String ocrSysNo) {
        this.ocrSysNo = ocrSysNo;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getSourceImgSys() {
        return sourceImgSys;
    }

    public void setSourceImgSys(String sourceImgSys) {
        this.sourceImgSys = sourceImgSys;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public List<OcrResult> getOcrResultList() {
        return ocrResultList;
    }

    public void setOcrResultList(List<OcrResult> ocrResultList) {
        this.ocrResultList = ocrResultList;
    }
}
