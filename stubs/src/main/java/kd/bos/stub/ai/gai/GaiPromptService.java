// Stand-in for the AI platform's prompt service (cloud "ai", app "gai", GaiPromptService) and its language model.
// A prompt is a gai_prompt record (number, name, template, service_name, llm). The stand-in model answers with the
// prompt's template filled in: placeholder syntax ${name}, where ${input} is the call's input and ${v1}, ${v2}, ...
// are the call's variables (varParams) by name; syncCallUseDynamicRepo adds ${repo}, the parsed text of the repos
// named in repoIds. An unknown placeholder becomes "". So the seed data's template decides the reply's shape.
// Answer: {errCode:"0", errMsg:"", status:true, data:{llmValue}, requestId}; an unknown prompt gives status false.
package kd.bos.stub.ai.gai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GaiPromptService {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)}");

    public Map<String, Object> syncCall(Object promptId, String input, Map<String, ?> varParams) {
        return run("id", promptId, input, varParams);
    }

    /** Runs the prompt of the given field ("id" or "number") and value on the stand-in model. */
    public static Map<String, Object> run(String field, Object key, String input, Map<String, ?> varParams) {
        Map<String, Object> resp = new HashMap<>();
        resp.put("requestId", UUID.randomUUID().toString());
        DynamicObject prompt = key == null ? null : QueryServiceHelper.queryOne("gai_prompt", "id,number,template",
                new QFilter[]{new QFilter(field, "=", "id".equals(field) ? Long.valueOf(String.valueOf(key)) : key)});
        if (prompt == null) {
            resp.put("errCode", "404");
            resp.put("errMsg", "prompt not exists: " + field + "=" + key);
            resp.put("status", false);
            return resp;
        }
        Map<String, Object> vars = new HashMap<>();
        if (varParams != null) {
            vars.putAll(varParams);
        }
        vars.put("input", input);
        StringBuffer value = new StringBuffer();
        Matcher m = PLACEHOLDER.matcher(prompt.getString("template") == null ? "" : prompt.getString("template"));
        while (m.find()) {
            Object v = vars.get(m.group(1));
            m.appendReplacement(value, Matcher.quoteReplacement(v == null ? "" : String.valueOf(v)));
        }
        m.appendTail(value);
        Map<String, Object> data = new HashMap<>();
        data.put("llmValue", value.toString());
        resp.put("errCode", "0");
        resp.put("errMsg", "");
        resp.put("status", true);
        resp.put("data", data);
        return resp;
    }

    /** Answers at once with a task id; the model's reply goes to the callback service in one piece (isEnd true). */
    public Map<String, Object> asyncCall(Map<String, String> callBackInfo, boolean isStream, Object promptId, String input,
                                         Map<String, ?> varParams) {
        String taskId = UUID.randomUUID().toString();
        RequestContext ctx = RequestContext.get();
        Thread t = new Thread(() -> {
            RequestContext.set(ctx);
            Map<String, Object> reply = syncCall(promptId, input, varParams);
            Map<String, Object> data = new HashMap<>();
            data.put("taskId", taskId);
            data.put("status", reply.get("status"));
            data.put("errMsg", reply.get("errMsg"));
            data.put("llmValue", reply.get("data") == null ? "" : ((Map<?, ?>) reply.get("data")).get("llmValue"));
            data.put("isEnd", true);
            Map<String, Object> response = new HashMap<>();
            response.put("status", reply.get("status"));
            response.put("data", data);
            if ("bos".equals(callBackInfo.get("cloudId"))) {
                DispatchServiceHelper.invokeBOSService(callBackInfo.get("appId"), callBackInfo.get("serviceName"),
                        callBackInfo.get("methodName"), response);
            } else {
                DispatchServiceHelper.invokeBizService(callBackInfo.get("cloudId"), callBackInfo.get("appId"),
                        callBackInfo.get("serviceName"), callBackInfo.get("methodName"), response);
            }
        }, "GaiPromptService.asyncCall");
        t.setDaemon(true);
        t.start();
        Map<String, Object> resp = new HashMap<>();
        resp.put("errCode", "0");
        resp.put("errMsg", "");
        resp.put("status", true);
        Map<String, Object> data = new HashMap<>();
        data.put("task_id", taskId);
        resp.put("data", data);
        return resp;
    }

    /** json: {chatSessionId, promptId, input, varParams, repoIds}. */
    public Map<String, Object> syncCallUseDynamicRepo(String json) {
        JSONObject req = JSONObject.parseObject(json);
        Map<String, Object> vars = new HashMap<>();
        if (req.getJSONObject("varParams") != null) {
            vars.putAll(req.getJSONObject("varParams"));
        }
        List<Object> repoIds = req.getJSONArray("repoIds");
        vars.put("repo", GaiRagService.text(repoIds == null ? new ArrayList<>() : repoIds));
        return syncCall(req.get("promptId"), req.getString("input"), vars);
    }

    /** requiredJson {requestId}, bizJson {promptId, llmNumber}: sets the prompt's language model (an aicc_llm number). */
    public String updatePrompt(String requiredJson, String bizJson) {
        JSONObject biz = JSONObject.parseObject(bizJson);
        JSONObject resp = new JSONObject();
        resp.put("requestId", JSONObject.parseObject(requiredJson).getString("requestId"));
        String llm = biz.getString("llmNumber");
        DynamicObject prompt = BusinessDataServiceHelper.loadSingle("gai_prompt",
                new QFilter[]{new QFilter("id", "=", biz.getLong("promptId"))});
        if (prompt == null || !QueryServiceHelper.exists("aicc_llm", new QFilter[]{new QFilter("number", "=", llm)})) {
            resp.put("status", false);
            resp.put("errMsg", prompt == null ? "prompt not exists: " + biz.get("promptId") : "llm not exists: " + llm);
            return resp.toJSONString();
        }
        prompt.set("llm", llm);
        SaveServiceHelper.save(new DynamicObject[]{prompt});
        resp.put("status", true);
        resp.put("errMsg", "");
        return resp.toJSONString();
    }
}
