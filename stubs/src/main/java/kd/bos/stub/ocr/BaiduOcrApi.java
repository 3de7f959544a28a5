// Stand-in for the Baidu OCR API (aip.baidubce.com) on the loopback server, under /baidu. Public Baidu shapes:
// POST /oauth/2.0/token?grant_type=client_credentials&client_id=..&client_secret=.. -> {access_token, expires_in};
// POST /rest/2.0/ocr/v1/{multiple_invoice|general_basic|accurate_basic|seal}?access_token=.. with a form body
// image=<base64> | pdf_file=<base64> [&pdf_file_num=n] | ofd_file=<base64> [&ofd_file_num=n]. The answers are read off the document's
// own text (see DocumentText): multiple_invoice gives one words_result per `type:` ticket of the page (type in Baidu's
// names, result {Key:[{word,row}]} with the document's keys as given), general_basic every line, seal the seals.
// Errors: {error_code, error_msg}; a page DocumentText finds unreadable gives 282810 image recognize error.
package kd.bos.stub.ocr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;

import kd.bos.stub.http.LoopbackServer;

public class BaiduOcrApi {
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();

    public static void handle(HttpExchange ex, String path) throws IOException {
        Map<String, String> query = LoopbackServer.query(ex);
        if ("/oauth/2.0/token".equals(path)) {
            // Any non-blank client_id and client_secret get a token. Nothing is checked against a
            // registered app, whereas Baidu rejects unknown credentials.
            if (isBlank(query.get("client_id")) || isBlank(query.get("client_secret"))) {
                LoopbackServer.json(ex, 401, error(110, "invalid client: client_id and client_secret are required"));
                return;
            }
            String token = "24." + UUID.randomUUID().toString().replace("-", "");
            // Tokens are held in memory until the process ends and never expire, despite the
            // 30-day expires_in.
            TOKENS.add(token);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("access_token", token);
            m.put("expires_in", 2592000);
            LoopbackServer.json(ex, 200, m);
            return;
        }
        if (!TOKENS.contains(query.get("access_token"))) {
            LoopbackServer.json(ex, 200, error(110, "Access token invalid or no longer valid"));
            return;
        }
        Map<String, String> form = LoopbackServer.form(LoopbackServer.body(ex));
        String file = form.containsKey("image") ? form.get("image")
                : form.containsKey("pdf_file") ? form.get("pdf_file") : form.get("ofd_file");
        if (isBlank(file)) {
            LoopbackServer.json(ex, 200, error(216101, "param image or pdf_file not exist"));
            return;
        }
        List<DocumentText.Page> pages = DocumentText.read(Base64.getDecoder().decode(file.trim()));
        String num = form.containsKey("pdf_file_num") ? form.get("pdf_file_num") : form.get("ofd_file_num");
        int pageNo = num == null ? 1 : Integer.parseInt(num);
        if (pageNo < 1 || pageNo > pages.size()) {
            LoopbackServer.json(ex, 200, error(216110, "pdf_file_num " + pageNo + " out of range 1-" + pages.size()));
            return;
        }
        DocumentText.Page page = pages.get(pageNo - 1);
        if (page.unreadable) {
            LoopbackServer.json(ex, 200, error(282810, "image recognize error"));
            return;
        }
        String api = path.substring(path.lastIndexOf('/') + 1);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("log_id", Math.abs(UUID.randomUUID().getMostSignificantBits()));
        List<Object> items = new ArrayList<>();
        if ("multiple_invoice".equals(api)) {
            for (int k = 0; k < page.tickets.size(); k++) {
                items.add(ticket(page.tickets.get(k), k));
            }
        } else if ("seal".equals(api)) {
            for (Object[] s : DocumentText.seals(page)) {
                items.add(seal((DocumentText.Seal) s[0], (Integer) s[1], (Integer) s[2]));
            }
            out.put("result_num", items.size());
            out.put("result", items);
            LoopbackServer.json(ex, 200, out);
            return;
        } else if (api.endsWith("_basic") || "general".equals(api) || "accurate".equals(api)) {
            for (String line : page.lines) {
                Map<String, Object> w = new LinkedHashMap<>();
                w.put("words", line);
                items.add(w);
            }
            if (pages.size() > 1) {
                out.put("pdf_file_size", String.valueOf(pages.size()));
            }
        } else {
            LoopbackServer.json(ex, 200, error(3, "Unsupported openapi method: " + api));
            return;
        }
        out.put("words_result_num", items.size());
        out.put("words_result", items);
        LoopbackServer.json(ex, 200, out);
    }

    private static Map<String, Object> ticket(DocumentText.Ticket t, int k) {
        Map<String, List<Object>> result = new LinkedHashMap<>();
        for (String[] f : t.fields) {
            List<Object> words = result.computeIfAbsent(f[0], key -> new ArrayList<>());
            Map<String, Object> word = new LinkedHashMap<>();
            word.put("word", f[1]);
            word.put("row", String.valueOf(words.size() + 1));
            Map<String, Object> probability = new LinkedHashMap<>();
            // Every confidence is fixed at 1.0, with variance 0, instead of a value measured from
            // the image.
            probability.put("average", 1.0);
            probability.put("min", 1.0);
            probability.put("variance", 0.0);
            word.put("probability", probability);
            words.add(word);
        }
        int[] box = DocumentText.ticketBox(k);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", DocumentText.vendorType(t.type, 0));
        m.put("probability", 1.0);
        m.put("left", box[0]);
        m.put("top", box[1]);
        m.put("width", box[2]);
        m.put("height", box[3]);
        m.put("result", result);
        return m;
    }

    private static Map<String, Object> seal(DocumentText.Seal s, int k, int j) {
        Map<String, Object> major = new LinkedHashMap<>();
        major.put("words", s.major);
        major.put("probability", 1.0);
        List<Object> minors = new ArrayList<>();
        for (String minor : s.minors) {
            Map<String, Object> w = new LinkedHashMap<>();
            w.put("words", minor);
            w.put("probability", 1.0);
            minors.add(w);
        }
        int[] box = DocumentText.sealBox(k, j);
        Map<String, Object> location = new LinkedHashMap<>();
        location.put("left", box[0]);
        location.put("top", box[1]);
        location.put("width", box[2]);
        location.put("height", box[3]);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "circle");
        m.put("major", major);
        m.put("minor", minors);
        m.put("location", location);
        return m;
    }

    private static Map<String, Object> error(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error_code", code);
        m.put("error_msg", msg);
        return m;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
