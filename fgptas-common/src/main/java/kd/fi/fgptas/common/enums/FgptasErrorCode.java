/*
 * Pairs each API result with a string code ("0", "400", "500") and a message that is loaded
 * through MultiLangEnumBridge at each getMessage call. The MISS_ARGUMENTS and ERROR_TIP messages
 * keep their %s placeholder, so callers must fill it in themselves, e.g. with String.format.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.multilang.MultiLangEnumBridge;
import kd.fi.fgptas.common.constant.ProjectName;

/**
 * 接口返回码
 */
public enum FgptasErrorCode {
    OK("0", new MultiLangEnumBridge("成功", "FgptasErrorCode_0", ProjectName.COMMON)),
    MISS_ARGUMENTS("400", new MultiLangEnumBridge("缺少参数：%s", "FgptasErrorCode_1", ProjectName.COMMON)),
    ERROR_TIP("500", new MultiLangEnumBridge("%s", "FgptasErrorCode_2", ProjectName.COMMON));

    private final String code;
    private final MultiLangEnumBridge bridge;

    FgptasErrorCode(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * Loaded on every call, so the text follows the language current at call time.
     */
    public String getMessage() {
        return bridge.loadKDString();
    }
}
