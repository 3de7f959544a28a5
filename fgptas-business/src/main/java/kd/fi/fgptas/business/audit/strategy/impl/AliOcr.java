/*
 * Calls Alibaba Cloud OCR through AliOcrRequestHelper and wraps the replies in the SDK response
 * types, tagging each with the system code "AL" that MatchTemplate branches on. For single-file
 * and multi-page scans, a KDException becomes its own error code and message and any other
 * exception becomes the generic OCR-result error, so callers check the success flag rather than
 * catching. Seal recognition does no such wrapping. transOcrResult reshapes single-file replies
 * into a uniform OcrResult list for later rules.
 */
package kd.fi.fgptas.business.audit.strategy.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.ali.AliOcrRequestHelper;
import kd.sdk.fi.fgptas.extpoint.attachment.AttachmentSource;
import kd.sdk.fi.fgptas.extpoint.attachment.IOcr4Picture;
import kd.sdk.fi.fgptas.extpoint.attachment.MultiScanPdfOrcData;
import kd.sdk.fi.fgptas.extpoint.attachment.MultiScanPdfOrcResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrResult;
import kd.sdk.fi.fgptas.extpoint.attachment.SealOcrResponse;

/**
 * 阿里云OCR识别
 **/
public class AliOcr implements IOcr4Picture {
    private static final Log log = LogFactory.getLog(AliOcr.class);

    @Override
    public OcrResponse getOcrResult(String filePath, String fileType, AttachmentSource attachmentSource, String sourceImgSys) {
        log.info(String.format("阿里云OCR：filePath = %s, fileType = %s", filePath, fileType));
        OcrResponse ocrResponse = new OcrResponse();
        // Everything from the remote call to the result conversion sits inside the try, so a
        // malformed reply also ends as success=false rather than as an exception.
        try {
            JSONObject ocrResult = AliOcrRequestHelper.doOcr(filePath, fileType);

            OcrData ocrData = new OcrData();
            ocrData.setAttachmentSource(attachmentSource);
            ocrData.setOcrSysNo("AL");
            ocrData.setFileType(fileType);
            ocrData.setSourceImgSys(sourceImgSys);
            ocrData.setFileUrl(filePath);
            ocrData.setOcrResultList(transOcrResult(ocrResult));

            ocrResponse.setSuccess(true);
            ocrResponse.setData(ocrData);

        } catch (KDException e) {
            // A KDException keeps the error code and message it already carries, and no log line
            // is written on this path.
            ocrResponse.setSuccess(false);
            ocrResponse.setErrCode(e.getErrorCode().getCode());
            ocrResponse.setErrMsg(e.getErrorCode().getMessage());
        } catch (Exception e) {
            log.info("获取OCR结果异常：" + e.getMessage(), e);
            ocrResponse.setSuccess(false);
            ocrResponse.setErrCode(PreProcessError.GET_OCR_RESULT_EXCEPTION.getErrCode());
            ocrResponse.setErrMsg(e.getMessage());
        }
        return ocrResponse;
    }

    @Override
    public MultiScanPdfOrcResponse geMultiScanPdfOrcResult(String filePath, int fileNum) {
        log.info(String.format("阿里云OCR：filePath = %s, fileNum = %s", filePath, fileNum));
        MultiScanPdfOrcResponse ocrResponse = new MultiScanPdfOrcResponse();
        try {
            JSONObject ocrResult = AliOcrRequestHelper.getMultiPdfOcrResult(filePath, fileNum);
            MultiScanPdfOrcData orcData = new MultiScanPdfOrcData();
            orcData.setOcrSysNo("AL");
            orcData.setFileUrl(filePath);
            orcData.setResult(ocrResult);
            // The page count is set on success and on both failure paths, so it is present
            // whatever the outcome.
            ocrResponse.setPageNum(fileNum);
            ocrResponse.setSuccess(true);
            ocrResponse.setData(orcData);

        } catch (KDException e) {
            ocrResponse.setSuccess(false);
            ocrResponse.setPageNum(fileNum);
            ocrResponse.setErrCode(e.getErrorCode().getCode());
            ocrResponse.setErrMsg(e.getErrorCode().getMessage());
        } catch (Exception e) {
            log.info("获取 Ali OCR结果异常：" + e.getMessage(), e);
            ocrResponse.setSuccess(false);
            ocrResponse.setPageNum(fileNum);
            ocrResponse.setErrCode(PreProcessError.GET_OCR_RESULT_EXCEPTION.getErrCode());
            ocrResponse.setErrMsg(e.getMessage());
        }
        return ocrResponse;
    }

    @Override
    public SealOcrResponse getSealOcrResult(String fileUrl, String fileType, int prePageNum, int lastPageNum) {
        // There is no try here, so failures from sealOcr propagate to the caller.
        SealOcrResponse sealOcrResponse = AliOcrRequestHelper.sealOcr(fileUrl, fileType, prePageNum, lastPageNum);
        sealOcrResponse.setOcrSysNo("AL");
        return sealOcrResponse;
    }


    /**
     * 对OCR识别结果进行转换处理封装
     */
    private List<OcrResult> transOcrResult(JSONObject ocrReturnResult) {
        // isGeneralResult is read as a Boolean and unboxed, so the reply must carry that flag; a
        // missing one ends in getOcrResult's generic catch.
        List<OcrResult> resultList = new ArrayList<>(10);
        // 通用和专用票据返回数据不同需要分别处理
        // isGeneralResult 为true表示识别结果为通用票据
        boolean isGeneralResult = ocrReturnResult.getBoolean("isGeneralResult");
        // 特殊类型票据（非通用票据）需要在此进行处理(对返回的识别结果进行逐条处理，转换封装为统一的格式，方便后续规则执行)
        if(!isGeneralResult) {
            JSONObject ocrResult = ocrReturnResult.getJSONObject("result");
            // Data arrives as a JSON string inside result, so it is parsed a second time to reach
            // count and subMsgs.
            JSONObject data = JSONObject.parseObject(ocrResult.getString("Data"));
            // 识别出Data中有几张图片
            Integer scanResultNum = data.getInteger("count");
            // A missing or zero count yields an empty list, which getOcrResult still reports as
            // success.
            if(scanResultNum != null && scanResultNum > 0) {
                // 识别出的单据的详细信息单据明细
                JSONArray ocrInfoArray = data.getJSONArray("subMsgs");
                // Loops count times and indexes subMsgs by position, so the array must hold at
                // least count entries. Example: count 2 with subMsgs [{result:…},{op:…}] gives two
                // OcrResults, success true then false.
                for(int i = 0; i < scanResultNum; i++) {
                    JSONObject result = new JSONObject();
                    // 识别结果明细
                    JSONObject ocrDetail = ocrInfoArray.getJSONObject(i);
                    // 返回了result字段即视为识别成功
                    boolean success = false;
                    // Entries lacking a result key are kept with success false, not dropped.
                    if (ocrDetail.containsKey("result")) {
                        success = true;
                    }
                    result.put("isGeneralResult", false);
                    result.put("ocrDetail", ocrDetail);
                    resultList.add(new OcrResult(success, result));
                }
            }
        } else {
            // A general result always becomes exactly one successful OcrResult, carrying the
            // result and multipleResult objects untouched.
            JSONObject result = new JSONObject();
            result.put("isGeneralResult", true);
            result.put("ocrDetail", ocrReturnResult.getJSONObject("result"));
            result.put("multipleResult", ocrReturnResult.getJSONObject("multipleResult"));
            resultList.add(new OcrResult(true, result));
        }
        return resultList;
    }
}
