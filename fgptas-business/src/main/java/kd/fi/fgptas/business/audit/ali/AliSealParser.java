/*
 * Turns the per-page stamp data produced by AliOcrRequestHelper.sealOcr into SealInfo values,
 * taking TopText as major and OtherText as minor from each StampDetails entry's Data.
 * transSealOcrResult merges every successful page into one list. pickSealResultByCoordinates keeps
 * only those stamps of the first page entry whose box lies inside a given slice rectangle. Both
 * expect each SealOcrResult's data to be the JSON array of StampInfo objects written by sealOcr.
 */
package kd.fi.fgptas.business.audit.ali;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.fi.fgptas.extpoint.attachment.SealInfo;
import kd.sdk.fi.fgptas.extpoint.attachment.SealOcrResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.SealOcrResult;

public class AliSealParser {

    private static final Log log = LogFactory.getLog(AliSealParser.class);

    /**
     * Returns null when the response failed, when it has no page results, or when parsing throws.
     * Otherwise it returns one list in result-list order, skipping pages marked unsuccessful. A
     * page whose StampInfo entry is null makes getJSONArray throw on null, so the whole result
     * becomes null.
     */
    public static List<SealInfo> transSealOcrResult(SealOcrResponse response) {
        if (response.isSuccess()) {
            List<SealOcrResult> sealOcrResultList = response.getSealOcrResultList();
            if (sealOcrResultList == null || sealOcrResultList.isEmpty()) {
                return null;
            }
            try {
                // 拼接多页的印章结果
                List<SealInfo> sealInfoList = new ArrayList<>(10);
                for (SealOcrResult sealOcrResult : sealOcrResultList) {
                    boolean success = sealOcrResult.isSuccess();
                    if (success) {
                        JSONArray sealArray = JSONObject.parseArray(sealOcrResult.getData());
                        for (int i = 0; i < sealArray.size(); i++) {
                            JSONObject sealContent = sealArray.getJSONObject(i);
                            JSONArray stampDetails = sealContent.getJSONArray("StampDetails");
                            for (int j = 0; j < stampDetails.size(); j++) {
                                JSONObject data = stampDetails.getJSONObject(j).getJSONObject("Data");
                                String major = data.getString("TopText");
                                String minor = data.getString("OtherText");
                                SealInfo seal = new SealInfo();
                                seal.setMajor(major);
                                seal.setMinor(minor);
                                sealInfoList.add(seal);
                            }
                        }
                    }
                }
                return sealInfoList;
            }catch (Exception e){
                log.error("审核要素拼接印章信息异常：" + e.getMessage(), e);
                return null;
            }
        }
        return null;
    }

    /**
     * Keeps a stamp when its StampPoints[0] and StampPoints[2] both lie inside the slice
     * rectangle, taken from ocrDetail.sliceRect with corners (x0, y0) and (x2, y2). Only the first
     * entry of the response's result list is read, and a missing field along the path throws.
     */
    public static SealOcrResult pickSealResultByCoordinates(String ocrResult, SealOcrResponse ocrResponse) {
        JSONObject ocrResultJson = JSONObject.parseObject(ocrResult);
        JSONObject sliceRect = ocrResultJson.getJSONObject("ocrDetail").getJSONObject("sliceRect");
        log.info("开始Ali印章坐标挑选：" + sliceRect);
        int x0 = sliceRect.getIntValue("x0");
        int y0 = sliceRect.getIntValue("y0");
        // x1 and y1 hold the opposite corner, read from the x2 and y2 keys.
        int x1 = sliceRect.getIntValue("x2");
        int y1 = sliceRect.getIntValue("y2");
        String stampInfoStr = ocrResponse.getSealOcrResultList().get(0).getData();
        JSONArray stampInfoArray = JSONObject.parseArray(stampInfoStr);
        SealOcrResult finalResult = new SealOcrResult();
        List<SealInfo> sealInfoList = new ArrayList<>(10);
        for(int i = 0; i < stampInfoArray.size(); i++){
            JSONObject stampInfo = stampInfoArray.getJSONObject(i);
            JSONArray stampList = stampInfo.getJSONArray("StampDetails");
            for (int j = 0; j < stampList.size(); j++) {
                JSONObject stamp = stampList.getJSONObject(j);
                int stampX0 = stamp.getJSONArray("StampPoints").getJSONObject(0).getIntValue("X");
                int stampY0 = stamp.getJSONArray("StampPoints").getJSONObject(0).getIntValue("Y");
                int stampX1 = stamp.getJSONArray("StampPoints").getJSONObject(2).getIntValue("X");
                int stampY1 = stamp.getJSONArray("StampPoints").getJSONObject(2).getIntValue("Y");
                // Containment example: the rectangle (100,100)-(500,400) keeps a stamp with points
                // (120,150) and (300,350), but not one whose third point reaches x 520.
                if (x0 <= stampX0 && y0 <= stampY0 && x1 >= stampX1 && y1 >= stampY1) {
                    SealInfo seal = new SealInfo();
                    seal.setMajor(stamp.getJSONObject("Data").getString("TopText"));
                    seal.setMinor(stamp.getJSONObject("Data").getString("OtherText"));
                    sealInfoList.add(seal);
                }
            }
        }
        // Success is set even when no stamp fits, in which case the list is empty.
        finalResult.setSuccess(true);
        finalResult.setSealInfoList(sealInfoList);
        // 设置sliceRect的页码
        finalResult.setPageNum(1);
        return finalResult;
    }
}
