/*
 * Turns one OCR'd attachment picture into audit elements. First a template id is taken from the
 * IMatchAttachTemplate extension, whose default is MatchTemplate. With no id, a large model
 * matches the template from the OCR text. A plugin-matched template is rejected if its linked
 * bills exclude the caller's entity. A template that is not marked for extraction ends with
 * success and no data. Otherwise the picture may be re-OCR'd with the template's configured OCR
 * system. Elements are then extracted by the template's parser class, or by the large model when
 * no parser applies. The PreProcessResult carries the template id, request ids, timings in
 * milliseconds and an LLMParticipateStatus showing which steps used the model.
 */
package kd.fi.fgptas.business.audit.strategy.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.attachtemplate.AttachTemplateHelper;
import kd.fi.fgptas.business.audit.baidu.BaiDuRequestHelper;
import kd.fi.fgptas.business.audit.baidu.BaiDuTemplateType;
import kd.sdk.fi.fgptas.extpoint.attachment.AuditElementParseResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.IAttachPicturePreProcess;
import kd.sdk.fi.fgptas.extpoint.attachment.IAuditElementParser;
import kd.sdk.fi.fgptas.extpoint.attachment.IMatchAttachTemplate;
import kd.sdk.fi.fgptas.extpoint.attachment.IOcr4Picture;
import kd.sdk.fi.fgptas.extpoint.attachment.LLMParticipateStatus;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrResult;
import kd.sdk.fi.fgptas.extpoint.attachment.PreProcessResult;

public class PicturePreprocess implements IAttachPicturePreProcess {

    private static final Log log = LogFactory.getLog(PicturePreprocess.class);

    /**
     * The proxy is created with MatchTemplate as the built-in implementation, and processPicture
     * reads only the first id it returns.
     */
    private final PluginProxy<IMatchAttachTemplate> matchAttachTemplatePluginProxy =
            PluginProxy.create(
                    new MatchTemplate(),
                    IMatchAttachTemplate.class,
                    "kd.sdk.fi.fgptas.extpoint.attachment.IMatchAttachTemplate");

    /**
     * With a null entity number, any plugin-matched template that has linked bills fails the
     * entity check below and is treated as not found.
     */
    public PreProcessResult processPicture(OcrData ocrData) {
        return processPicture(ocrData, null);
    }

