/*
 * Turns a JSON reply into a typed object with Gson, after first rejecting any reply whose errCode
 * is not "0" or whose status is false. The nested Data holds the model's text and reference info
 * as strings. Gson fills fields by name, so the JSON keys must match llmValue, referenceInfos,
 * requestId, errCode and status.
 */
package kd.fi.fgptas.common.mock;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class MockAIResponse {
  private static final Gson GSON = new Gson();

  private Data data;
  private String requestId;
  private String errCode;
  private boolean status;

  public static MockAIResponse convert(JsonObject jsonObject) {
    // Both errCode and status must be present, or get returns null and the getAs call throws. A
    // reply with errCode "0" but status false still throws; its message comes from errMsg, else
    // from message, else is empty, followed by the code in parentheses.
    String errCode = jsonObject.get("errCode").getAsString();
    boolean status = jsonObject.get("status").getAsBoolean();
    if (!errCode.equals("0") || !status) {
      JsonElement msg = jsonObject.get("errMsg") == null ? jsonObject.get("message") : jsonObject.get("errMsg");
      throw new OpenApiException((msg == null ? "" : msg.getAsString()) + "(error_code=" + errCode + ")");
    } else {
      return GSON.fromJson(jsonObject, MockAIResponse.class);
    }
  }

  public Data getData() {
    return data;
  }

  public void setData(Data data) {
    this.data = data;
  }

  public String getRequestId() {
    return requestId;
  }

  public void setRequestId(String requestId) {
    this.requestId = requestId;
  }

  public String getErrCode() {
    return errCode;
  }

  public void setErrCode(String errCode) {
    this.errCode = errCode;
  }

  public boolean isStatus() {
    return status;
  }

  public void setStatus(boolean status) {
    this.status = status;
  }

  @Override
  public String toString() {
    return "Response{"
      + "data="
      + data
      + ", requestId='"
      + requestId
      + '\''
      + ", errCode='"
      + errCode
      + '\''
      + ", status="
      + status
      + '}';
  }

  public static class Data {

    private String llmValue;

    private String referenceInfos;

    public String getLlmValue() {
      return llmValue;
    }

    public void setLlmValue(String llmValue) {
      this.llmValue = llmValue;
    }

    public String getReferenceInfos() {
      return referenceInfos;
    }

    public void setReferenceInfos(String referenceInfos) {
      this.referenceInfos = referenceInfos;
    }

    @Override
    public String toString() {
      return "Data{" +
        "llmValue='" + llmValue + '\'' +
        ", referenceInfos='" + referenceInfos + '\'' +
        '}';
    }
  }
}
