/*
 * One piece of hover text: a content type, of which TEXT is the only kind, and the content string.
 * It can be built empty or with both values.
 */
package kd.sdk.fi.fgptas.extpoint.decision;

/**
 * 悬浮提示内容
 */
public class HoverContent {

    private ContentType type;

    private String content;

    public enum ContentType {
        TEXT
    }

    public HoverContent() {
    }

    /**
     * For example, new HoverContent(ContentType.TEXT, "note").
     */
    public HoverContent(ContentType type, String content) {
        this.type = type;
        this.content = content;
    }

    public ContentType getType() {
        return type;
    }

    public void setType(ContentType type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
