/*
 * Wraps the value of a condition-edit control, keeping the filter condition as a JSON string.
 */
package kd.fi.fgptas.business.audit.pojo;

/**
 * 条件编辑控件的值，condition为过滤条件（FilterCondition）的json
 */
public class ConditionEditModel {

    private String condition;

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
