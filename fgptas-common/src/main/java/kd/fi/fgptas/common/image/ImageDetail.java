/*
 * Mutable holder for one image file attached to a bill: its id, name, download path, source flags,
 * OCR text and file type. It has no logic beyond its accessors and toString.
 */
package kd.fi.fgptas.common.image;

/**
 * 影像文件信息
 */
public class ImageDetail {

    /**
     * 附件FileId
     */
    private String fileId;


    /**
     * 影像文件是否存在ocr识别结果信息
     */
    private boolean hasOcrResult;

    /**
     * 文件下载路径
     */
    private String downloadUrl;

    /**
     * ocr识别结果信息
     */
    private String orcResult;

    /**
     * 附件来源
     */
    private String source;

    /**
     * 附件是否来自附件中心
     */
    private boolean fromAttachZone;

    /**
     * 附件是否来自影像系统
     */
    private boolean fromImageSys;

    /**
     * 附件名称
     */
    private String fileName;

    /**
     * 影像文件类型:
     * 数电增票:invoice
     * 火车票:trainTicket
     */
    private ImageFileTypeEnum imageFileTypeEnum;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    /**
     * Under the bean naming rules this getter maps to the property "hasOcrResult". The flag is set
     * separately from orcResult, and nothing here keeps the two consistent.
     */
    public boolean isHasOcrResult() {
        return hasOcrResult;
    }

    public void setHasOcrResult(boolean hasOcrResult) {
        this.hasOcrResult = hasOcrResult;
    }

    /**
     * The field and its accessors are spelled orcResult, so bean-based mapping uses that key
     * rather than ocrResult.
     */
    public String getOrcResult() {
        return orcResult;
    }

    public void setOrcResult(String orcResult) {
        this.orcResult = orcResult;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * The attachment-center flag and the image-system flag are independent booleans; nothing here
     * prevents both being true or both being false.
     */
    public boolean isFromAttachZone() {
        return fromAttachZone;
    }

    public void setFromAttachZone(boolean fromAttachZone) {
        this.fromAttachZone = fromAttachZone;
    }

    public boolean isFromImageSys() {
        return fromImageSys;
    }

    public void setFromImageSys(boolean fromImageSys) {
        this.fromImageSys = fromImageSys;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns null until a type has been set.
     */
    public ImageFileTypeEnum getImageFileTypeEnum() {
        return imageFileTypeEnum;
    }

    public void setImageFileTypeEnum(ImageFileTypeEnum imageFileTypeEnum) {
        this.imageFileTypeEnum = imageFileTypeEnum;
    }

    /**
     * The output includes the download path and the full OCR text, so logging this object writes
     * both out.
     */
    @Override
    public String toString() {
        return "ImageDetail{" +
                "fileId='" + fileId + '\'' +
                ", hasOcrResult=" + hasOcrResult +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", orcResult='" + orcResult + '\'' +
                ", source='" + source + '\'' +
                ", fromAttachZone=" + fromAttachZone +
                ", fromImageSys=" + fromImageSys +
                ", fileName='" + fileName + '\'' +
                ", imageFileTypeEnum=" + imageFileTypeEnum +
                '}';
    }
}
