/*
 * Tracks picture recognition for one attachment: the attachment info fixed at construction, the
 * text result, the recognition status and an unknown count.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

import java.util.Map;

/**
 * 图片识别结果
 */
public class PictureAnalysisResult {

    /**
     * Final, so the attachment stays the one passed in, though the map's contents can still
     * change.
     */
    private final Map<String, Object> attachInfo;

    private String result;

    private PictureAnalysisStatus status;

    /**
     * Starts at zero; only its setter changes it.
     */
    private int unknownCount;

    public PictureAnalysisResult(Map<String, Object> attachInfo) {
        this.attachInfo = attachInfo;
    }

    public Map<String, Object> getAttachInfo() {
        return attachInfo;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public PictureAnalysisStatus getStatus() {
        return status;
    }

    public void setStatus(PictureAnalysisStatus status) {
        this.status = status;
    }

    public int getUnknownCount() {
        return unknownCount;
    }

    public void setUnknownCount(int unknownCount) {
        this.unknownCount = unknownCount;
    }
}