    @Override
    public PreProcessResult processPicture(OcrData ocrData, String entityNumber) {
        PreProcessResult preProcessResult = new PreProcessResult();
        // 是否是大模型匹配附件模板，false：非大模型匹配，即已经根据OCR识别到的单据匹配到了附件模板，直接通过ocr识别结果提取。 true：
        // 调用大模型根据图片识别内容匹配附件模板，后续再通过大模型提取信息
        boolean matchTemplateWithLlm = false;
        // Only the first OCR result is used, so the list must be non-empty.
        JSONObject ocrResult = ocrData.getOcrResultList().get(0).getResult();
        String ocrSysNo = ocrData.getOcrSysNo();
        // ocrInfo starts as the full result JSON. It is narrowed below to the text sent to the
        // large model.
        String ocrInfo = ocrResult.toJSONString();

        // 附件模板
        DynamicObject attachTemplate = null;
        // 查询附件模板
        List<Long> results = matchAttachTemplatePluginProxy.callReplaceIfPresent(matchPlugin -> matchPlugin.match(ocrData));

        // 是否匹配到了附件模板
        Long templateId = results.get(0);
        log.info("非GPT匹配附件模板，templateId = " + templateId);

        // 大模型请求ID
        String templateRequestId = "";
        // 根据图片调大模型匹配附件模板
        if (templateId == null) {
            // A null id selects large-model matching.
            matchTemplateWithLlm = true;
            long llmMatchBegin = System.currentTimeMillis();

            try {
                // Baidu sends its ocrDetail object and Aliyun sends Data.Content. Any other system
                // sends the full JSON.
                if ("BD".equals(ocrSysNo)) {
                    ocrInfo = ocrResult.getJSONObject("ocrDetail").toJSONString();

                } else if ("AL".equals(ocrSysNo)) {
                    ocrInfo = ocrResult.getJSONObject("ocrDetail").getJSONObject("Data").getString("Content");
                }
                Tuple<String, String> templateType =
                        AttachTemplateHelper.getPicTemplateTypeWithGpt(ocrInfo, entityNumber);
                // 附件模板number
                String gptTemplateNo = templateType.item1;
                // 大模型请求ID
                templateRequestId = templateType.item2;
                log.info("调用大模型匹配到的附件模板：" + gptTemplateNo);
                attachTemplate = BusinessDataServiceHelper.loadSingle("fgptas_attachtemplate", new QFilter[]{new QFilter("number", "=", gptTemplateNo)});
            } catch (Exception e) {
                // A failure here leaves attachTemplate null, so the method returns
                // ATTACH_TEMPLATE_NOT_FOUND with status MATCH_TEMPLATE.
                log.error("调用大模型匹配附件模板异常" + e.getMessage(), e);
            }

            long llmMatchEnd = System.currentTimeMillis();
            // The elapsed milliseconds are cast to int and recorded only on the large-model path.
            int matchCost = (int) (llmMatchEnd - llmMatchBegin);
            preProcessResult.setMatchTemplateCost(matchCost);
            log.info(String.format("GPT匹配附件模板，templateId = {%s}, costTime = {%s}", templateId, matchCost));
        } else {
            attachTemplate = BusinessDataServiceHelper.loadSingle(templateId, "fgptas_attachtemplate");
            // A template with no linked bills is accepted for any entity. Otherwise some linked
            // bill's fbasedataid_id must equal entityNumber, or the template is discarded.
            DynamicObjectCollection linkBill = attachTemplate.getDynamicObjectCollection("linkbill");
            if (linkBill != null && !linkBill.isEmpty()) {
                // 是否存在附件模板绑定单据符合外部业务系统的单据
                boolean entityMatch = linkBill.stream().anyMatch(linkBillItem -> linkBillItem.getString("fbasedataid_id").equals(entityNumber));
                log.info(String.format("entityNumber={%s}匹配到的附件模板{%s}，是否匹配上关联单据：{%s}", entityNumber,
                        attachTemplate.getString("number"), entityMatch));
                if (!entityMatch) {
                    attachTemplate = null;
                }
            }
        }

        if (attachTemplate == null) {
            AuditElementParseResponse response = new AuditElementParseResponse();
            response.setSuccess(false);
            response.setErrCode(PreProcessError.ATTACH_TEMPLATE_NOT_FOUND.getErrCode());
            response.setErrMsg(PreProcessError.ATTACH_TEMPLATE_NOT_FOUND.getErrMsg());

            // templateRequestId is still "" unless large-model matching returned a request id.
            preProcessResult.setTemplateRequestId(templateRequestId);
            preProcessResult.setAuditElementParseResponse(response);
            preProcessResult.setLlmParticipateStatus(
                    matchTemplateWithLlm ? LLMParticipateStatus.MATCH_TEMPLATE : LLMParticipateStatus.NONE);
            return preProcessResult;
        }
        preProcessResult.setTemplateRequestId(templateRequestId);
        preProcessResult.setAttachTemplateId(attachTemplate.getLong("id"));
        boolean isExtract = attachTemplate.getBoolean("isextract");
        // A template not flagged isextract succeeds with no extracted data.
        if (!isExtract) {
            AuditElementParseResponse response = new AuditElementParseResponse();
            response.setSuccess(true);

            preProcessResult.setAuditElementParseResponse(response);
            preProcessResult.setLlmParticipateStatus(
                    matchTemplateWithLlm ? LLMParticipateStatus.MATCH_TEMPLATE : LLMParticipateStatus.NONE);
            return preProcessResult;
        }
        // 校验OCR系统是否匹配
        checkOcrData(ocrData, attachTemplate.getDynamicObject("ocrsys"));
        // 这里需要获取用新的OCR识别的结果
        ocrResult = ocrData.getOcrResultList().get(0).getResult();
        if (!ocrSysNo.equals(ocrData.getOcrSysNo())) {
            // ocrInfo is rebuilt only when the OCR system changed. A plugin-matched template uses
            // the full JSON. A model-matched template uses the Baidu ocrDetail, or the Aliyun
            // Data.Content for a general result, and the full JSON otherwise.
            ocrInfo = !matchTemplateWithLlm ? ocrResult.toJSONString() : "BD".equals(ocrData.getOcrSysNo()) ? ocrResult.getJSONObject("ocrDetail").toJSONString()
                    : "AL".equals(ocrData.getOcrSysNo()) && ocrResult.getBooleanValue("isGeneralResult") ? ocrResult.getJSONObject("ocrDetail").getJSONObject("Data").getString("Content") : ocrResult.toJSONString();
        }
        ocrSysNo = ocrData.getOcrSysNo();
        String extractAuditPlugin = null;
        if ("BD".equals(ocrSysNo)) {
            // 百度OCR识别
            if (matchTemplateWithLlm && BaiDuTemplateType.TAXI_ONLINE_TICKET.getTemplateId() == attachTemplate.getLong("id")) {
                // 匹配到网约车行程单，检查OCR的准确率
                JSONObject multipleResult = ocrResult.getJSONObject("multipleResult");
                log.info("大模型匹配到了预置的网约车行程单，获取原来的ocr结果：" + multipleResult);
                // This path applies only to the preset online-taxi itinerary matched by the model.
                // The first words_result entry that passes all three checks replaces ocrData's
                // results, wrapped under "ocrDetail", and selects transplugin. If no entry passes,
                // the plugin stays null and the large model extracts.
                if (multipleResult != null) {
                    JSONArray ocrInfoArray = multipleResult.getJSONArray("words_result");
                    for (int i = 0; i < ocrInfoArray.size(); i++) {
                        JSONObject ocrDetail = ocrInfoArray.getJSONObject(i);
                        // 检查是否存在"result"字段，如果存在则继续处理
                        if (ocrDetail.containsKey("result") &&
                                // 检查是否存在"type"字段且值为"taxi_online_ticket"，如果存在则继续处理
                                "taxi_online_ticket".equals(ocrDetail.get("type")) &&
                                // 检查识别出来的字段的概率是否达到预期
                                BaiDuRequestHelper.checkBaiduMultipleProbability(ocrDetail)) {
                            JSONObject pluginExtraData = new JSONObject();
                            pluginExtraData.put("ocrDetail", ocrDetail);
                            ocrData.setOcrResultList(Collections.singletonList(new OcrResult(true, pluginExtraData)));
                            extractAuditPlugin = attachTemplate.getString("transplugin");
                            break;
                        }
                    }
                }
            }

            // For Baidu, a plugin-matched template always uses its transplugin.
            if (!matchTemplateWithLlm) {
                // 非大模型匹配，即根据OCR识别的单据匹配的附件模板
                extractAuditPlugin = attachTemplate.getString("transplugin");
            }

        } else if ("AL".equals(ocrSysNo)) {
            // 阿里OCR识别
            if (!matchTemplateWithLlm) {
                // 非大模型匹配，即根据OCR识别的单据匹配的附件模板
                extractAuditPlugin = attachTemplate.getString("transplugin");
            }
        } else {
            // For any OCR system other than Baidu or Aliyun, transplugin is used whichever way the
            // template was matched.
            extractAuditPlugin = attachTemplate.getString("transplugin");

        }
        log.info("匹配到的附件模板上的提取审核要素插件：" + extractAuditPlugin);
        // A null parser, from an empty plugin name or a failed instantiation, routes extraction to
        // the large model.
        IAuditElementParser parserInstance = getParserInstance(extractAuditPlugin);

        if (parserInstance != null) {
            // templateId is the plugin-matched id. It is null when the template came from
            // large-model matching.
            AuditElementParseResponse response = parserInstance.parse(ocrData, templateId);
            preProcessResult.setLlmParticipateStatus(
                    matchTemplateWithLlm ? LLMParticipateStatus.MATCH_TEMPLATE : LLMParticipateStatus.NONE);
            preProcessResult.setAuditElementParseResponse(response);
            // After parsing, ocrData is reset to the re-read ocrResult. This undoes the
            // taxi-ticket replacement made above.
            ocrData.setOcrResultList(Collections.singletonList(new OcrResult(true, ocrResult)));
        } else {
            long llmExtraElementBegin = System.currentTimeMillis();
            AuditElementParseResponse response = new AuditElementParseResponse();
            response.setSuccess(true);
            // 大模型提取
            try {
                Tuple<String, String> extractRes = AttachTemplateHelper.extractPicAndFormatWithGpt(ocrInfo,
                        attachTemplate.getLong("id"));
                String extractResult = extractRes.item1;
                preProcessResult.setExtractRequestId(extractRes.item2);
                response.setData(extractResult);
            } catch (KDException kdException) {
                String errCode = kdException.getErrorCode().getCode();
                // A KDException with the EMPTY_TEMPLATE code counts as success with no message.
                // Any other code fails and carries the exception message.
                boolean success = errCode.equals(PreProcessError.EMPTY_TEMPLATE.getErrCode());
                response.setErrCode(errCode);
                response.setSuccess(success);
                if (!success) {
                    response.setErrMsg(kdException.getMessage());
                }
            } catch (Exception e) {
                log.error("调用大模型提取审核要素异常：" + e.getMessage(), e);
                response.setSuccess(false);
                // Non-KD exceptions report the fixed code "00012".
                response.setErrCode("00012");
                response.setErrMsg(e.getMessage());
            }
            long llmExtraElementEnd = System.currentTimeMillis();
            int extractCost = (int) (llmExtraElementEnd - llmExtraElementBegin);
            log.info("大模型提取审核要素，耗时：" + extractCost);
            preProcessResult.setAuditElementParseResponse(response);
            preProcessResult.setExtractAuditElementCost(extractCost);
            preProcessResult.setLlmParticipateStatus(
                    matchTemplateWithLlm ? LLMParticipateStatus.ALL : LLMParticipateStatus.EXTRACT_AUDIT_ELEMENT);
        }
        return preProcessResult;
    }

