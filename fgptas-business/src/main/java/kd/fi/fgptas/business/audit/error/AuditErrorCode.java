/*
 * Defines the attachment audit error codes as shared constants with localized messages from the
 * fi-fgptas-business resource. Apart from UNEXPECTED_ERROR_BUILDER, each message is loaded once
 * when the class initializes and then reused by every caller.
 */
package kd.fi.fgptas.business.audit.error;

import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 附件审核错误码
 */
public class AuditErrorCode {

    private static final String RESOURCE = "fi-fgptas-business";

    /**
     * Builds a new code 20000 on each call, formatting the given detail into the localized
     * template; apply("timeout") yields code 20000 with "timeout" in place of the placeholder.
     */
    public static final Function<String, ErrorCode> UNEXPECTED_ERROR_BUILDER = msg -> new ErrorCode("20000",
            String.format(ResManager.loadKDString("附件审核异常：%s", "AuditErrorCode_0", RESOURCE), msg));

    /**
     * The fixed codes run consecutively from 20001 to 20010, one per constant.
     */
    public static final ErrorCode NO_ATTACHMENT = new ErrorCode("20001",
            ResManager.loadKDString("没有上传附件", "AuditErrorCode_1", RESOURCE));

    public static final ErrorCode OCCUPIED_OTHER_THREAD = new ErrorCode("20002",
            ResManager.loadKDString("附件审核正在其他线程执行", "AuditErrorCode_2", RESOURCE));

    public static final ErrorCode CONFIG_ERROR = new ErrorCode("20003",
            ResManager.loadKDString("未匹配到附件审核方案", "AuditErrorCode_3", RESOURCE));

    public static final ErrorCode PRIVACY_ERROR = new ErrorCode("20004",
            ResManager.loadKDString("当前用户未同意隐私协议", "AuditErrorCode_4", RESOURCE));

    public static final ErrorCode LOAD_ERROR = new ErrorCode("20005",
            ResManager.loadKDString("附件审核记录不存在", "AuditErrorCode_5", RESOURCE));

    public static final ErrorCode CONFIG_DELETED_ERROR = new ErrorCode("20006",
            ResManager.loadKDString("附件审核方案已删除", "AuditErrorCode_6", RESOURCE));

    public static final ErrorCode MODAL_PROCESSOR_NOT_STARTED = new ErrorCode("20007",
            ResManager.loadKDString("附件预处理未执行", "AuditErrorCode_7", RESOURCE));

    public static final ErrorCode EMBEDDING_NOT_OK = new ErrorCode("20008",
            ResManager.loadKDString("附件向量化未完成", "AuditErrorCode_8", RESOURCE));

    public static final ErrorCode RAG_CALL_NOT_OK = new ErrorCode("20009",
            ResManager.loadKDString("附件文档总结失败", "AuditErrorCode_9", RESOURCE));

    public static final ErrorCode NO_OCR_PROMPT = new ErrorCode("20010",
            ResManager.loadKDString("未配置图片解析提示词", "AuditErrorCode_10", RESOURCE));
}
