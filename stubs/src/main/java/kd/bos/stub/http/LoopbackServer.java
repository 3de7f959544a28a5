// Stand-in for the outside servers the app calls over HTTP: one loopback server (JDK HttpServer on 127.0.0.1,
// port from system property fgptas.stub.port, default 18080; 0 takes a free port and sets the property to it),
// started once by start() (the host and tests call it).
// Paths: /baidu/** Baidu OCR, /ali/** Alibaba OCR, /fpy/** the FPY image system, /idi/** the IDI keyword and similar
// services, /kapi/** the OpenAPI gateway of the local-LLM mode, /files?path= a file of the FileService stand-in.
// So the data points there: fgptas_ocrsys_config.url = url()+"/baidu" or url()+"/ali", imgsys_config.imageurl =
// url()+"/fpy", system property ai.repeated_expense_service.url = url()+"/idi" (the console host sets it unless given).
// openapi.properties (fgptas-common) names http://127.0.0.1:18080: the local-LLM mode reaches /kapi on the default port only.
package kd.bos.stub.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.stub.ocr.AliOcrApi;
import kd.bos.stub.ocr.BaiduOcrApi;

public class LoopbackServer {
    private static final Log log = LogFactory.getLog(LoopbackServer.class);
    private static HttpServer server;

    public static int port() {
        return Integer.parseInt(System.getProperty("fgptas.stub.port", "18080"));
    }

    public static String url() {
        return "http://127.0.0.1:" + port();
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
        } catch (IOException e) {
            throw new IllegalStateException("loopback server cannot listen on " + url() + ": " + e, e);
        }
        server.createContext("/", LoopbackServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "fgptas-loopback");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.setProperty("fgptas.stub.port", String.valueOf(server.getAddress().getPort()));
        log.info("loopback stand-in server listening on " + url());
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        String root = slash < 0 ? path : path.substring(0, slash);
        String rest = slash < 0 ? "" : path.substring(slash);
        try {
            switch (root) {
                case "/baidu":
                    BaiduOcrApi.handle(ex, rest);
                    break;
                case "/ali":
                    AliOcrApi.handle(ex);
                    break;
                case "/fpy":
                    ImageSysApi.handle(ex, rest);
                    break;
                case "/idi":
                    IdiApi.handle(ex, rest);
                    break;
                case "/kapi":
                    OpenApiGateway.handle(ex, path);
                    break;
                case "/files":
                    try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(query(ex).get("path"))) {
                        send(ex, 200, "application/octet-stream", readAll(in));
                    }
                    break;
                default:
                    json(ex, 404, err("no such path: " + path));
            }
        } catch (Exception e) {
            log.error("loopback " + path + ": " + e, e);
            json(ex, 500, err(String.valueOf(e)));
        }
    }

    private static Map<String, Object> err(String message) {
        Map<String, Object> m = new HashMap<>();
        m.put("error", message);
        return m;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    public static String body(HttpExchange ex) throws IOException {
        return new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
    }

    /** Query string parameters (decoded). */
    public static Map<String, String> query(HttpExchange ex) {
        return form(ex.getRequestURI().getRawQuery());
    }

    /** Decodes an application/x-www-form-urlencoded string. */
    public static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        try {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                m.put(URLDecoder.decode(k, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return m;
    }

    public static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json;charset=UTF-8", JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
