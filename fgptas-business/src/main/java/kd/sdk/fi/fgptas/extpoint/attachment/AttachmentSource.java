/*
 * Names where an attachment comes from, either the attachment panel or the image system, each with
 * a code string.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 附件来源
 */
public enum AttachmentSource {

    ATTACHMENT("1"),     //附件面板
    IMAGE_SYSTEM("2");   //影像系统

    private final String source;

    public String getSource() {
        return source;
    }

    AttachmentSource(String source) {
        this.source = source;
    }
}
