// Stand-in for the IDI intelligent-finance AI server (system property ai.repeated_expense_service.url) on the
// loopback server, under /idi.
// POST /intelligent_finance/sensitiveword {modelId, text, keywords[]} -> {code:0, err, result:[the keywords found in
//      the text, ignoring case]};
// POST /repeatexpense {text, textList[]} -> {code:0, err, similarTextSeqs:[0-based indexes of the texts whose
//      character-bigram Dice similarity to text is at least 0.8]}. A request without text answers {code:1, err}.
package kd.bos.stub.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

public class IdiApi {

    public static void handle(HttpExchange ex, String path) throws IOException {
        JSONObject req = JSONObject.parseObject(LoopbackServer.body(ex));
        Map<String, Object> out = new LinkedHashMap<>();
        String text = req == null ? null : req.getString("text");
        if (text == null) {
            out.put("code", 1);
            out.put("err", "text is required");
            LoopbackServer.json(ex, 200, out);
            return;
        }
        out.put("code", 0);
        out.put("err", "");
        if ("/intelligent_finance/sensitiveword".equals(path)) {
            List<String> hits = new ArrayList<>();
            JSONArray keywords = req.getJSONArray("keywords");
            for (int i = 0; keywords != null && i < keywords.size(); i++) {
                String k = keywords.getString(i);
                if (k != null && !k.isEmpty() && text.toLowerCase().contains(k.toLowerCase()) && !hits.contains(k)) {
                    hits.add(k);
                }
            }
            out.put("result", hits);
        } else if ("/repeatexpense".equals(path)) {
            List<Integer> seqs = new ArrayList<>();
            JSONArray texts = req.getJSONArray("textList");
            for (int i = 0; texts != null && i < texts.size(); i++) {
                if (dice(text, texts.getString(i)) >= 0.8) {
                    seqs.add(i);
                }
            }
            out.put("similarTextSeqs", seqs);
        } else {
            LoopbackServer.json(ex, 404, out);
            return;
        }
        LoopbackServer.json(ex, 200, out);
    }

    private static double dice(String a, String b) {
        Set<String> x = bigrams(a);
        Set<String> y = bigrams(b == null ? "" : b);
        if (x.isEmpty() && y.isEmpty()) {
            return 1;
        }
        int both = 0;
        for (String s : x) {
            if (y.contains(s)) {
                both++;
            }
        }
        return 2.0 * both / (x.size() + y.size());
    }

    private static Set<String> bigrams(String s) {
        Set<String> set = new HashSet<>();
        for (int i = 0; i + 2 <= s.length(); i++) {
            set.add(s.substring(i, i + 2));
        }
        return set;
    }
}
