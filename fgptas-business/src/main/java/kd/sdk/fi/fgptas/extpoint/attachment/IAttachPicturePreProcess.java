/*
 * Extension point that turns OCR data for an entity into a preprocessing result.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 图片预处理（匹配模板、提取审核要素）扩展点
 */
public interface IAttachPicturePreProcess {

    PreProcessResult processPicture(OcrData ocrData, String entityNumber);
}
