/*
 * Pairs a success flag with the raw JSON OCR result for a single document. It can be built empty
 * and filled by setters, or built in one call with both values.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

import com.alibaba.fastjson.JSONObject;

/**
 * 单张票据的OCR识别结果
 */
public class OcrResult {

    private boolean success;

    private JSONObject result;

    public OcrResult() {
    }

    public OcrResult(boolean success, JSONObject result) {
        this.success = success;
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public JSONObject getResult() {
        return result;
    }

    public void setResult(JSONObject result) {
        this.result = result;
    }
}
