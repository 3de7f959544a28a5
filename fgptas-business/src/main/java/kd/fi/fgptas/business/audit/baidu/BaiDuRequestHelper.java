/*
 * Sends files to an OCR REST service whose base URL and client credentials come from the
 * fgptas_ocrsys_config record numbered BD. Each request reads the file into memory, Base64-encodes
 * it into a form body, fetches an access token and posts to one of three endpoints: multiple
 * invoice, general text or seal. getOcrResult and getOcr try invoice recognition first and fall
 * back to general recognition, sealOcr works page by page, and getMultiScanPdfOcrResult reads one
 * PDF page. Most failures raise KDException with PreProcessError codes; sealOcr folds them into
 * its response, and getOcr returns error responses as received.
 */
package kd.fi.fgptas.business.audit.baidu;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.util.HttpUtil;
import kd.sdk.fi.fgptas.extpoint.attachment.SealOcrResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.SealOcrResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * 百度ocr API调用
 */
public class BaiDuRequestHelper {

    private static final Log log = LogFactory.getLog(BaiDuRequestHelper.class);

    private static final String MULTIPLE_INVOICE = "/rest/2.0/ocr/v1/multiple_invoice";

    private static final String GENERAL_BASIC = "/rest/2.0/ocr/v1/general_basic";

    private static final String SEAL = "/rest/2.0/ocr/v1/seal";

    /**
     * 网约车行程单识别结果的置信度下限
     */
    private static final double MIN_PROBABILITY = 0.9;

    /**
     * 混贴票据识别，识别不出可确定模板的票据时再做通用识别
     *
     * @return {isGeneralResult, result, multipleResult}
     */
    public static JSONObject getOcrResult(String filePath, String fileType) {
        // The bytes are read once and reused for the fallback request.
        byte[] file = readFile(filePath);
        JSONObject multipleResult = checkError(doPost(MULTIPLE_INVOICE, fileBody(file, fileType, 0)));
        boolean isGeneralResult = needGeneralOcr(multipleResult);
        JSONObject finalResult = new JSONObject();
        finalResult.put("isGeneralResult", isGeneralResult);
        if (isGeneralResult) {
            finalResult.put("multipleResult", multipleResult);
            // Both requests pass through checkError, so an error from either one throws instead of
            // returning a partial result.
            finalResult.put("result", checkError(doPost(GENERAL_BASIC, fileBody(file, fileType, 0))));
        } else {
            finalResult.put("result", multipleResult);
        }
        return finalResult;
    }

    /**
     * True when the invoice pass found nothing, or when none of its items has a type that
     * determineType maps to a non-zero template id; one mappable item is enough to keep the
     * invoice result.
     */
    private static boolean needGeneralOcr(JSONObject multipleResult) {
        JSONArray wordsResult = multipleResult.getJSONArray("words_result");
        if (wordsResult == null || wordsResult.isEmpty()) {
            return true;
        }
        for (int i = 0; i < wordsResult.size(); i++) {
            String type = wordsResult.getJSONObject(i).getString("type");
            if (BaiDuTemplateTypeJudgement.determineType(type).getTemplateId() != 0L) {
                return false;
            }
        }
        return true;
    }

    /**
     * 多页扫描PDF的某一页通用识别
     *
     * @return {result:{words_result:[{words}]}}
     */
    public static JSONObject getMultiScanPdfOcrResult(String filePath, int pageNum) {
        byte[] file = readFile(filePath);
        JSONObject finalResult = new JSONObject();
        // The page parameter is only sent when pageNum is 1 or more; a smaller value sends the PDF
        // without it.
        finalResult.put("result", checkError(doPost(GENERAL_BASIC, fileBody(file, "pdf", pageNum))));
        return finalResult;
    }

