/*
 * Parser contract that extracts audit elements from OCR data for a given template.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 审核要素解析插件
 */
public interface IAuditElementParser {

    AuditElementParseResponse parse(OcrData ocrData, Long templateId);
}
