/*
 * Calls the Alibaba Cloud OCR HTTP API for an attachment and returns the raw JSON text. The
 * attachment is fetched by HTTP URL or from the attachment file service. Every request goes
 * through doPost, which builds a signed query URL from the "AL" row of fgptas_ocrsys_config
 * (buildCallUrl, buildParams, generateSignature, percentEncode), posts the whole file as an
 * octet-stream body and closes the stream it was given. doOcr tries mixed-invoice recognition
 * first and falls back to full-text recognition, getMultiPdfOcrResult asks for one PDF page, and
 * sealOcr picks pages and collects stamp info for each. Because doPost consumes and closes its
 * stream, every request reopens the file.
 */
package kd.fi.fgptas.business.audit.ali;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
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

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * 阿里云ocr API调用
 */
public class AliOcrRequestHelper {

    private static final Log log = LogFactory.getLog(AliOcrRequestHelper.class);

    /**
     * Action names are sent as the Action query parameter and are therefore part of the signed
     * string; doOcr tries the mixed-invoice action first.
     */
    private static final String ACTION_RECOGNIZE_ALL_TEXT = "RecognizeAllText";

    private static final String ACTION_RECOGNIZE_MIX_INVOICES = "RecognizeMixedInvoices";


    /**
     * Returns isGeneralResult and result. When the mixed-invoice answer is judged unusable, result
     * holds the full-text answer and multipleResult keeps the mixed-invoice answer, so callers
     * must read isGeneralResult to know which format result is in.
     */
    public static JSONObject doOcr(String filePath, String fileType) {
        JSONObject finalResult = new JSONObject();

        // A path starting with "http" is downloaded; any other path is treated as an attachment
        // file service path.
        InputStream is = filePath.startsWith("http") ?
                HttpUtil.getInputStreamByHttpUrl(filePath) :
                FileServiceFactory.getAttachmentFileService().getInputStream(filePath);
        // A missing stream is reported as FILE_DOWNLOAD_FAILED before any OCR request is made.
        if (is == null) {
            throw new KDBizException(
                    new ErrorCode(PreProcessError.FILE_DOWNLOAD_FAILED.getErrCode(), PreProcessError.FILE_DOWNLOAD_FAILED.getErrMsg())
            );
        }

        // doPost closes is, so the fallback branch below has to open a fresh stream rather than
        // reuse this one.
        String mixInvoiceResult = doPost(ACTION_RECOGNIZE_MIX_INVOICES, null, is);
        // 判断混贴是否通用识别
        boolean needRecognizeAllText = needRecognizeAllText(mixInvoiceResult);
        finalResult.put("isGeneralResult", needRecognizeAllText);
        if (needRecognizeAllText) {
            // 走通用识别
            is = filePath.startsWith("http") ?
                    HttpUtil.getInputStreamByHttpUrl(filePath) :
                    FileServiceFactory.getAttachmentFileService().getInputStream(filePath);
            if (is == null) {
                throw new KDBizException(
                        new ErrorCode(PreProcessError.FILE_DOWNLOAD_FAILED.getErrCode(), PreProcessError.FILE_DOWNLOAD_FAILED.getErrMsg())
                );
            }
            // These extra parameters are merged into the signed query string by buildParams.
            // OutputStamp is the same flag sealOcr sends to get stamp details.
            String allTextResult = doPost(ACTION_RECOGNIZE_ALL_TEXT, new HashMap<String, String>() {{
                put("Type", "Advanced");
                put("OutputStamp", "true");
            }}, is);
            // The mixed-invoice text is kept alongside, so callers still have it when the
            // full-text result is used.
            finalResult.put("multipleResult", mixInvoiceResult);
            finalResult.put("result", allTextResult);
        }else {
            // 混贴识别
            finalResult.put("result", mixInvoiceResult);
        }
        return finalResult;
    }