    /**
     * 获取解析审核要素的实例
     *
     * @return 接口实例
     */
    private IAuditElementParser getParserInstance(String plugin) {
        // A null or empty class name means no parser.
        if (StringUtils.isEmpty(plugin)) {
            return null;
        }

        IAuditElementParser parser = null;
        try {
            // The plugin is a fully qualified class name that needs an accessible no-arg
            // constructor. Loading or instantiation errors are logged and yield null.
            Class<IAuditElementParser> clazz = (Class<IAuditElementParser>) Class.forName(plugin);
            parser = clazz.newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
            log.error("实例化IOcr4Picture异常：" + e.getMessage());
        }
        return parser;
    }

    /**
     * Returns without changes when the template has no OCR config, the system already matches, no
     * instance can be created, the OCR call fails or no result succeeds. Otherwise ocrData
     * switches to the configured system and its first successful result.
     */
    private void checkOcrData(OcrData ocrData, DynamicObject ocrSysConfig) {
        if (ocrSysConfig == null) {
            return;
        }
        String ocrSysNo = ocrSysConfig.getString("number");
        String originOcrSysNo = ocrData.getOcrSysNo();
        if (ocrSysNo.equals(originOcrSysNo)) {
            return;
        }

        IOcr4Picture instance = getOcrInstance(ocrSysConfig);
        if (instance == null) {
            return;
        }
        // The same file is recognised again with the template's OCR system, passing the original
        // source details.
        OcrResponse ocrResponse = instance.getOcrResult(ocrData.getFileUrl(), ocrData.getFileType(),
                ocrData.getAttachmentSource(), ocrData.getSourceImgSys());
        if (!ocrResponse.isSuccess()) {
            return;
        }
        List<OcrResult> ocrResultList = ocrResponse.getData().getOcrResultList();
        List<OcrResult> successResult =
                ocrResultList.stream().filter(OcrResult::isSuccess).collect(Collectors.toList());
        if (successResult.isEmpty()) {
            return;
        }
        ocrData.setOcrSysNo(ocrSysNo);
        ocrData.setOcrResultList(Collections.singletonList(successResult.get(0)));
    }

    /**
     * 获取OCR识别的实例
     *
     * @return 接口实例
     */
    private IOcr4Picture getOcrInstance(DynamicObject ocrSysConfig) {

        // plugin holds the fully qualified IOcr4Picture class name, and a failed instantiation
        // returns null.
        String plugin = ocrSysConfig.getString("plugin");
        IOcr4Picture ocr4Picture = null;
        try {
            Class<IOcr4Picture> clazz = (Class<IOcr4Picture>) Class.forName(plugin);
            ocr4Picture = clazz.newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
            log.error("实例化IOcr4Picture异常：" + e.getMessage());
        }
        return ocr4Picture;
    }

}
