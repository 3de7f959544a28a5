/*
 * Resolves an OCR ticket type, given either as a raw code or inside an OCR JSON object, to a
 * BaiDuTemplateType, and logs the input along the way.
 */
package kd.fi.fgptas.business.audit.baidu;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 百度票据判断类
 */
public class BaiDuTemplateTypeJudgement {
    private static final Log log = LogFactory.getLog(BaiDuTemplateTypeJudgement.class);

    public static BaiDuTemplateType determineType(String number)
    {
        log.info("输入票据类型：" + number);
        return BaiDuTemplateType.match4String(number);
    }

    public static BaiDuTemplateType determineType4OCRResult(JSONObject ocr)
    {
        String type = typeFromOCRResult(ocr);
        return determineType(type);
    }

    /**
     * Returns null when reading the "type" field fails, including on a null object; determineType
     * then maps that null to OTHERS.
     */
    private static String typeFromOCRResult(JSONObject ocr)
    {
        log.info("OCR识别结果：" + ocr);
        String type = null;
        try
        {
            type = ocr.getString("type");
        }
        catch(Exception e)
        {
            log.error("输入格式无法识别：" + ocr, e);
        }
        return type;
    }
}
