/*
 * Pairs each preprocessing or audit outcome with a five-digit code, "00000" for success and
 * "10001" through "10024" for errors, and a multi-language message resolved through the bridge.
 * Callers read getErrCode for the code and getErrMsg for the text; messages containing %1$s are
 * templates the caller must fill, for example with String.format. All codes are distinct, so a
 * code identifies exactly one constant.
 */
package kd.fi.fgptas.business.audit;

import com.alibaba.fastjson.JSONObject;

import kd.bos.multilang.MultiLangEnumBridge;

/**
 * AI预处理及审核异常统一入口
 */
public enum PreProcessError {

    SUCCESS ( "00000", new MultiLangEnumBridge("成功", "PreProcessError_9", "fi-fgptas-business")),
    NO_GENERAL_OCR( "10001", new MultiLangEnumBridge("无通用OCR配置", "PreProcessError_0", "fi-fgptas-business")),
    OCR_INSTANCE_FAILED( "10002", new MultiLangEnumBridge("实例化OCR插件失败", "PreProcessError_1", "fi-fgptas-business")),
    /**
     * This template and the others with %1$s (10005, 10006, 10008) expect one detail argument
     * supplied by the caller; the remaining messages are complete as loaded.
     */
    FILE_DOWNLOAD_FAILED( "10003", new MultiLangEnumBridge("文件下载失败：%1$s", "PreProcessError_2", "fi-fgptas-business")),
    OCR_CONFIG_MISS_PARAM( "10004", new MultiLangEnumBridge("OCR系统配置参数缺失", "PreProcessError_3", "fi-fgptas-business")),
    GET_OCR_RESULT_EXCEPTION( "10005", new MultiLangEnumBridge("获取OCR结果异常：%1$s", "PreProcessError_4", "fi-fgptas-business")),
    GET_OCR_TOKEN_EXCEPTION( "10006", new MultiLangEnumBridge("获取OCR系统token异常：%1$s", "PreProcessError_5", "fi-fgptas-business")),
    ATTACH_TEMPLATE_NOT_FOUND( "10007", new MultiLangEnumBridge("未匹配到附件模板", "PreProcessError_6", "fi-fgptas-business")),
    FILE_ENCODE_ERROR( "10008", new MultiLangEnumBridge("文件编码错误：%1$s", "PreProcessError_7", "fi-fgptas-business")),
    NO_OCR_SYSTEM( "10009", new MultiLangEnumBridge("未找到OCR系统配置", "PreProcessError_8", "fi-fgptas-business")),
    CONNECT_TIMED_OUT( "10010", new MultiLangEnumBridge("连接超时", "PreProcessError_10", "fi-fgptas-business")),
    READ_TIMED_OUT( "10011", new MultiLangEnumBridge("读取超时", "PreProcessError_11", "fi-fgptas-business")),
    PRE_PROCESS_PARAM_MISS( "10012", new MultiLangEnumBridge("预处理参数缺失", "PreProcessError_12", "fi-fgptas-business")),
    PRE_PROCESS_DOING( "10013", new MultiLangEnumBridge("预处理正在执行", "PreProcessError_13", "fi-fgptas-business")),
    NO_GPT_USER_CONFIG( "10014", new MultiLangEnumBridge("未配置GPT用户", "PreProcessError_14", "fi-fgptas-business")),
    PLUGIN_TRANSFER_ERROR( "10015", new MultiLangEnumBridge("插件解析审核要素异常", "PreProcessError_15", "fi-fgptas-business")),
    EMPTY_TEMPLATE( "10016", new MultiLangEnumBridge("空模板", "PreProcessError_16", "fi-fgptas-business")),
    /**
     * Unlike most messages, this one tells the user to enable the multimodal preprocessing
     * parameter on the business-bill base data.
     */
    NO_PRE_PROCESS_RESULT( "10017", new MultiLangEnumBridge("请开启基础资料-业务单据中的参数“附件审核多模态预处理”。", "PreProcessError_17", "fi-fgptas-business")),
    PRE_PROCESS_DOING_PLEASE_RETRY( "10018", new MultiLangEnumBridge("附件要素AI解析中，请稍后。", "PreProcessError_18", "fi-fgptas-business")),
    PRE_PROCESS_FAILED( "10019", new MultiLangEnumBridge("附件预处理失败。", "PreProcessError_19", "fi-fgptas-business")),
    NO_ATTACHMENT( "10020", new MultiLangEnumBridge("没有上传附件，不支持查看附件要素。", "PreProcessError_20", "fi-fgptas-business")),
    AI_PARSER_EXCEPTION( "10021", new MultiLangEnumBridge("存在AI解析异常。", "PreProcessError_21", "fi-fgptas-business")),
    ALI_GENERATE_SIGNATURE_EXCEPTION ( "10022", new MultiLangEnumBridge("阿里云计算签名异常", "PreProcessError_22", "fi-fgptas-business")),
    ALI_API_REQUEST_EXCEPTION("10023", new MultiLangEnumBridge("阿里云接口调用异常", "PreProcessError_23", "fi-fgptas-business")),
    SEAL_OCR_FAIL("10024", new MultiLangEnumBridge("印章OCR失败", "PreProcessError_24", "fi-fgptas-business"));



    /**
     * Fixed code set by the constructor; it does not change with the message language.
     */
    private final String errCode;

    private final MultiLangEnumBridge bridge;

    PreProcessError(String errCode, MultiLangEnumBridge bridge) {
        this.errCode = errCode;
        this.bridge = bridge;
    }

    public String getErrCode() {
        return errCode;
    }


    /**
     * Loads the text through the bridge on each call rather than storing it; placeholders are
     * returned unfilled.
     */
    public String getErrMsg() {
        return bridge.loadKDString();
    }

    /**
     * Overrides Enum's name-based default with fastjson serialization of this constant; code that
     * needs the code or message should call the getters instead.
     */
    @Override
    public String toString() {
        return JSONObject.toJSONString(this);
    }
}
