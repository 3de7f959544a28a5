/*
 * Holds one recognised seal as two strings, major and minor text, set and read through accessors.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 印章信息
 */
public class SealInfo {

    private String major;

    private String minor;

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getMinor() {
        return minor;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }
}
