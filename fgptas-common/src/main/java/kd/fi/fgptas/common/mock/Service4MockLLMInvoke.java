/*
 * Routes three kinds of AI calls, prompt sync, prompt async and AICC sync, through an enum that
 * chooses between the platform's dispatch service and a local path over HTTP. The system property
 * gpt.local.enable, read at each call, decides. When it is true, invokeLocal sends the request
 * through one shared OpenApiClient configured from openapi.properties and reshapes the reply into
 * a plain map. Otherwise invokeService dispatches to the "ai" cloud with the constant's app,
 * service and method names. The local async path answers at once with a generated task id and
 * hands the work to the platform thread pool, which sends the text in chunks to a service named by
 * the caller.
 */
package kd.fi.fgptas.common.mock;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;

public class Service4MockLLMInvoke {
  private static final Log logger = LogFactory.getLog(Service4MockLLMInvoke.class);

  /**
   * Built once at class load; its token cache is shared with any other client holding equal
   * credentials.
   */
  private static final OpenApiClient openApiClient = OpenApiClient.builder().configFile("openapi.properties").build();

  private enum AIServiceProxyEnum {
    PromptService_Sync("gai", "GaiPromptService", "syncCall") {
      @Override
      protected Object invokeService(Object... params) {
        // Remote mode expects the prompt number first and replaces it in the params array with the
        // gai_prompt record's id before dispatching, so an unknown number fails here rather than
        // at the remote service.
        Object number = params[0];
        QFilter [] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("number", "=", number);
        Map<Object, DynamicObject> prompt = BusinessDataReader.loadFromCache("gai_prompt", qFilters);
        Optional<DynamicObject> first = prompt.values().stream().findFirst();
        if (!first.isPresent()) {
          throw new RuntimeException("prompt not exists. number:=" + number);
        }
        params[0] = first.get().get("id");
        logger.info("service api async, params: {}", params);
        return super.invokeService(params);
      }

      @Override
      protected Object invokeLocal(Object... params) {
        // Local mode sends the prompt number itself, not an id; varParams stays an empty map only
        // when fewer than three arguments are given.
        Object number = params[0];
        String input = (String) params[1];
        Map<String, String> varParams = new HashMap<>(16);
        if (params.length >= 3) {
          varParams = (Map<String, String>) params[2];
        }
        Map<String, Object> apiParams = new HashMap<>(16);
        apiParams.put("stream", false);
        apiParams.put("promptNumber", number);
        apiParams.put("input", input);
        apiParams.put("varParams", varParams);
        JsonObject result = openApiClient.requestPost("/kapi/v2/gai/prompt/syncCall", SerializationUtils.toJsonString(apiParams));
        String errCode = result.get("errCode").getAsString();
        boolean status = result.get("status").getAsBoolean();
        // Rebuilds the reply so callers read errCode, errMsg, status, data.llmValue and requestId
        // from a plain map; on failure data is left out and the message comes from errMsg, else
        // from message.
        Map<String, Object> resp = new HashMap<>(4);
        if (errCode.equals("0") && status) {
          resp.put("errCode", "0");
          resp.put("errMsg", "");
          resp.put("status", true);
          Map<String,String> data = new HashMap<>(16);
          data.put("llmValue", result.getAsJsonObject("data").get("llmValue").getAsString());
          resp.put("data", data);
        } else {
          resp.put("errCode", errCode);
          JsonElement msg = result.get("errMsg") == null ? result.get("message"): result.get("errMsg") ;
          resp.put("errMsg", msg.getAsString());
          resp.put("status", false);
        }
        resp.put("requestId", result.get("requestId").getAsString());
        return resp;
      }
    },
    PromptService_Async("gai", "GaiPromptService", "asyncCall") {

      @Override
      protected Object invokeService(Object... params) {
        // Here the prompt number is the third argument, after the callback info and the stream
        // flag.
        Object number = params[2];
        QFilter [] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("number", "=", number);
        Map<Object, DynamicObject> prompt = BusinessDataReader.loadFromCache("gai_prompt", qFilters);
        Optional<DynamicObject> first = prompt.values().stream().findFirst();
        if (!first.isPresent()) {
          throw new RuntimeException("prompt not exists. number:=" + number);
        }
        params[2] = first.get().get("id");
        return super.invokeService(params);
      }

      @Override
      protected Object invokeLocal(Object... params) {
        // callBackInfo must hold cloudId, appId, serviceName and methodName, which name the
        // service the chunks are sent to.
        Map<String, String> callBackInfo = (Map<String, String>) params[0];
        // The id is generated before the work is scheduled so it can be returned at once and also
        // tagged on every chunk.
        String taskId = ID.genStringId();
        String cloudId = callBackInfo.get("cloudId");
        String appId = callBackInfo.get("appId");
        String method = callBackInfo.get("methodName");
        String serviceName = callBackInfo.get("serviceName");
        Map<String, Object> response = new HashMap<>(16);
        ThreadPools.executeOnce("GaiPromptServiceFake.asyncCall", () -> {

          // A null prompt number falls back to gptas-default; the stream flag is not read, and the
          // request always uses stream false.
          String promptNumber =  params[2] == null ? "gptas-default" : (String)params[2];

          Map<String, Object> apiParams = new HashMap<>(16);
          apiParams.put("stream", false);
          apiParams.put("promptNumber", promptNumber);
          apiParams.put("input", params[3]);
          // varParams is taken whenever a fifth argument exists, even if it is null.
          apiParams.put("varParams", params.length  > 4 ? params[4] :  new HashMap<>());
          JsonObject jsonObject = openApiClient.requestPost("/kapi/v2/gai/prompt/syncCall", SerializationUtils.toJsonString(apiParams));
          MockAIResponse aiResponse = MockAIResponse.convert(jsonObject);
          String llmValue = aiResponse.getData().getLlmValue();
          logger.info("local api async, result: {}", llmValue);


          // send the result to the callback in about 20 chunks to imitate streaming
          int step = llmValue.length() / 20 + 1;
          // step is length/20 + 1, so a 45-character text gives step 3 and 15 chunks, and a
          // 100-character text gives step 6 and 17 chunks; i == 0 forces one pass for an empty
          // text, sending an empty chunk with isEnd true.
          for (int i = 0; i == 0 || i < llmValue.length(); i += step) {
            Map<String, Object> dataMap = new HashMap<>(16);
            dataMap.put("taskId", taskId);
            dataMap.put("errMsg", "");
            int to = i + step;
            if (to > llmValue.length()) {
              to = llmValue.length();
            }
            dataMap.put("llmValue", llmValue.substring(i, to));
            dataMap.put("isEnd", to == llmValue.length());
            dataMap.put("status", true);
            // One response map is reused, and its data entry is replaced for each chunk.
            response.put("data", dataMap);
            response.put("status", true);

            // cloudId "bos" selects the BOS dispatch route, and any other value goes to that named
            // business cloud.
            if (cloudId.equals("bos")) {
              DispatchServiceHelper.invokeBOSService(appId, serviceName, method, new Object[] {response});
            } else {
              DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, method, new Object[] {response});
            }
            try {
              // 100 ms between chunks, so a 20-chunk reply takes about two seconds.
              Thread.sleep(100);
            } catch (InterruptedException e) {
              throw new RuntimeException(e);
            }
          }
        });
        // Returned right after scheduling: the caller gets the id under key task_id, while chunks
        // carry it under taskId.
        Map<String,Object> resp = new HashMap<>(4);
        resp.put("errCode", "0");
        resp.put("errMsg", "");
        resp.put("status", true);
        Map<String,String> data = new HashMap<>(16);
        data.put("task_id", taskId);
        resp.put("data", data);
        return resp;
      }
    },
    AICCService_Sync("aicc", "AiccService", "syncService") {
      @Override
      protected Object invokeLocal(Object... params) {
        // Local mode ignores the context argument and sends the service number as indexmethod and
        // the string as text; each field of data.result is read with getAsString, so the fields
        // must be primitives.
        String index_method = (String) params[1];
        String paramsStr = (String) params[2];
        Map<String, String> apiParams = new HashMap<>(16);
        apiParams.put("indexmethod", index_method);
        apiParams.put("text", paramsStr);
        JsonObject jsonObject = openApiClient.requestPost(
          "/kapi/v2/kdtest/aicc/gptas_synccall", SerializationUtils.toJsonString(apiParams));
        Map<String, String> map = new HashMap<>(16);
        JsonObject data = jsonObject.getAsJsonObject("data").getAsJsonObject("result");
        for (String key : data.keySet()) {
          map.put(key, data.get(key).getAsString());
        }
        return map;
      }
    };

