/*
 * Sends JSON POST requests over OkHttp to a configured host, attaching an access_token header that
 * is obtained by posting the client's credential map to the host's /kapi/oauth2/getToken path.
 * Settings come from a classpath properties file read by the Builder, whose setters can then
 * override them; build() fixes them into one OkHttpClient with its own connection pool. Tokens are
 * cached through AccessTokenManager under the credential map and fetched with double-checked
 * locking on the class, so concurrent callers trigger one token request. Non-200 replies and
 * bodies with an errorCode other than "0" raise OpenApiException, while I/O failures of a request
 * come back as a JSON object with errorCode IO_EXCEPTION.
 */
package kd.fi.fgptas.common.mock;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OpenApiClient {
  private static final Gson GSON = new Gson();
  private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");

  // Default configurations
  private static final String DEFAULT_CONFIG_FILE = "openapi.properties";
  /**
   * Kept as strings so they can serve as Properties defaults before parsing; all times are
   * milliseconds, so read is 200 s, connect is 20 s and keep-alive is 10 minutes.
   */
  private static final String DEFAULT_READ_TIMEOUT = "200000";
  private static final String DEFAULT_CONNECT_TIMEOUT = "20000";
  private static final String DEFAULT_MAX_IDLE_CONNECTIONS = "20";
  private static final String DEFAULT_KEEP_ALIVE_DURATION = "600000";
  private static final String DEFAULT_LANGUAGE = "zh_CN";

  private final long readTimeout;
  private final long connectTimeout;
  private final int maxIdleConnections;
  private final long keepAliveDuration;
  /**
   * Credential map sent to the token endpoint and used as the token cache key; it is the builder's
   * map itself, not a copy.
   */
  private final Map<String, Object> data;
  private final String host;
  private final String tokenPath;
  private final OkHttpClient httpClient;

  private OpenApiClient(Builder builder) {
    this.readTimeout = builder.readTimeout;
    this.connectTimeout = builder.connectTimeout;
    this.maxIdleConnections = builder.maxIdleConnections;
    this.keepAliveDuration = builder.keepAliveDuration;
    this.data = builder.data;
    this.host = builder.host;
    this.tokenPath = builder.tokenPath;

    // Each client gets its own pool, keeping at most maxIdleConnections idle connections and
    // evicting them after keepAliveDuration ms.
    this.httpClient =
      new OkHttpClient.Builder()
        .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
        .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
        .connectionPool(
          new ConnectionPool(
            maxIdleConnections, keepAliveDuration, TimeUnit.MILLISECONDS))
        .build();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Calls getAccessToken before sending, so the first call may block on a token request;
   * try-with-resources closes the response after handleResponse has read the body.
   */
  public JsonObject requestPost(String path, String message) {
    RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, message);
    Request request =
      new Request.Builder()
        .url(url(host, path))
        .post(requestBody)
        .header("access_token", getAccessToken())
        .header("Content-Type", "application/json")
        .build();

    try (Response response = httpClient.newCall(request).execute()) {
      return handleResponse(response);
    } catch (IOException e) {
      // I/O failures are returned rather than thrown, as a JSON object holding only errorCode and
      // message.
      return handleIOException(e);
    }
  }

  private String url(String host, String path) {
    if (!host.endsWith("/")) {
      host = host + "/";
    }
    if (path.startsWith("/")) {
      path = path.substring(1);
    }
    return host + path;
  }

  /**
   * A 200 reply still fails if its body has an errorCode other than "0"; a body with no errorCode
   * passes, so replies that report errors under errCode reach the caller for it to check.
   */
  private JsonObject handleResponse(Response response) throws IOException {
    if (response.code() != 200) {
      throw new OpenApiException(response.message(),
        String.valueOf(response.code()));
    }
    JsonObject responseJson =
      GSON.fromJson(response.body().string(), JsonObject.class);
    String errorCode =
      Optional.ofNullable(responseJson.get("errorCode"))
        .map(JsonElement::getAsString)
        .orElse(null);
    if (errorCode != null && !errorCode.equals("0")) {
      String message =
        Optional.ofNullable(responseJson.get("message"))
          .map(JsonElement::getAsString)
          .orElse(null);
      throw new OpenApiException(message, errorCode);
    }
    return responseJson;
  }

  private JsonObject handleIOException(IOException e) {
    JsonObject errorJson = new JsonObject();
    errorJson.addProperty("errorCode", "IO_EXCEPTION");
    errorJson.addProperty("message", e.getMessage());
    return errorJson;
  }

  /**
   * Double-checked: the first lookup avoids the lock when a valid token is cached, and the second,
   * inside the class lock, stops threads that were waiting on the lock from requesting another
   * token after one thread has stored it.
   */
  private String getAccessToken() {
    String accessToken = AccessTokenManager.getAccessToken(data);
    if (accessToken != null) {
      return accessToken;
    }
    synchronized (OpenApiClient.class) {
      accessToken = AccessTokenManager.getAccessToken(data);
      if (accessToken != null) {
        return accessToken;
      }
      // Works on a copy so the per-request nonce and timestamp never enter data, whose string form
      // must stay unchanged because it is the cache key.
      Map<String, Object> requestData = new HashMap<>(data);
      requestData.put("nonce", UUID.randomUUID().toString());
      LocalDateTime now = LocalDateTime.now();
      // The timestamp is to the second in the JVM's default time zone.
      DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
      String timestamp = now.format(formatter);
      requestData.put("timestamp", timestamp);
      RequestBody requestBody =
        RequestBody.create(JSON_MEDIA_TYPE, GSON.toJson(requestData));
      Request request =
        new Request.Builder()
          .url(tokenPath)
          .post(requestBody)
          .header("Content-Type", "application/json")
          .build();

      // The HTTP status is not checked here; an errorCode other than "0" becomes an
      // OpenApiException with code and message joined in one string.
      try (Response response = httpClient.newCall(request).execute()) {
        JsonObject responseJson =
          GSON.fromJson(response.body().string(), JsonObject.class);
        String errorCode =
          Optional.ofNullable(responseJson.get("errorCode"))
            .map(JsonElement::getAsString)
            .orElse(null);
        if (errorCode != null && !errorCode.equals("0")) {
          String message =
            Optional.ofNullable(responseJson.get("message"))
              .map(JsonElement::getAsString)
              .orElse(null);
          throw new OpenApiException(errorCode + ": " + message);
        }
        JsonObject resultData = responseJson.getAsJsonObject("data");
        long expiredTime = resultData.get("expires_in").getAsLong();
        accessToken = resultData.get("access_token").getAsString();
        // expires_in is added to the current epoch milliseconds, so the stored expiry treats it as
        // milliseconds: expires_in 7200000 keeps the token for two hours. Math.abs turns a
        // negative value positive.
        AccessTokenManager.setAccessToken(data, accessToken,
          System.currentTimeMillis() + Math.abs(expiredTime));
        return accessToken;
      } catch (IOException ioException) {
        // Unlike requestPost, a token fetch I/O failure is thrown, so the calling request is never
        // sent.
        throw new OpenApiException("Failed to get access token from " + tokenPath, ioException);
      }
    }
  }

  /**
   * The constructor loads the default file. configFile() reloads every setting from another file
   * and overwrites values set earlier, so it must come before the other setters.
   */
  public static class Builder {
    private String configFile = DEFAULT_CONFIG_FILE;

    private long readTimeout;
    private long connectTimeout;
    private int maxIdleConnections;
    private long keepAliveDuration;
    private String host;
    private String tokenPath;
    private Map<String, Object> data;

    public Builder() {
      loadProperties();
    }

    public Builder configFile(String configFile) {
      this.configFile = configFile;
      loadProperties();
      return this;
    }

    public Builder readTimeout(long readTimeout) {
      this.readTimeout = readTimeout;
      return this;
    }

    public Builder connectTimeout(long connectTimeout) {
      this.connectTimeout = connectTimeout;
      return this;
    }

    public Builder maxIdleConnections(int maxIdleConnections) {
      this.maxIdleConnections = maxIdleConnections;
      return this;
    }

    public Builder keepAliveDuration(long keepAliveDuration) {
      this.keepAliveDuration = keepAliveDuration;
      return this;
    }

    /**
     * Also recomputes tokenPath, since the one set by loadProperties derives from the file's host.
     */
    public Builder host(String host) {
      this.host = host;
      this.tokenPath = host + "/kapi/oauth2/getToken";
      return this;
    }

    /**
     * Replaces the whole credential map read from the file, not single entries.
     */
    public Builder data(Map<String, Object> data) {
      this.data = data;
      return this;
    }

    public OpenApiClient build() {
      return new OpenApiClient(this);
    }

    /**
     * A file absent from the classpath is skipped. That leaves defaults for the numeric settings
     * and language, and null for host and the other credentials.
     */
    private void loadProperties() {
      Properties props = new Properties();
      try (InputStream in =
             OpenApiClient.class
               .getClassLoader()
               .getResourceAsStream(configFile)) {
        if (in != null) {
          props.load(in);
        }
      } catch (IOException e) {
        throw new RuntimeException("Failed to load config file: " + configFile, e);
      }

      // A non-numeric value throws NumberFormatException from the constructor or configFile().
      readTimeout =
        Long.parseLong(
          props.getProperty("openapi.readTimeout", DEFAULT_READ_TIMEOUT));
      connectTimeout =
        Long.parseLong(
          props.getProperty(
            "openapi.connectTimeout", DEFAULT_CONNECT_TIMEOUT));
      maxIdleConnections =
        Integer.parseInt(
          props.getProperty(
            "openapi.maxIdleConnections", DEFAULT_MAX_IDLE_CONNECTIONS));
      keepAliveDuration =
        Long.parseLong(
          props.getProperty(
            "openapi.keepAliveDuration", DEFAULT_KEEP_ALIVE_DURATION));
      host = props.getProperty("openapi.host");
      tokenPath = host + "/kapi/oauth2/getToken";

      // These keys are the field names the token endpoint receives, distinct from the property
      // names they are read from.
      data = new HashMap<>();
      data.put("username", props.getProperty("openapi.data.username"));
      data.put("client_id", props.getProperty("openapi.data.clientId"));
      data.put("client_secret", props.getProperty("openapi.data.clientSecret"));
      data.put("accountId", props.getProperty("openapi.data.accountId"));
      data.put(
        "language",
        props.getProperty("openapi.data.language", DEFAULT_LANGUAGE));
    }
  }

  public long getReadTimeout() {
    return readTimeout;
  }

  public long getConnectTimeout() {
    return connectTimeout;
  }

  public int getMaxIdleConnections() {
    return maxIdleConnections;
  }

  public long getKeepAliveDuration() {
    return keepAliveDuration;
  }

  public Map<String, Object> getData() {
    return data;
  }

  public String getTokenPath() {
    return tokenPath;
  }
}
