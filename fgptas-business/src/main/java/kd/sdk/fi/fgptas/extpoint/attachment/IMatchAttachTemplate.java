package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 匹配附件模板扩展点
 */
public interface IMatchAttachTemplate {

    /**
     * @return 附件模板id，未匹配到返回null
     */
    Long match(OcrData ocrData);
}
