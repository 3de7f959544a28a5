package kd.fi.fgptas.service;

import java.util.Map;

/**
 * 对话窗口 websocket 交互服务
 */
public interface IDialogueWSService {
    /**
     * 对话窗口建立连接
     * @param sessionId 会话id
     * @param identifyType 对话窗口id
     * @param extParams 扩展参数
     */
    void onConnect(String sessionId, String identifyType, Map<String, Object> extParams);

    /**
     * 收到对话窗口消息
     * @param sessionId 会话id
     * @param identifyType 对话窗口id
     * @param message 对话消息
     * @param extParams 扩展参数
     */
    void onMessage(String sessionId, String identifyType, String message, Map<String, Object> extParams);

    /**
     * 对话窗口关闭连接
     * @param sessionId 会话id
     * @param identifyType 对话窗口id
     * @param extParams 扩展参数
     */
    void onClose(String sessionId, String identifyType, Map<String, Object> extParams);
}
