/*
 * Looks up a bill's image mapping row, checks that its image is ready and that the enabled image
 * system is the invoice-cloud one, then asks that system for the scan bill's file list and turns
 * it into a BillImageDetail whose files carry download URLs. Each failing step returns at once
 * with success set to false and a localized msg, so callers must test "success" before reading
 * "billImageDetail". One access token is fetched and reused both for the info request and inside
 * every download URL.
 */
package kd.fi.fgptas.business.audit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.image.pojo.ImageSysInfo;
import kd.bos.imageplatform.common.ImageStatusEnum;
import kd.bos.imageplatform.common.ImageSysEnum;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fgptas.common.image.BillImageDetail;
import kd.fi.fgptas.common.image.ImageDetail;

/* 影像相关辅助方法 */
public class BillImageHelper {

    /**
     * 获取单据影像详情
     *
     * @param billId 单据id
     * @return Map.key：success-是否成功；
     * msg-失败消息；
     * billImageDetail-影像详情信息
     */
    public static Map<String, Object> getBillImageDetail(Long billId) {

        Map<String, Object> resultMap = new HashMap<>();

        // The bill id is compared as a string against billid, and a null result means there is no
        // mapping row, which ends the call with a not-found message.
        DynamicObject billImageInfo = QueryServiceHelper.queryOne("task_billimagemap",
                "billid,imagenumber,imagestate", new QFilter[]{new QFilter("billid", "=", String.valueOf(billId))});
        if (billImageInfo == null) {
            resultMap.put("success", false);
            resultMap.put("msg", ResManager.loadKDString("未找到该单据的影像信息。",
                    "BillImageHelper_0", "fi-fgptas-business", new Object[0]));
            return resultMap;
        }

        String imageState = billImageInfo.getString("imagestate");
        // Only the has-image and re-upload states count as ready; any other state stops here
        // before any remote call is made.
        if (!imageState.equals(ImageStatusEnum.HASIMAGE.getValue())
                && !imageState.equals(ImageStatusEnum.REUPLOADIMAGE.getValue())) {
            resultMap.put("success", false);
            resultMap.put("msg", ResManager.loadKDString("该单据影像未就绪。",
                    "BillImageHelper_1", "fi-fgptas-business", new Object[0]));
            return resultMap;
        }

        String imageNo = billImageInfo.getString("imagenumber");
        BillImageDetail billImageDetail = new BillImageDetail();
        billImageDetail.setBillId(billId);
        billImageDetail.setImageNo(imageNo);
        billImageDetail.setImageState(imageState);

        ImageSysInfo enableImageSysInfo = null;
        try {
            enableImageSysInfo = SSCImageUtils.getEnableImageSysInfo();
        } catch (KDException e) {
            resultMap.put("success", false);
            resultMap.put("msg", ResManager.loadKDString("无启用的影像系统。", "BillImageHelper_3", "fi-fgptas-business",
                    new Object[0]));
            return resultMap;
        }

        String number = enableImageSysInfo.getNumber();
        // Only an enabled system whose number is exactly "FPY" goes on to the token and HTTP
        // calls; any other number is rejected.
        if (!"FPY".equals(number)) {
            resultMap.put("success", false);
            resultMap.put("msg", ResManager.loadKDString("当前仅支持发票云影像系统获取影像详情。",
                    "BillImageHelper_2", "fi-fgptas-business", new Object[0]));
            return resultMap;
        }

        // 根据影像系统配置，获取发票云访问token
        BosImageDistributeSessionCache.remove("imageFPYToken_" + RequestContext.get().getCurrUserId());
        String fpyToken = "";
        try {
            fpyToken = SSCImageUtils.getFpyAccessToken(enableImageSysInfo);
        } catch (Exception e) {
            resultMap.put("success", false);
            resultMap.put("msg", ResManager.loadKDString("获取发票云Token异常。", "BillImageHelper_4", "fi-fgptas-business",
                    new Object[0]));
            return resultMap;
        }

        // 调用发票云接口，获取影像详情
        String url = enableImageSysInfo.getImageUrl() + "/imgsys/bill/outside/scanbill/getInfo?access_token="
                + fpyToken;
        JSONObject param = new JSONObject();
        param.put("fscanBillNo", imageNo);

        JSONObject respData = new JSONObject();
        try {
            String result = SSCImageUtils.sendHttpsRequestByPost(url, param.toJSONString());
            respData = JSONObject.parseObject(result);
        } catch (Exception e) {
            resultMap.put("success", false);
            // The %1$s placeholder in the loaded template is filled with the exception's message.
            resultMap.put("msg", String.format(
                    ResManager.loadKDString("获取单据影像详情异常：%1$s。", "BillImageHelper_5", "fi-fgptas-business",
                            new Object[0]),
                    e.getMessage()));
            return resultMap;
        }

        String errCode = respData.getString("errcode");
        // Success requires errcode to be exactly "0000"; a missing errcode also fails, and the
        // whole response JSON is put into the message.
        if (!"0000".equals(errCode)) {
            resultMap.put("success", false);
            resultMap.put("msg", String.format(ResManager.loadKDString("获取单据影像详情失败：%1$s。",
                    "BillImageHelper_6", "fi-fgptas-business", new Object[0]), respData));
            return resultMap;
        }

        List<ImageDetail> imageDetailList = new ArrayList<>();
        JSONArray imageFileArray = respData.getJSONObject("data").getJSONArray("scanOutsideFileVoList");
        // A ready bill with no files is still a success and is returned with an empty, non-null
        // detail list.
        if (imageFileArray == null || imageFileArray.isEmpty()) {
            // 若无影像附件
            billImageDetail.setImageDetailList(imageDetailList);
            resultMap.put("success", true);
            resultMap.put("billImageDetail", billImageDetail);
            return resultMap;
        }

        for (int i = 0; i < imageFileArray.size(); i++) {
            JSONObject fileInfo = imageFileArray.getJSONObject(i);
            // fastjson's getIntValue returns 0 for a missing field, so files without fscanType are
            // skipped along with those whose type is 0.
            int scanType = fileInfo.getIntValue("fscanType");
            if (0 == scanType) { // 跳过fscanType为0的影像
                continue;
            }

            ImageDetail imageDetail = new ImageDetail();
            imageDetail.setFileId(fileInfo.getString("fileId"));
            imageDetail.setFileName(fileInfo.getString("fileName"));
            imageDetail.setHasOcrResult(false);
            imageDetail.setSource(ImageSysEnum.FPY.getValue());
            imageDetail.setFromAttachZone(false);

            // 上传模式为13时不视为来自影像系统
            int uploadMode = fileInfo.getIntValue("uploadMode");
            imageDetail.setFromImageSys(uploadMode != 13);

            imageDetailList.add(imageDetail);
        }

        // 设置影像附件下载地址
        String imageUrl = enableImageSysInfo.getImageUrl();
        // fpyToken is assigned twice and so is not effectively final; copying it into token lets
        // the lambda below capture it.
        String token = fpyToken;
        imageDetailList.forEach(imageDetail -> {

            String fileId = imageDetail.getFileId();
            // Each URL has the form
            // <imageUrl>/imgsys/bill/outside/scanbill/getFile?access_token=<token>&fileId=<fileId>,
            // with the file id appended as read, so a file without fileId gets the text null at
            // the end.
            String downLoadUrl = imageUrl + "/imgsys/bill/outside/scanbill/getFile?access_token=" + token + "&fileId="
                    + fileId;
            imageDetail.setDownloadUrl(downLoadUrl);
        });

        billImageDetail.setImageDetailList(imageDetailList);
        resultMap.put("success", true);
        resultMap.put("billImageDetail", billImageDetail);

        return resultMap;
    }
}
