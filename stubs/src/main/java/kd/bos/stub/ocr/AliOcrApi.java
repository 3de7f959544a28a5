// Stand-in for the Alibaba Cloud OCR API (ocr-api, version 2021-07-07, RPC style) on the loopback server, under /ali.
// POST /ali/?Action=..&Version=..&AccessKeyId=..&Signature=..[&PageNo=n][&OutputStamp=true], body = the file bytes.
// RecognizeMixedInvoices -> {RequestId, Data: "<json>"} with Data {count, subMsgs:[{index, op, result:{data:{..}},
// sliceRect:{x0..y3}}]}: one subMsg per `type:` ticket of the page, op in Alibaba's names, data = the document's keys
// as given. RecognizeAllText -> {RequestId, Data:{Content, PageNo, SubImages:[{BlockInfo, StampInfo:{StampDetails:[
// {Data:{TopText, OtherText}, StampPoints:[4 x {X,Y}]}]}}]}} (StampInfo only with OutputStamp=true).
// Errors: HTTP 400 {RequestId, Code, Message} (IllegalImageContent for a page DocumentText finds unreadable).
// The text comes from the document itself (see DocumentText).
package kd.bos.stub.ocr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;

import kd.bos.stub.http.LoopbackServer;

public class AliOcrApi {

    public static void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = LoopbackServer.query(ex);
        // Only the presence of these four parameters is checked. The signature is never verified,
        // so any AccessKeyId and Signature pass, whereas Alibaba Cloud rejects a request whose
        // signature does not match.
        for (String p : new String[]{"Action", "Version", "AccessKeyId", "Signature"}) {
            if (q.get(p) == null || q.get(p).isEmpty()) {
                error(ex, "MissingParameter", "The input parameter \"" + p + "\" that is mandatory for processing this request is not supplied.");
                return;
            }
        }
        byte[] doc = LoopbackServer.readAll(ex.getRequestBody());
        // The file must come in the request body. A Url query parameter, which Alibaba's OCR
        // accepts in place of a body, is not read here and still ends in this error.
        if (doc.length == 0) {
            error(ex, "IllegalImageContent", "The body holds no file.");
            return;
        }
        List<DocumentText.Page> pages = DocumentText.read(doc);
        int pageNo = q.containsKey("PageNo") ? Integer.parseInt(q.get("PageNo")) : 1;
        if (pageNo < 1 || pageNo > pages.size()) {
            error(ex, "InvalidPageNo", "PageNo " + pageNo + " is out of range 1-" + pages.size() + ".");
            return;
        }
        DocumentText.Page page = pages.get(pageNo - 1);
        if (page.unreadable) {
            error(ex, "IllegalImageContent", "The image content of page " + pageNo + " can not be recognized.");
            return;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("RequestId", UUID.randomUUID().toString().toUpperCase());
        String action = q.get("Action");
        if ("RecognizeMixedInvoices".equals(action)) {
            List<Object> subMsgs = new ArrayList<>();
            for (int k = 0; k < page.tickets.size(); k++) {
                subMsgs.add(subMsg(page.tickets.get(k), k));
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("count", subMsgs.size());
            // Width and height are fixed sizes, 1000 wide and 1000 high per ticket, not measured
            // from the image.
            data.put("width", 1000);
            data.put("height", 1000 * Math.max(1, subMsgs.size()));
            data.put("subMsgs", subMsgs);
            out.put("Data", JSON.toJSONString(data));
        } else if ("RecognizeAllText".equals(action)) {
            out.put("Data", allText(page, pageNo, "true".equals(q.get("OutputStamp"))));
        } else {
            error(ex, "InvalidAction.NotFound", "Specified api " + action + " is not found.");
            return;
        }
        LoopbackServer.json(ex, 200, out);
    }

    private static Map<String, Object> subMsg(DocumentText.Ticket t, int k) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (String[] f : t.fields) {
            String v = f[1];
            data.put(f[0], v.startsWith("[") || v.startsWith("{") ? JSON.parse(v) : v);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", data);
        int[] box = DocumentText.ticketBox(k);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("index", k);
        m.put("op", DocumentText.vendorType(t.type, 1));
        m.put("result", result);
        Map<String, Object> rect = new LinkedHashMap<>();
        int[][] pts = corners(box);
        for (int i = 0; i < 4; i++) {
            rect.put("x" + i, pts[i][0]);
            rect.put("y" + i, pts[i][1]);
        }
        m.put("sliceRect", rect);
        return m;
    }

    private static Map<String, Object> allText(DocumentText.Page page, int pageNo, boolean stamps) {
        List<Object> blocks = new ArrayList<>();
        for (String line : page.lines) {
            Map<String, Object> b = new LinkedHashMap<>();
            b.put("BlockId", blocks.size());
            b.put("BlockContent", line);
            blocks.add(b);
        }
        Map<String, Object> blockInfo = new LinkedHashMap<>();
        blockInfo.put("BlockCount", blocks.size());
        blockInfo.put("BlockDetails", blocks);
        Map<String, Object> sub = new LinkedHashMap<>();
        // The page always comes back as a single sub-image with angle 0, whatever the image holds.
        sub.put("SubImageId", 0);
        sub.put("Type", "文字");
        sub.put("Angle", 0);
        sub.put("BlockInfo", blockInfo);
        if (stamps) {
            List<Object> details = new ArrayList<>();
            for (Object[] s : DocumentText.seals(page)) {
                DocumentText.Seal seal = (DocumentText.Seal) s[0];
                Map<String, Object> text = new LinkedHashMap<>();
                text.put("TopText", seal.major);
                text.put("OtherText", String.join(",", seal.minors));
                text.put("BottomText", "");
                List<Object> points = new ArrayList<>();
                for (int[] p : corners(DocumentText.sealBox((Integer) s[1], (Integer) s[2]))) {
                    Map<String, Object> xy = new LinkedHashMap<>();
                    xy.put("X", p[0]);
                    xy.put("Y", p[1]);
                    points.add(xy);
                }
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("Data", text);
                d.put("StampPoints", points);
                details.add(d);
            }
            Map<String, Object> stampInfo = new LinkedHashMap<>();
            stampInfo.put("StampCount", details.size());
            stampInfo.put("StampDetails", details);
            sub.put("StampInfo", stampInfo);
        }
        List<Object> subs = new ArrayList<>();
        subs.add(sub);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("Content", String.join("\n", page.lines));
        // As in the invoice answer, these sizes are fixed (1000 per ticket) rather than measured
        // from the image.
        data.put("Width", 1000);
        data.put("Height", 1000 * Math.max(1, page.tickets.size()));
        data.put("PageNo", pageNo);
        data.put("SubImageCount", 1);
        data.put("SubImages", subs);
        return data;
    }

    /** Corners top-left, top-right, bottom-right, bottom-left of a box {left, top, width, height}. */
    private static int[][] corners(int[] b) {
        return new int[][]{{b[0], b[1]}, {b[0] + b[2], b[1]}, {b[0] + b[2], b[1] + b[3]}, {b[0], b[1] + b[3]}};
    }

    private static void error(HttpExchange ex, String code, String message) throws IOException {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("RequestId", UUID.randomUUID().toString().toUpperCase());
        m.put("Code", code);
        m.put("Message", message);
        LoopbackServer.json(ex, 400, m);
    }
}