    /**
     * 印章识别，pdf按页识别：前后页数均为-1时识别全部页，lastPageNum为0时不取后面的页
     */
    public static SealOcrResponse sealOcr(String fileUrl, String fileType, int prePageNum, int lastPageNum) {
        SealOcrResponse response = new SealOcrResponse(true, null, null);
        try {
            byte[] file = readFile(fileUrl);
            boolean isPdf = "pdf".equalsIgnoreCase(fileType);
            int totalPageNum = isPdf ? getPdfPageNum(file) : 1;
            // Zero-based pages from prePageNum up to lastPageBegin are skipped. With 10 pages,
            // prePageNum 2 and lastPageNum 3, lastPageBegin is 7, so pages 1, 2, 8, 9 and 10 are
            // read. With lastPageNum 0 only pages 1 and 2 are read. With both set to -1, nothing
            // is skipped.
            int lastPageBegin = lastPageNum == 0 ? totalPageNum : totalPageNum - lastPageNum;
            if (prePageNum == -1 && lastPageNum == -1) {
                lastPageBegin = 0;
            }
            List<SealOcrResult> sealOcrResultList = new ArrayList<>(totalPageNum);
            for (int i = 0; i < totalPageNum; i++) {
                if (i >= prePageNum && i < lastPageBegin) {
                    continue;
                }
                // 页码从1开始
                int pageNum = i + 1;
                JSONObject resultObject = doPost(SEAL, fileBody(file, fileType, isPdf ? pageNum : 0));
                // The first failing page ends the call with a failure naming that page and holding
                // the raw response; results of earlier pages are discarded.
                if (isError(resultObject)) {
                    return new SealOcrResponse(false, PreProcessError.SEAL_OCR_FAIL.getErrCode(),
                            PreProcessError.SEAL_OCR_FAIL.getErrMsg() + pageNum + resultObject.toJSONString());
                }
                SealOcrResult sealOcrResult = new SealOcrResult();
                sealOcrResult.setSuccess(true);
                sealOcrResult.setData(resultObject.toJSONString());
                sealOcrResult.setPageNum(pageNum);
                sealOcrResultList.add(sealOcrResult);
            }
            response.setSealOcrResultList(sealOcrResultList);
        } catch (KDException e) {
            log.error("调用BD印章OCR失败：", e);
            return new SealOcrResponse(false, e.getErrorCode().getCode(), e.getErrorCode().getMessage());
        } catch (Exception e) {
            log.error("调用BD印章OCR失败：", e);
            return new SealOcrResponse(false, PreProcessError.SEAL_OCR_FAIL.getErrCode(), PreProcessError.SEAL_OCR_FAIL.getErrMsg() + e.getMessage());
        }
        return response;
    }

    /**
     * 识别结果字段的置信度是否达到预期
     */
    public static boolean checkBaiduMultipleProbability(JSONObject ocrDetail) {
        // getDoubleValue reads a missing probability as 0, so such a field fails the bound.
        return ocrDetail.getDoubleValue("probability") >= MIN_PROBABILITY;
    }

    /**
     * 混贴票据识别，识别不到票据时通用识别，返回百度的原始结果
     */
    public static Map<String, Object> getOcr(String relativeUrl, String type) {
        byte[] file = readFile(relativeUrl);
        JSONObject result = doPost(MULTIPLE_INVOICE, fileBody(file, type, 0));
        // Falls back only when the invoice call returned no error and zero results.
        if (!isError(result) && result.getIntValue("words_result_num") == 0) {
            result = doPost(GENERAL_BASIC, fileBody(file, type, 0));
        }
        return result;
    }

    public static boolean isError(Map<String, Object> result) {
        return result == null || result.containsKey("error_code");
    }

    private static JSONObject checkError(JSONObject result) {
        if (isError(result)) {
            throw new KDException(new ErrorCode(PreProcessError.GET_OCR_RESULT_EXCEPTION.getErrCode(),
                    String.format(PreProcessError.GET_OCR_RESULT_EXCEPTION.getErrMsg(), result == null ? "" : result.toJSONString())));
        }
        return result;
    }

    /**
     * 请求体：pdf、ofd 以对应参数传文件，其余按图片传；pageNum大于0时指定pdf页码
     */
    private static String fileBody(byte[] file, String fileType, int pageNum) {
        // PDF and OFD use their own parameter names, and every other type is sent as an image. The
        // Base64 text is URL-encoded because the body is form-encoded. A PDF with page 3 gives
        // pdf_file=<data>&pdf_file_num=3.
        String param = "pdf".equalsIgnoreCase(fileType) ? "pdf_file" : ("ofd".equalsIgnoreCase(fileType) ? "ofd_file" : "image");
        StringBuilder body = new StringBuilder(param).append("=").append(urlEncode(Base64.getEncoder().encodeToString(file)));
        if (pageNum > 0) {
            body.append("&").append(param).append("_num=").append(pageNum);
        }
        return body.toString();
    }

