/*
 * Caches access tokens in a process-wide concurrent map, keyed by the string form of the
 * credential map that requested them, so clients built from equal credentials share one token. A
 * lookup returns the token only while its stored expiry, in epoch milliseconds, is still in the
 * future; otherwise it returns null, and the entry stays until it is replaced or cleared.
 */
package kd.fi.fgptas.common.mock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class AccessTokenManager {
    private static class TokenInfo {
        String accessToken;

        long expiredTime;
    }

    // 使用ConcurrentHashMap来存储每个密钥配置对应的令牌信息
    private static Map<String, TokenInfo> tokenInfoMap = new ConcurrentHashMap<>();

    private static String genMapKey(Map<String, Object> data) {
        // 使用密钥相关的信息生成唯一索引
      return data.toString();
    }

    static String getAccessToken(Map<String, Object> data) {
        String key = genMapKey(data);
        TokenInfo tokenInfo = tokenInfoMap.get(key);
        if (tokenInfo != null && tokenInfo.expiredTime > System.currentTimeMillis()) {
            return tokenInfo.accessToken;
        }
        return null;
    }

    static void setAccessToken(Map<String, Object> data, String accessToken, long expiredTime) {
        String key = genMapKey(data);
        TokenInfo tokenInfo = new TokenInfo();
        tokenInfo.accessToken = accessToken;
        tokenInfo.expiredTime = expiredTime;
        tokenInfoMap.put(key, tokenInfo);
    }

  static void clearAccessToken(Map<String, Object> data) {
    String key = genMapKey(data);
    tokenInfoMap.remove(key);
  }
}
