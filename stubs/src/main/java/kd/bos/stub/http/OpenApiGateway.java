// Stand-in for the Kingdee OpenAPI gateway that the local-LLM mode (-Dgpt.local.enable=true) calls through
// 002's OpenApiClient (host from openapi.properties), on the loopback server under /kapi.
// POST /kapi/oauth2/getToken {username, client_id, client_secret, accountId, ...} -> {errorCode:"0", data:{access_token,
//      expires_in (ms)}}; every other call needs a header access_token the gateway issued, else {errorCode:"401", message}.
// POST /kapi/v2/gai/prompt/syncCall {promptNumber, input, varParams} -> the gai_prompt of that number run on the
//      stand-in model of GaiPromptService: {errCode, status, errMsg, data:{llmValue}, requestId};
// POST /kapi/v2/kdtest/aicc/gptas_synccall {indexmethod, text} -> {errCode:"0", data:{result: AiccService.syncService}};
// POST /kapi/v2/kdtest/aicc/gpt_ai_proxy {appId, serviceName, methodName, params[]} -> {errCode:"0", data:[the answer
//      of that "ai" service stand-in (a list as is, anything else as the only element)]}.
package kd.bos.stub.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.ai.aicc.AiccService;
import kd.bos.stub.ai.gai.GaiPromptService;

public class OpenApiGateway {
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();

    public static void handle(HttpExchange ex, String path) throws IOException {
        JSONObject req = JSONObject.parseObject(LoopbackServer.body(ex));
        if ("/kapi/oauth2/getToken".equals(path)) {
            for (String k : new String[]{"username", "client_id", "client_secret", "accountId"}) {
                if (req == null || req.getString(k) == null || req.getString(k).isEmpty()) {
                    LoopbackServer.json(ex, 200, error("400", k + " is required"));
                    return;
                }
            }
            String token = UUID.randomUUID().toString();
            TOKENS.add(token);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("access_token", token);
            data.put("expires_in", 3600000);
            Map<String, Object> out = error("0", "");
            out.put("data", data);
            LoopbackServer.json(ex, 200, out);
            return;
        }
        if (!TOKENS.contains(ex.getRequestHeaders().getFirst("access_token"))) {
            LoopbackServer.json(ex, 200, error("401", "access_token is invalid"));
            return;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        switch (path) {
            case "/kapi/v2/gai/prompt/syncCall":
                JSONObject vars = req.getJSONObject("varParams");
                out.putAll(GaiPromptService.run("number", req.getString("promptNumber"), req.getString("input"),
                        vars == null ? new HashMap<>() : vars));
                break;
            case "/kapi/v2/kdtest/aicc/gptas_synccall":
                Map<String, Object> data = new HashMap<>();
                data.put("result", new AiccService().syncService(new HashMap<>(), req.getString("indexmethod"),
                        req.getString("text")));
                out.put("errCode", "0");
                out.put("data", data);
                break;
            case "/kapi/v2/kdtest/aicc/gpt_ai_proxy":
                JSONArray params = req.getJSONArray("params");
                Object answer = DispatchServiceHelper.invokeBizService("ai", req.getString("appId"),
                        req.getString("serviceName"), req.getString("methodName"),
                        params == null ? new Object[0] : params.toArray());
                List<Object> list = new ArrayList<>();
                if (answer instanceof Collection) {
                    list.addAll((Collection<?>) answer);
                } else {
                    list.add(answer);
                }
                out.put("errCode", "0");
                out.put("data", list);
                break;
            default:
                LoopbackServer.json(ex, 404, error("404", "no such api " + path));
                return;
        }
        LoopbackServer.json(ex, 200, out);
    }

    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errorCode", code);
        m.put("message", message);
        return m;
    }
}