    private static JSONObject doPost(String api, String body) {
        DynamicObject config = getBaiDuOcrConfig();
        // Each call re-reads the configuration and requests a new token, so one recognition costs
        // a query and two HTTP round trips; the logged address leaves the token out.
        String callUrl = config.getString("url") + api + "?access_token=" + urlEncode(getAccessToken(config));
        log.info("百度OCR调用地址：" + config.getString("url") + api);
        return JSONObject.parseObject(post(callUrl, body, PreProcessError.GET_OCR_RESULT_EXCEPTION));
    }

    private static String getAccessToken(DynamicObject config) {
        String tokenUrl = config.getString("url") + "/oauth/2.0/token?grant_type=client_credentials&client_id="
                + urlEncode(config.getString("clientid")) + "&client_secret=" + urlEncode(config.getString("clientsecret"));
        JSONObject token = JSONObject.parseObject(post(tokenUrl, "", PreProcessError.GET_OCR_TOKEN_EXCEPTION));
        String accessToken = token == null ? null : token.getString("access_token");
        if (StringUtils.isBlank(accessToken)) {
            throw new KDException(new ErrorCode(PreProcessError.GET_OCR_TOKEN_EXCEPTION.getErrCode(),
                    String.format(PreProcessError.GET_OCR_TOKEN_EXCEPTION.getErrMsg(), token)));
        }
        return accessToken;
    }

    private static String post(String callUrl, String body, PreProcessError error) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(callUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Timeouts of 5 seconds to connect and 30 to read surface as IOException and are
            // reported with the error code the caller passed in.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(30000);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Status 400 or above reads the error stream, so the service's error body is still
            // parsed and later detected by isError.
            InputStream responseStream = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            return readFromInputStream(responseStream);
        } catch (IOException e) {
            log.error("百度OCR调用异常：" + e.getMessage(), e);
            throw new KDException(new ErrorCode(error.getErrCode(), String.format(error.getErrMsg(), e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static DynamicObject getBaiDuOcrConfig() {
        DynamicObject ocrSysConfig = QueryServiceHelper.queryOne("fgptas_ocrsys_config", "url,clientid,clientsecret,plugin,number", new QFilter[]{
                new QFilter("number", "=", "BD")
        });
        if (ocrSysConfig == null) {
            throw new KDException(new ErrorCode(PreProcessError.NO_OCR_SYSTEM.getErrCode(), PreProcessError.NO_OCR_SYSTEM.getErrMsg()));
        }
        // A blank url, clientid or clientsecret stops the call before any request is made.
        if (StringUtils.isAnyBlank(ocrSysConfig.getString("url"), ocrSysConfig.getString("clientid"), ocrSysConfig.getString("clientsecret"))) {
            throw new KDException(new ErrorCode(PreProcessError.OCR_CONFIG_MISS_PARAM.getErrCode(), PreProcessError.OCR_CONFIG_MISS_PARAM.getErrMsg()));
        }
        return ocrSysConfig;
    }

    private static byte[] readFile(String filePath) {
        // Paths starting with "http" are downloaded over HTTP; all others are read from the
        // attachment file service.
        InputStream is = filePath.startsWith("http") ?
                HttpUtil.getInputStreamByHttpUrl(filePath) :
                FileServiceFactory.getAttachmentFileService().getInputStream(filePath);
        if (is == null) {
            throw new KDException(new ErrorCode(PreProcessError.FILE_DOWNLOAD_FAILED.getErrCode(),
                    String.format(PreProcessError.FILE_DOWNLOAD_FAILED.getErrMsg(), filePath)));
        }
        // The whole file is buffered in memory in 8 KB reads, because it is Base64-encoded in one
        // piece afterward.
        try (InputStream in = is) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] bytes = new byte[8192];
            int len;
            while ((len = in.read(bytes)) != -1) {
                bos.write(bytes, 0, len);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            throw new KDException(new ErrorCode(PreProcessError.FILE_DOWNLOAD_FAILED.getErrCode(),
                    String.format(PreProcessError.FILE_DOWNLOAD_FAILED.getErrMsg(), e.getMessage())));
        }
    }

    private static int getPdfPageNum(byte[] file) throws IOException {
        try (PDDocument pdDocument = PDDocument.load(file)) {
            return pdDocument.getNumberOfPages();
        }
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            return value;
        }
    }

    private static String readFromInputStream(InputStream source) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(source, StandardCharsets.UTF_8))) {
            return reader.lines().collect(Collectors.joining("\n"));
        }
    }
}