    /**
     * Returns true (use full-text recognition) in four cases: the response carries Code, it has no
     * subMsgs, it cannot be parsed, or none of its subMsgs has an op type that maps to a non-zero
     * template id. Example: three subMsgs whose op values give template ids 0, 0 and 5 give
     * successCount 1, so the result is false and the mixed-invoice answer is kept.
     */
    private static boolean needRecognizeAllText(String mixInvoicesResult) {
        int successCount;// 识别业务单据的数量
        try {
            JSONObject mixInvoicesJSON = JSONObject.parseObject(mixInvoicesResult);
            if (mixInvoicesJSON.containsKey("Code")) {
                return true;// 识别混贴的接口报错，直接开始做通用识别
            }
            // Data is read as a string and parsed again, so this works whether Data arrives as a
            // nested object or as a JSON-encoded string.
            JSONObject data = JSONObject.parseObject(mixInvoicesJSON.getString("Data"));
            JSONArray invoices = data.getJSONArray("subMsgs");
            if (invoices == null || invoices.isEmpty()) {
                return true;// 返回的子消息为空，直接开始做通用识别
            }
            successCount = 0;
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                String type = invoice.getString("op");
                AliTemplateType aliTemplateType = AliTemplateTypeJudgement.determineType(type);
                Long templateId = aliTemplateType.getTemplateId();
                // The comparison unboxes the Long, so a null template id throws, lands in the
                // catch and also leads to full-text recognition.
                if (0 != templateId) {
                    successCount++;
                }
            }
        } catch (Exception e) {
            log.error("混贴票据识别结果解析异常：" + e.getMessage(), e);
            return true;// 直接开始做通用识别
        }
        return successCount == 0;// 一个能识别的单据都没有，再做通用识别
    }

    /*
        阿里云ocr识别结果
     */
    private static String doPost(String action, Map<String, String> otherParams, InputStream inputStream) {
        // The URL carries a fresh nonce, timestamp and signature, so it is built again for every
        // call.
        String callUrl = buildCallUrl(action, otherParams);
        log.info("阿里OCR调用地址：" + callUrl);
        String result = null;
        HttpURLConnection connection = null;
        try {
            // 读取文件内容
            byte[] bytes = new byte[1024];
            // The whole file is read into memory first so that it can be written as one request
            // body; large files are held in memory in full.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int len;
            while ((len = inputStream.read(bytes)) != -1) {
                bos.write(bytes, 0, len);
            }
            byte[] imgData = bos.toByteArray();

            // 建立连接
            URL url = new URL(callUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);

            // post构造请求体
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // The connect timeout is 5 s and the read timeout is 30 s. A timeout throws and is
            // handled by the catch below.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(30000);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(imgData);
            }
            // 响应结果解析
            try (InputStream responseStream = connection.getInputStream()) {
                // getInputStream throws for an error HTTP status, so this line runs only for a
                // successful response; error statuses move to the catch.
                result = readFromInputStream(responseStream);
            }
            log.info("阿里OCR调用结果：" + result);
        } catch (Exception e) {
            // 获取错误结果
            if (connection != null && connection.getErrorStream() != null) {
                // When the server sent an error body, that body is returned as the result instead
                // of throwing. Callers such as needRecognizeAllText and sealOcr then detect the
                // error from its Code or Message keys.
                String errorMsg = readFromInputStream(connection.getErrorStream());
                log.info("阿里OCR调用异常：" + errorMsg);
                return errorMsg;
            }
            // With no error body (a connection failure, a timeout or an unreadable file), the
            // exception text is appended to the ALI_API_REQUEST_EXCEPTION message.
            throw new KDBizException(
                    new ErrorCode(PreProcessError.ALI_API_REQUEST_EXCEPTION.getErrCode(), PreProcessError.ALI_API_REQUEST_EXCEPTION.getErrMsg() + e)
            );
        } finally {
            // 关闭流
            if (inputStream != null) {
                try {
                    // The caller's stream is closed here whether the request succeeded or failed,
                    // which is why each caller opens a new stream per request.
                    inputStream.close();
                } catch (IOException e) {
                    log.error("关闭流失败：" + e.getMessage(), e);
                }
            }
        }
        return result;
    }

    /**
     * Runs full-text recognition on the single page pageNo and wraps the raw response under
     * result. Service errors come back inside result rather than as exceptions, because doPost
     * returns error bodies; only download or request failures throw.
     */
    public static JSONObject getMultiPdfOcrResult(String filePath, int pageNo) throws Exception {
        JSONObject finalResult = new JSONObject();
        InputStream is = filePath.startsWith("http") ?
                HttpUtil.getInputStreamByHttpUrl(filePath) :
                FileServiceFactory.getAttachmentFileService().getInputStream(filePath);
        if (is == null) {
            throw new KDBizException(
                    new ErrorCode(PreProcessError.FILE_DOWNLOAD_FAILED.getErrCode(), PreProcessError.FILE_DOWNLOAD_FAILED.getErrMsg())
            );
        }
        try {
            // 走通用识别（支持pdf）
            String allTextResult = doPost(ACTION_RECOGNIZE_ALL_TEXT, new HashMap<String, String>() {{
                put("Type", "Advanced");
                put("PageNo", String.valueOf(pageNo));
            }}, is);
            finalResult.put("result", allTextResult);
            return finalResult;
        } catch (Exception e) {
            // The KDBizException from doPost is logged and rethrown unchanged.
            log.error(" Ali  OCR 调用出错!", e);
            throw e;
        }
    }

    /**
     * Works out which pages to scan, asks for full-text recognition with stamp output on each
     * page, and stores each page's StampInfo list as a JSON string in a SealOcrResult. A service
     * error on any page stops the loop and returns a failure naming that page. Any exception,
     * including a failed PDF page count, returns FILE_ENCODE_ERROR instead.
     */
    public static SealOcrResponse sealOcr(String filePath, String fileType, int prePageNum, int lastPageNum) {
        SealOcrResponse response = new SealOcrResponse(true, null, null);
        String errorResultStr = "";
        try {
            // Files that are not PDFs are treated as a single page.
            int totalPageNum = 1;
            if("pdf".equalsIgnoreCase(fileType)){
                totalPageNum = getPdfPageNum(filePath);
            }
            log.info("总页数：" + totalPageNum);
            // Pages are requested and listed in this HashSet's iteration order, which HashSet does
            // not define as ascending.
            Set<Integer> pageNumSet = new HashSet<>(10);
            // lastPageNum为0时不取后面的页
            int lastPageBegin = lastPageNum == 0 ? totalPageNum : totalPageNum - lastPageNum;
            // Both counts at -1 select every page: lastPageBegin 0 makes i >= lastPageBegin true
            // for each index, while i < -1 never holds.
            if (prePageNum == -1 && lastPageNum == -1) {
                // 前后页数均为-1时，全页抽取
                lastPageBegin = 0;
            }
            // A page is kept if it is among the first prePageNum pages or at index lastPageBegin
            // or later. Example: 10 pages with prePageNum 2 and lastPageNum 3 gives lastPageBegin
            // 7, so indexes 0, 1, 7, 8, 9, that is pages 1, 2, 8, 9, 10. lastPageNum 0 sets
            // lastPageBegin to the page count, so no tail pages are taken.
            for (int i = 0; i < totalPageNum; i++) {
                if (i < prePageNum || i >= lastPageBegin) {
                    // 页码从1开始
                    pageNumSet.add(i + 1);
                }
            }
            List<SealOcrResult> sealOcrResultList = new ArrayList<>(pageNumSet.size());
            for (Integer pageNum : pageNumSet) {
                log.info("pageNum:" + pageNum);
                SealOcrResult sealOcrResult = new SealOcrResult();
                // The file is downloaded again for every page because doPost closes the stream it
                // is given.
                InputStream is = filePath.startsWith("http") ?
                        HttpUtil.getInputStreamByHttpUrl(filePath) :
                        FileServiceFactory.getAttachmentFileService().getInputStream(filePath);
                // A download failure marks only this page as failed, without a page number, and
                // the loop goes on to the next page.
                if (is == null) {
                    sealOcrResult.setSuccess(false);
                    sealOcrResult.setData(String.format("{errCode = %s, errMsg = %s}", PreProcessError.FILE_DOWNLOAD_FAILED.getErrCode(), PreProcessError.FILE_DOWNLOAD_FAILED.getErrMsg()));
                    sealOcrResultList.add(sealOcrResult);
                } else {
                    String resultStr = doPost(ACTION_RECOGNIZE_ALL_TEXT, new HashMap<String, String>() {{
                        put("Type", "Advanced");
                        put("PageNo", String.valueOf(pageNum));
                        put("OutputStamp", "true");
                    }}, is);
                    // Kept so that the catch below can log the last raw response if parsing or
                    // stream mapping fails.
                    errorResultStr = resultStr;
                    JSONObject resultObject = JSONObject.parseObject(resultStr);
                    // The first page that comes back as an error aborts the whole call, and pages
                    // already collected are discarded.
                    if (isError(resultObject)) {
                        return new SealOcrResponse(false, PreProcessError.SEAL_OCR_FAIL.getErrCode(), PreProcessError.SEAL_OCR_FAIL.getErrMsg() + pageNum + (resultObject == null ? "" : resultObject.toJSONString()));
                    }
                    sealOcrResult.setSuccess(true);
                    // Each element of Data.SubImages contributes its StampInfo object, which is
                    // null where a sub-image has none. The list is stored as a JSON array string
                    // that AliSealParser parses again.
                    JSONArray subImages = resultObject.getJSONObject("Data").getJSONArray("SubImages");
                    List<JSONObject> stampInfoList = subImages.stream().map(json -> (JSONObject) json).map(json -> json.getJSONObject("StampInfo")).collect(Collectors.toList());
                    sealOcrResult.setData(JSONObject.toJSONString(stampInfoList));
                    sealOcrResult.setPageNum(pageNum);
                    sealOcrResultList.add(sealOcrResult);
                }
            }
            response.setSealOcrResultList(sealOcrResultList);
        } catch (Exception e) {
            log.error("调用AL印章OCR失败：", e);
            log.error("调用AL印章 errorResultStr：" + errorResultStr);
            return new SealOcrResponse(false, PreProcessError.FILE_ENCODE_ERROR.getErrCode(), PreProcessError.FILE_ENCODE_ERROR.getErrMsg());
        }
        return response;
    }

    /**
     * Opens the file separately to count its pages with PDFBox. An IOException while loading is
     * logged and turned into FILE_ENCODE_ERROR. Both the document and the stream are closed before
     * the method returns or throws.
     */
    private static int  getPdfPageNum(String path){
        log.info("开始读取pdf的总页数，filePath = " + path);
        InputStream is = null;
        try {
            if (path.startsWith("http")) {
                is = HttpUtil.getInputStreamByHttpUrl(path);
            } else {
                is = FileServiceFactory.getAttachmentFileService().getInputStream(path);
            }
            PDDocument pdDocument;
            try {
                pdDocument = PDDocument.load(is);
                try {
                    return pdDocument.getNumberOfPages();
                } finally {
                    if (pdDocument != null) {
                        pdDocument.close();
                    }
                }
            } catch (IOException e) {
                log.error("fail to get pdf page num:" + e.getMessage(), e);
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    log.error("fail to close input stream:" + e.getMessage(), e);
                }
            }
        }
        // This is reached only when loading failed with an IOException; other exceptions propagate
        // directly.
        throw new KDBizException(
                new ErrorCode(PreProcessError.FILE_ENCODE_ERROR.getErrCode(), PreProcessError.FILE_ENCODE_ERROR.getErrMsg())
        );
    }

    /**
     * A response counts as failed if it is null, has no keys, or carries a Code or Message field.
     */
    public static boolean isError(JSONObject result) {
        return result == null || result.isEmpty() || result.containsKey("Code") || result.containsKey("Message");
    }

    /**
     * Assembles the common request parameters plus the action-specific ones. otherParams are added
     * last, so they override any common key with the same name. A new UUID nonce and a UTC
     * timestamp truncated to whole seconds are generated on each call, so no two signed URLs are
     * the same.
     */
    private static Map<String, String> buildParams(String accessKeyId, String action, Map<String, String> otherParams) {
        Map<String, String> params = new HashMap<>(16);
        // 公共请求参数
        // API版本号
        params.put("Version", "2021-07-07");
        // 返回值类型
        params.put("Format", "JSON");
        // 访问密钥ID
        params.put("AccessKeyId", accessKeyId);
        // 用于请求的防重放攻击，每次请求唯一
        params.put("SignatureNonce", UUID.randomUUID().toString());
        // UTC时间时间戳，格式为YYYY-MM-DDThh:mm:ssZ
        params.put("Timestamp", Instant.now().with(ChronoField.NANO_OF_SECOND, 0L).toString());
        // 签名加密算法
        params.put("SignatureMethod", "HMAC-SHA1");
        // 签名算法版本
        params.put("SignatureVersion", "1.0");
        // 系统规则参数
        // 接口名称
        params.put("Action", action);
        // 附加自定义参数
        if (otherParams != null && !otherParams.isEmpty()) {
            params.putAll(otherParams);
        }
        return params;
    }

    /**
     * Signs with HMAC-SHA1. Keys are sorted, each key and value is percent-encoded, and the pairs
     * are joined as k=v with &. The string POST&%2F&<encoded canonical string> is then signed with
     * the secret plus a trailing & and Base64-encoded. The signature only matches this exact
     * parameter set, so buildCallUrl must put the same map into the URL.
     */
    private static String generateSignature(Map<String, String> parameters, String accessKeySecret) throws KDException {
        try {
            StringBuilder canonicalString = new StringBuilder();
            // Collect the query parameters and sort them by key
            List<String> sortedKeys = new ArrayList<>(parameters.keySet());
            Collections.sort(sortedKeys);
            // Build the canonical string
            for (String key : sortedKeys) {
                canonicalString.append("&")
                        .append(percentEncode(key)).append("=")
                        .append(percentEncode(parameters.get(key)));
            }
            // Drops the & added before the first pair. An empty map would make this throw, which
            // would surface as ALI_GENERATE_SIGNATURE_EXCEPTION.
            canonicalString.deleteCharAt(0);
            // Build the string to sign
            String stringToSign = "POST&" + percentEncode("/") + "&" + percentEncode(canonicalString.toString());
            // Calculate the signature
            String secret = accessKeySecret + "&";
            byte[] hmacKey = secret.getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(hmacKey, "HmacSHA1"));
            byte[] signatureBytes = mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signatureBytes);
        } catch (Exception e) {
            // Any failure is rethrown as ALI_GENERATE_SIGNATURE_EXCEPTION, without the original
            // exception attached.
            throw new KDException(
                    new ErrorCode(PreProcessError.ALI_GENERATE_SIGNATURE_EXCEPTION.getErrCode(), PreProcessError.ALI_GENERATE_SIGNATURE_EXCEPTION.getErrMsg())
            );
        }
    }

    /**
     * 按照阿里要求的百分号编码
     * @param value 原始字符串
     * @return 编码后的字符串
     */
    private static String percentEncode(String value) {
        // URLEncoder does form encoding, so its output is adjusted: + becomes %20, * becomes %2A
        // and %7E goes back to ~, which gives the encoding the signature scheme expects. Example:
        // "a b*~" encodes to "a+b*%7E" and then to "a%20b%2A~". A null value stays null.
        try {
            String encodedValue = value != null ? URLEncoder.encode(value, "UTF-8") : null;
            return encodedValue != null ?
                    encodedValue.replace("+", "%20").replace("*", "%2A").replace("%7E", "~") :
                    encodedValue;
        } catch (UnsupportedEncodingException ignore) {
        }
        // Reached only if UTF-8 were unsupported; the raw value is returned unencoded.
        return value;
    }

    /**
     * Reads the endpoint and key pair from the config, signs the parameter map and appends every
     * pair. Keys are appended unencoded, as every key set here is plain letters. The HashMap's
     * order in the URL does not matter because the signature was computed over sorted keys.
     */
    private static String buildCallUrl(String action, Map<String, String> otherParams) {
        DynamicObject aliOcrConfig = getAliOcrConfig();
        String accessKey = aliOcrConfig.getString("clientid");
        String accessKeySecret = aliOcrConfig.getString("clientsecret");
        String endpoint = aliOcrConfig.getString("url");

        Map<String, String> params = buildParams(accessKey, action, otherParams);
        String signature = generateSignature(params, accessKeySecret);
        StringBuilder urlBuilder = new StringBuilder(endpoint);
        urlBuilder.append("/?");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            urlBuilder.append(entry.getKey()).append("=").append(percentEncode(entry.getValue())).append("&");
        }
        // Removes the trailing & left by the loop before adding Signature. Signature is
        // percent-encoded because Base64 output may contain +, / and =.
        String unsignedUrl = urlBuilder.substring(0, urlBuilder.length() - 1);
        return unsignedUrl + "&Signature=" + percentEncode(signature);
    }

    /**
     * Looks up the OCR system row numbered AL. Without it, every request fails with NO_OCR_SYSTEM
     * before anything is sent.
     */
    private static DynamicObject getAliOcrConfig() {
        DynamicObject ocrSysConfig = QueryServiceHelper.queryOne("fgptas_ocrsys_config", "url,clientid,clientsecret,plugin,number", new QFilter[]{
                new QFilter("number", "=", "AL")
        });
        if (ocrSysConfig == null) {
            throw new KDException(
                    new ErrorCode(PreProcessError.NO_OCR_SYSTEM.getErrCode(), PreProcessError.NO_OCR_SYSTEM.getErrMsg())
            );
        }
        return ocrSysConfig;
    }

    /**
     * Reads the response as UTF-8 text and joins lines with \n, so line terminators are
     * normalised. Any read error gives an empty string rather than an exception, and closing the
     * reader also closes the source.
     */
    private static String readFromInputStream(InputStream source) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(source, StandardCharsets.UTF_8))) {
            return reader.lines().collect(Collectors.joining("\n"));
        } catch (Exception ignore) {
        }
        return "";
    }

}
