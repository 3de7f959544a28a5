/*
 * Attaches a Boolean outcome to each constant; Success, the only one, carries Boolean.TRUE.
 */
package kd.fi.fgptas.common.enums;

/**
 * 技能访问结果
 */
public enum SkillAccessResultEnum {
    Success(Boolean.TRUE);

    private final Boolean result;

    SkillAccessResultEnum(Boolean result) {
        this.result = result;
    }

    public Boolean getResult() {
        return result;
    }
}
