/*
 * Turns seal-recognition OCR responses into SealInfo entries, each holding a main text and a
 * comma-joined string of minor texts. transSealOcrResult flattens every successful page result of
 * a response. pickSealResultByCoordinates keeps only the seals whose box lies fully inside the
 * attachment box given in a separate OCR result, and packs them into one combined SealOcrResult.
 * Both parse each result's data string as JSON with a "result" array whose items carry "major" and
 * "minor", plus "location" for the coordinate filter.
 */
package kd.fi.fgptas.business.audit.baidu;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.fi.fgptas.extpoint.attachment.SealInfo;
import kd.sdk.fi.fgptas.extpoint.attachment.SealOcrResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.SealOcrResult;

import org.apache.commons.lang3.StringUtils;

public class BaiDuSealParser {
    private static final Log log = LogFactory.getLog(BaiDuSealParser.class);

    /**
     * Returns null when the response failed, when it has no results, or when any parse step
     * throws; a partly built list is then discarded. Results whose own success flag is false are
     * skipped, so an empty list comes back if none of them yield seals.
     */
    public static List<SealInfo> transSealOcrResult(SealOcrResponse response) {
        if (response.isSuccess()) {
            List<SealOcrResult> sealOcrResultList = response.getSealOcrResultList();
            if (sealOcrResultList != null && !sealOcrResultList.isEmpty()) {
                try {
                    List<SealInfo> sealInfoList = new ArrayList<>(10);
                    for (SealOcrResult sealOcrResult : sealOcrResultList) {
                        boolean success = sealOcrResult.isSuccess();
                        if (success) {
                            JSONObject sealContent = JSONObject.parseObject(sealOcrResult.getData());
                            JSONArray results = sealContent.getJSONArray("result");
                            for (int i = 0; i < results.size(); i++) {
                                JSONObject sealInfo = results.getJSONObject(i);
                                String major = sealInfo.getJSONObject("major").getString("words");
                                // A set, so a repeated minor text appears once in the joined
                                // string, and the order follows the set rather than the OCR order;
                                // for example, minors "A", "B", "A" give two entries.
                                Set<String> minorList = new HashSet<>(10);
                                JSONArray minorArray = sealInfo.getJSONArray("minor");
                                for (int j = 0; j < minorArray.size(); j++) {
                                    JSONObject minorInfo = minorArray.getJSONObject(j);
                                    minorList.add(minorInfo.getString("words"));
                                }
                                SealInfo seal = new SealInfo();
                                seal.setMajor(major);
                                seal.setMinor(StringUtils.join(minorList, ","));
                                sealInfoList.add(seal);
                            }
                        }
                    }
                    return sealInfoList;
                } catch (Exception e) {
                    log.error("审核要素拼接印章信息异常：" + e.getMessage(), e);
                }
            }
        }
        return null;
    }

    /**
     * Unlike transSealOcrResult, nothing here is caught, so a missing ocrDetail, location or
     * result array throws to the caller. If every data string is blank, the returned result keeps
     * its default fields and has no seal list.
     */
    public static SealOcrResult pickSealResultByCoordinates(String ocrResult, SealOcrResponse ocrResponse) {
        JSONObject ocrResultJson = JSONObject.parseObject(ocrResult);
        JSONObject ocrDetail = ocrResultJson.getJSONObject("ocrDetail");
        int x1 = ocrDetail.getIntValue("left");
        int y1 = ocrDetail.getIntValue("top");
        int width = ocrDetail.getIntValue("width");
        int height = ocrDetail.getIntValue("height");
        // These are the right and bottom edges; for example, left 10, top 20, width 100 and height
        // 50 give x2 110 and y2 70.
        int x2 = x1 + width;
        int y2 = y1 + height;

        log.info(String.format("附件坐标x1=%s,y1=%s,x2=%s,y2=%s", x1, y1, x2, y2));

        SealOcrResult finalResult = new SealOcrResult();

        JSONArray finalData = new JSONArray();
        List<SealInfo> sealInfoList = new ArrayList<>();
        List<SealOcrResult> sealOcrResultList = ocrResponse.getSealOcrResultList();
        for (SealOcrResult sealResult : sealOcrResultList) {
            String data = sealResult.getData();
            if (StringUtils.isNotBlank(data)) {
                JSONObject sealContent = JSONObject.parseObject(data);
                JSONArray results = sealContent.getJSONArray("result");
                for (int i = 0; i < results.size(); i++) {
                    JSONObject sealInfo = results.getJSONObject(i);
                    JSONObject location = sealInfo.getJSONObject("location");
                    int xx1 = location.getIntValue("left");
                    int yy1 = location.getIntValue("top");
                    int width1 = location.getIntValue("width");
                    int height1 = location.getIntValue("height");
                    int xx2 = xx1 + width1;
                    int yy2 = yy1 + height1;

                    log.info(String.format("印章坐标xx1=%s,yy1=%s,xx2=%s,yy2=%s", xx1, yy1, xx2, yy2));

                    // The seal must be fully contained, with edges counted as inside. A seal at
                    // left 30, top 25, width 40, height 40 (xx2 70, yy2 65) passes against the box
                    // above, while one reaching xx2 111 is dropped.
                    if (x1 <= xx1 && x2 >= xx2 && y1 <= yy1 && y2 >= yy2) {
                        SealInfo seal = new SealInfo();
                        seal.setMajor(sealInfo.getJSONObject("major").getString("words"));
                        // A list, so unlike the set in transSealOcrResult, duplicate minor texts
                        // are kept in OCR order.
                        List<String> minorList = new ArrayList<>(10);
                        JSONArray minorArray = sealInfo.getJSONArray("minor");
                        for (int j = 0; j < minorArray.size(); j++) {
                            JSONObject minorInfo = minorArray.getJSONObject(j);
                            minorList.add(minorInfo.getString("words"));
                        }
                        // The raw seal JSON is kept so that the returned data holds the service's
                        // own "result" items, but only for the matching seals.
                        finalData.add(sealInfo);
                        seal.setMinor(StringUtils.join(minorList, ","));
                        sealInfoList.add(seal);
                    }
                }
                // finalData and sealInfoList accumulate across all page results, so each pass
                // overwrites the data with the running total. The page number is set to 1 for the
                // merged result.
                finalResult.setData(finalData.toJSONString());
                finalResult.setSuccess(true);
                finalResult.setSealInfoList(sealInfoList);
                finalResult.setPageNum(1);
            }
        }

        return finalResult;
    }
}
