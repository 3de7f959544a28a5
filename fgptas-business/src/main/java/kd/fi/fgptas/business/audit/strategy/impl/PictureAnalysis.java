/*
 * Turns attachment pictures into text with Baidu OCR, and turns that stored OCR JSON into compact
 * prompt input. toText produces one PictureAnalysisResult per attachment map. Each result holds
 * the serialized OCR response, a SUCCESS or ERROR status and a count of unrecognised entries.
 * Exceptions become an ERROR result that carries a synthetic error map. toPrompt reads JSON in
 * this shape, or the {isGeneralResult, ocrDetail} shape, and keeps only the "result" entries, or
 * the "words" entries when there are none.
 */
package kd.fi.fgptas.business.audit.strategy.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.baidu.BaiDuRequestHelper;
import kd.sdk.fi.fgptas.extpoint.attachment.IPictureAnalysis;
import kd.sdk.fi.fgptas.extpoint.attachment.PictureAnalysisResult;
import kd.sdk.fi.fgptas.extpoint.attachment.PictureAnalysisStatus;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 百度OCR
 */
public class PictureAnalysis implements IPictureAnalysis {
    private static final Log log = LogFactory.getLog(PictureAnalysis.class);

    @Override
    public List<PictureAnalysisResult> toText(List<Map<String, Object>> attachInfos) {
        List<PictureAnalysisResult> results = new ArrayList<>(10);
        for (Map<String, Object> attachInfo : attachInfos) {
            PictureAnalysisResult result = new PictureAnalysisResult(attachInfo);
            // The result is added before the OCR call, so every input map yields exactly one entry
            // in the returned list, even when the call throws.
            results.add(result);
            try {
                // 调用百度OCR接口
                Map<String, Object> ocrResult = BaiDuRequestHelper.getOcr(attachInfo.get("relativeUrl") + "",
                        attachInfo.get("type") + "");
                // The unknown count stays 0 on error and when no entry carries "result".
                int diff = 0;
                PictureAnalysisStatus status;
                if (BaiDuRequestHelper.isError(ocrResult)) {
                    status = PictureAnalysisStatus.ERROR;
                } else {
                    List<Map<String, Object>> wordsResult = (List) ocrResult.get("words_result");
                    // A missing or non-numeric words_result_num parses to 0, which is treated as
                    // ERROR, the same as an empty recognition.
                    int num = NumberUtils.toInt(ocrResult.get("words_result_num") + "", 0);
                    if (num == 0) {
                        status = PictureAnalysisStatus.ERROR;
                    } else {
                        status = PictureAnalysisStatus.SUCCESS;
                        // 计算识别不出的字符数量
                        int realNum = wordsResult.stream().filter(r -> r.containsKey("result")).mapToInt(r -> 1).sum();
                        if (realNum != 0) {
                            diff = num - realNum;
                        }
                    }
                }
                result.setResult(SerializationUtils.toJsonString(ocrResult));
                result.setStatus(status);
                result.setUnknownCount(diff);
            } catch (Exception e) {
                // The error map records the marker code and the exception message, and the unknown
                // count is left at its default.
                Map<String, Object> ocrResult = new HashMap<>(2);
                ocrResult.put("error_code", "unexpected and throw");
                ocrResult.put("error_description", e.getMessage());
                result.setStatus(PictureAnalysisStatus.ERROR);
                result.setResult(SerializationUtils.toJsonString(ocrResult));
                result.setStatus(PictureAnalysisStatus.ERROR);
            }
        }
        return results;
    }

    @Override
    public String toPrompt(String pictureAnalysisResult) {
        try {
            // 百度OCR仅提取图片识别结果'result'（可能存在相同键值的情况），再拼成字符串(json)
            Map<String, Object> res = (Map) SerializationUtils.fromJsonString(pictureAnalysisResult,
                    LinkedHashMap.class);
            // IOcr4Picture的结果{isGeneralResult, ocrDetail}：票据取ocrDetail，通用识别取其words_result
            Map<String, Object> detail = (Map) res.getOrDefault("ocrDetail", res);
            // A detail that itself holds "result" is a single ticket and is wrapped as a
            // one-element list. Otherwise its words_result list is used, and a missing list
            // becomes empty.
            List<Map<String, Object>> wordsResult = detail.containsKey("result") ? Collections.singletonList(detail)
                    : (List) detail.get("words_result");
            wordsResult = Optional.ofNullable(wordsResult).orElseGet(ArrayList::new);
            List<Map<String, Object>> ocrResult =
                    wordsResult.stream().filter(wr -> wr.containsKey("result")).collect(Collectors.toList());
            // Entries with "result" win. Only when none exist are the "words" entries kept, and if
            // neither kind exists the prompt is "[]".
            ocrResult = ocrResult.isEmpty() ? wordsResult.stream().filter(wr -> wr.containsKey("words"))
                    .collect(Collectors.toList()) : ocrResult;
            return SerializationUtils.toJsonString(ocrResult);
        } catch (Exception e) {
            // Any parse or cast failure is logged and the input string is returned unchanged as
            // the prompt.
            log.error("原始信息转换提示词异常，返回原始信息。", e);
            return pictureAnalysisResult;
        }
    }
}
