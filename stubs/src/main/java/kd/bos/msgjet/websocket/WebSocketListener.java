// Stand-in for the Kingdee Cosmic platform: a websocket listener registered by type.
package kd.bos.msgjet.websocket;

public interface WebSocketListener {
    String getType();

    void onConnect(WebSocketObject wsObject);

    void onMessage(WebSocketObject wsObject, String message);

    void onClose(WebSocketObject wsObject);
}
