/*
 * Unchecked exception carrying an optional error code; the message-only and cause constructors
 * both leave the code null.
 */
package kd.fi.fgptas.common.mock;

/**
 * OpenAPI 调用异常
 */
public class OpenApiException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final String errorCode;

  public OpenApiException(String message) {
    // The cast selects the (String, String) constructor, since a bare null would also fit the
    // Throwable one.
    this(message, (String) null);
  }

  public OpenApiException(String message, String errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public OpenApiException(String message, Throwable cause) {
    super(message, cause);
    this.errorCode = null;
  }

  public String getErrorCode() {
    return errorCode;
  }
}
