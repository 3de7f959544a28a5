// Stand-in for the Kingdee Cosmic platform: image states of a bill (task_billimagemap.imagestate).
package kd.bos.imageplatform.common;

public enum ImageStatusEnum {
    HASIMAGE("1"), REUPLOADIMAGE("2");

    private final String value;

    ImageStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
