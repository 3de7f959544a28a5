// Stand-in for the Kingdee Cosmic platform: the image systems (FPY = the invoice cloud's image system).
package kd.bos.imageplatform.common;

public enum ImageSysEnum {
    FPY("FPY");

    private final String value;

    ImageSysEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
