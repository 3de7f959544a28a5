/*
 * Downloads a file over HTTP GET and hands back its whole body as an in-memory stream. It returns
 * null after logging on a non-200 status or any exception, and disconnects the connection in every
 * path once it is opened.
 */
package kd.fi.fgptas.business.audit.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HttpUtil {

    private static final Log log = LogFactory.getLog(HttpUtil.class);

    /**
     * 通过http地址下载文件
     * @param url 文件地址
     * @return 文件流，下载失败返回null
     **/
    public static InputStream getInputStreamByHttpUrl(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            // Allows 5 seconds to connect and 30 seconds between reads.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(30000);
            // Any status other than 200, including other 2xx codes, yields null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                log.error("fail to download:[" + url + "], response code:" + conn.getResponseCode());
                return null;
            }
            // Buffering the full body lets the connection close in finally while the caller still
            // reads the returned stream.
            try (InputStream is = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                return new ByteArrayInputStream(out.toByteArray());
            }
        } catch (Exception e) {
            log.error("fail to download:[" + url + "]" + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
