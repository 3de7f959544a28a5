/*
 * Picture recognition states with stored codes; only the failed state may be retried.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 图片识别状态
 */
public enum PictureAnalysisStatus {

    NEW("1"),      //未识别
    SUCCESS("2"),  //识别成功
    ERROR("3");    //识别失败

    private final String value;

    public String getValue() {
        return value;
    }

    PictureAnalysisStatus(String value) {
        this.value = value;
    }

    /**
     * canRetry("3") is true; "1", "2" or null give false.
     */
    public static boolean canRetry(String value) {
        return ERROR.value.equals(value);
    }
}
