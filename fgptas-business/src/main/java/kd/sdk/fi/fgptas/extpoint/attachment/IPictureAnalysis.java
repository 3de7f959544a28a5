/*
 * Turns picture attachments into text results, and turns a result string into prompt text.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

import java.util.List;
import java.util.Map;

/**
 * 图片识别扩展点
 */
public interface IPictureAnalysis {

    List<PictureAnalysisResult> toText(List<Map<String, Object>> attachInfos);

    String toPrompt(String pictureAnalysisResult);
}
