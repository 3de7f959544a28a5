package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 附件类型
 */
public enum AttachmentType {

    /**
     * Only these two kinds come back from IAttachmentHandler.clarifyAttachmentType.
     */
    PICTURE,  //图片
    TEXT      //文本
}
