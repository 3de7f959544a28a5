/*
 * Maps an OCR reply to a template ID. It branches on the system code the OCR classes set, reads
 * the first result's ticket type and asks the matching judgement class for a template, returning
 * null whenever no template can be settled.
 */
package kd.fi.fgptas.business.audit.strategy.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.ali.AliTemplateType;
import kd.fi.fgptas.business.audit.ali.AliTemplateTypeJudgement;
import kd.fi.fgptas.business.audit.baidu.BaiDuTemplateType;
import kd.fi.fgptas.business.audit.baidu.BaiDuTemplateTypeJudgement;
import kd.sdk.fi.fgptas.extpoint.attachment.IMatchAttachTemplate;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrResult;

/**
 * 匹配附件模板（百度、阿里）
 **/
public class MatchTemplate implements IMatchAttachTemplate {

    private static final Log log = LogFactory.getLog(MatchTemplate.class);

    /**
     * 匹配附件模板
     * @param ocrData OCR识别结果
     * @return 返回模板ID
     */
    @Override
    public Long match(OcrData ocrData) {
        String ocrSysNo = ocrData.getOcrSysNo();
        if ("BD".equals(ocrSysNo)) {
            // Only the first OcrResult is inspected; an empty result list makes get(0) throw.
            JSONObject ocrInfo = ocrData.getOcrResultList().get(0).getResult();
            log.info("匹配附件模板， ocrResult = " + ocrInfo.toJSONString());
            // Reading with a false default means a result lacking the flag is treated as
            // specialised.
            boolean isGeneralResult = (boolean) ocrInfo.getOrDefault("isGeneralResult",false);
            if(isGeneralResult){// 针对通用结果的解析
                return null;
            }else{// 针对非通用结果的解析
                // 模板类型判断
                String type = ocrInfo.getJSONObject("ocrDetail").getString("type");
                //通过百度返回的type来判断是什么模板
                if(!StringUtil.isEmpty(type)){
                    // An empty or missing type skips the lookup and falls through to the final
                    // null.
                    BaiDuTemplateType baiDuTemplateType = BaiDuTemplateTypeJudgement.determineType(type);
                    if(baiDuTemplateType != null) {
                        Long templateId = baiDuTemplateType.getTemplateId();
                        // Comparing with 0L unboxes templateId, so a template type must supply a
                        // non-null ID.
                        return templateId == 0L ? null : templateId;// 模板ID为0表示不能确定模板
                    }
                }

            }
        }else if("AL".equals(ocrSysNo)){
            JSONObject ocrInfo = ocrData.getOcrResultList().get(0).getResult();
            log.info("匹配附件模板， Ali ocrResult = " + ocrInfo.toJSONString());
            boolean isGeneralResult = (boolean) ocrInfo.getOrDefault("isGeneralResult",false);
            if(isGeneralResult){// 针对通用结果的解析
                return null;
            }else{// 针对非通用结果的解析
                // Alibaba details name the ticket kind in "op", where Baidu ones use "type".
                JSONObject data = ocrInfo.getJSONObject("ocrDetail");
                // 模板类型判断
                String type = data.getString("op");
                //通过阿里OCR返回的type来判断是什么模板
                if(!StringUtil.isEmpty(type)){
                    AliTemplateType aliTemplateType = AliTemplateTypeJudgement.determineType(type);
                    if(aliTemplateType != null) {
                        Long templateId = aliTemplateType.getTemplateId();
                        return templateId == 0L ? null : templateId;// 模板ID为0表示不能确定模板
                    }
                }

            }
        }
        // Reached for an unknown system code, an empty type, or a type the judgement class does
        // not recognise.
        return null;
    }

}
