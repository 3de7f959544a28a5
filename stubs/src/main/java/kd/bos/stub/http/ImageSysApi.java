// Stand-in for the FPY image system (the invoice cloud's 影像系统) on the loopback server, under /fpy.
// Its bills and files are host data: entity imgsys_scanfile, one row per file (billno = the image number
// fscanBillNo, fileid, filename, fscantype, uploadmode, filepath = the file's path in the FileService stand-in);
// its clients are the imgsys_config rows (clientid, clientsecret).
// POST /imgsys/oauth/token {client_id, client_secret} -> {errcode:"0000", data:{access_token, expires_in}};
// POST /imgsys/bill/outside/scanbill/getInfo?access_token= {fscanBillNo} -> {errcode:"0000", data:{fscanBillNo,
//      scanOutsideFileVoList:[{fileId, fileName, fscanType, uploadMode}]}};
// GET  /imgsys/bill/outside/scanbill/getFile?access_token=&fileId= -> the file's bytes.
// Errors: {errcode, description} (an unknown token "1002", an unknown bill or file "2001").
package kd.bos.stub.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ImageSysApi {
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static final String FILE_FIELDS = "id,billno,fileid,filename,fscantype,uploadmode,filepath";

    public static void handle(HttpExchange ex, String path) throws IOException {
        if ("/imgsys/oauth/token".equals(path)) {
            JSONObject req = JSONObject.parseObject(LoopbackServer.body(ex));
            boolean known = QueryServiceHelper.exists("imgsys_config", new QFilter[]{
                    new QFilter("clientid", "=", req.getString("client_id")),
                    new QFilter("clientsecret", "=", req.getString("client_secret"))});
            if (!known) {
                LoopbackServer.json(ex, 200, error("1001", "client_id or client_secret is wrong"));
                return;
            }
            // Each token is a random hex string kept in memory until the process ends. None ever
            // expires, whatever expires_in reports.
            String token = UUID.randomUUID().toString().replace("-", "");
            TOKENS.add(token);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("access_token", token);
            data.put("expires_in", 7200);
            LoopbackServer.json(ex, 200, ok(data));
            return;
        }
        Map<String, String> query = LoopbackServer.query(ex);
        if (!TOKENS.contains(query.get("access_token"))) {
            LoopbackServer.json(ex, 200, error("1002", "access_token is invalid"));
            return;
        }
        if ("/imgsys/bill/outside/scanbill/getInfo".equals(path)) {
            String billNo = JSONObject.parseObject(LoopbackServer.body(ex)).getString("fscanBillNo");
            List<Object> files = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query("imgsys_scanfile", FILE_FIELDS,
                    new QFilter[]{new QFilter("billno", "=", billNo)})) {
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("fileId", fileId(row));
                f.put("fileName", row.getString("filename"));
                f.put("fscanType", row.getInt("fscantype"));
                f.put("uploadMode", row.getInt("uploadmode"));
                files.add(f);
            }
            if (files.isEmpty()) {
                LoopbackServer.json(ex, 200, error("2001", "no scan bill " + billNo));
                return;
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("fscanBillNo", billNo);
            data.put("scanOutsideFileVoList", files);
            LoopbackServer.json(ex, 200, ok(data));
        } else if ("/imgsys/bill/outside/scanbill/getFile".equals(path)) {
            String fileId = query.get("fileId");
            for (DynamicObject row : QueryServiceHelper.query("imgsys_scanfile", FILE_FIELDS, null)) {
                if (fileId != null && fileId.equals(fileId(row))) {
                    InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(row.getString("filepath"));
                    if (in != null) {
                        try (InputStream i = in) {
                            LoopbackServer.send(ex, 200, "application/octet-stream", LoopbackServer.readAll(i));
                        }
                        return;
                    }
                }
            }
            LoopbackServer.json(ex, 404, error("2001", "no file " + fileId));
        } else {
            LoopbackServer.json(ex, 404, error("404", "no such path " + path));
        }
    }

    private static String fileId(DynamicObject row) {
        String id = row.getString("fileid");
        return id == null || id.isEmpty() ? String.valueOf(row.getLong("id")) : id;
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errcode", "0000");
        m.put("description", "success");
        m.put("data", data);
        return m;
    }

    private static Map<String, Object> error(String code, String description) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errcode", code);
        m.put("description", description);
        return m;
    }
}
