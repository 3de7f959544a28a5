// Stand-in for the Kingdee Cosmic platform: the image platform's utilities. The enabled image system is the first
// imgsys_config row with enable = true (number, imageurl, clientid, clientsecret); its token comes from the image
// system at {imageurl}/imgsys/oauth/token (the loopback stand-in, see kd.bos.stub.http.ImageSysApi), kept per user
// in BosImageDistributeSessionCache under "imageFPYToken_<userId>".
package kd.bos.imageplatform.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.image.pojo.ImageSysInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.http.LoopbackServer;

public class SSCImageUtils {

    public static ImageSysInfo getEnableImageSysInfo() {
        DynamicObject row = QueryServiceHelper.queryOne("imgsys_config", "number,imageurl,clientid,clientsecret",
                new QFilter[]{new QFilter("enable", "=", true)});
        if (row == null) {
            throw new KDException(new ErrorCode("imgsys.noEnable", "no image system is enabled"));
        }
        ImageSysInfo info = new ImageSysInfo();
        info.setNumber(row.getString("number"));
        info.setImageUrl(row.getString("imageurl"));
        info.setClientId(row.getString("clientid"));
        info.setClientSecret(row.getString("clientsecret"));
        return info;
    }

    public static String getFpyAccessToken(ImageSysInfo info) {
        String key = "imageFPYToken_" + RequestContext.get().getCurrUserId();
        String token = BosImageDistributeSessionCache.get(key);
        if (token != null) {
            return token;
        }
        JSONObject param = new JSONObject();
        param.put("client_id", info.getClientId());
        param.put("client_secret", info.getClientSecret());
        JSONObject resp = JSONObject.parseObject(sendHttpsRequestByPost(info.getImageUrl() + "/imgsys/oauth/token",
                param.toJSONString()));
        if (!"0000".equals(resp.getString("errcode"))) {
            throw new KDException(new ErrorCode("imgsys.token", "FPY token refused: " + resp));
        }
        token = resp.getJSONObject("data").getString("access_token");
        BosImageDistributeSessionCache.put(key, token);
        return token;
    }

    public static String sendHttpsRequestByPost(String url, String json) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
                return new String(LoopbackServer.readAll(in), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
