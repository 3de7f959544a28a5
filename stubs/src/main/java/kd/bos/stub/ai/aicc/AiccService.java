// Stand-in for the AI platform's model-service centre (cloud "ai", app "aicc", AiccService). Its language models are
// the aicc_llm records (number, name, active = an instance is configured). syncService(context, serviceNumber, text)
// runs the numbered service on the text: the stand-in answers the context's entries plus {service, result: text}.
package kd.bos.stub.ai.aicc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AiccService {

    public List<Map<String, Object>> getLlmList() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("aicc_llm", "number,name,active", null)) {
            list.add(toMap(row));
        }
        return list;
    }

    public Map<String, Object> getService(String number) {
        DynamicObject row = QueryServiceHelper.queryOne("aicc_llm", "number,name,active",
                new QFilter[]{new QFilter("number", "=", number)});
        if (row == null) {
            throw new KDBizException("aicc: no language model " + number);
        }
        return toMap(row);
    }

    public Map<String, String> syncService(Map<String, String> context, String serviceNumber, String text) {
        Map<String, String> result = new HashMap<>();
        if (context != null) {
            result.putAll(context);
        }
        result.put("service", serviceNumber);
        result.put("result", text);
        return result;
    }

    private static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> m = new HashMap<>();
        m.put("number", row.getString("number"));
        m.put("name", row.getString("name"));
        m.put("active", row.getBoolean("active"));
        return m;
    }
}
