/*
 * OCR plugin contract covering whole-file recognition, one page of a scanned multi-page PDF, and
 * seals across a page range.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * OCR系统插件
 */
public interface IOcr4Picture {

    OcrResponse getOcrResult(String filePath, String fileType, AttachmentSource attachmentSource, String sourceImgSys);

    MultiScanPdfOrcResponse geMultiScanPdfOrcResult(String filePath, int pageNum);

    SealOcrResponse getSealOcrResult(String fileUrl, String fileType, int prePageNum, int lastPageNum);
}