    private final String appId;
    private final String methodName;
    private final String serviceName;

    AIServiceProxyEnum(String appId, String serviceName, String methodName) {
      this.serviceName = serviceName;
      this.appId = appId;
      this.methodName = methodName;
    }

    /**
     * Read on every call, so the mode can change while running.
     */
    private boolean isLocalMode() {
      return Boolean.parseBoolean(System.getProperty("gpt.local.enable", "false"));
    }

    protected abstract Object invokeLocal(Object... params);

    /**
     * Default remote path: the prompt constants call it after replacing the number with an id, and
     * AICCService_Sync uses it unchanged.
     */
    protected Object invokeService(Object... params) {
      return DispatchServiceHelper.invokeBizService("ai", appId, serviceName, methodName, params);
    }

    public Object invoke(Object... params) {
      if (isLocalMode()) {
        return invokeLocal(params);
      } else {
        return invokeService(params);
      }
    }
  }

  public static Map<String,Object> invokePromptService(Object promptNumber, String input, Map<String, String> params) {
    return (Map<String,Object>) AIServiceProxyEnum.PromptService_Sync.invoke(promptNumber, input, params);
  }

  public static Map<String,Object> invokePromptServiceAsync(Map<String, String> callBackInfo, boolean isStream,
                                                            String promptNumber, String input, Map<String, String> varParams) {
    return (Map<String,Object>) AIServiceProxyEnum.PromptService_Async.invoke(callBackInfo, isStream, promptNumber, input, varParams);
  }


  public static Map<String, String> invokeAICCService(Map<String, String> context, String serviceNumber, String paramStr) {
    return (Map<String, String>) AIServiceProxyEnum.AICCService_Sync.invoke(context, serviceNumber, paramStr);
  }

  /**
   * Bypasses the enum. In local mode it posts the service and method names with the raw params to
   * a proxy endpoint and reads data as a JSON array into a List. A null reply falls through to the
   * remote dispatch, which is also used whenever local mode is off.
   */
  public static Object invokeAICCServiceMethod(String serviceNumber, String methodName, Object... params) {
    boolean isLocalMode = Boolean.parseBoolean(System.getProperty("gpt.local.enable", "false"));
    if (isLocalMode) {
      Map<String, Object> apiParams = new HashMap<>(16);
      apiParams.put("appId", "aicc");
      apiParams.put("serviceName", serviceNumber);
      apiParams.put("methodName", methodName);
      apiParams.put("params", params);
      JsonObject jsonObject =
        openApiClient.requestPost("/kapi/v2/kdtest/aicc/gpt_ai_proxy", SerializationUtils.toJsonString(apiParams));
      if (jsonObject != null) {
        JsonArray data = jsonObject.getAsJsonArray("data");
        return SerializationUtils.fromJsonString(data.toString(), List.class);
      }
    }
    return DispatchServiceHelper.invokeBizService("ai", "aicc", serviceNumber, methodName, params);
  }
}
