/*
 * Lists skill types, each with a string code and a display name loaded through
 * MultiLangEnumBridge; ATTACHMENT_REVIEW is the only constant so far.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.multilang.MultiLangEnumBridge;
import kd.fi.fgptas.common.constant.ProjectName;

/**
 * 技能类型（编码即 fgptas_skill.skilltype）
 */
public enum SkillTypeEnum {
    ATTACHMENT_REVIEW("ATTACHMENT_REVIEW", new MultiLangEnumBridge("附件审核", "SkillTypeEnum_0", ProjectName.COMMON));

    private final String code;
    private final MultiLangEnumBridge bridge;

    SkillTypeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * Loaded on each call, so the name follows the current language.
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
