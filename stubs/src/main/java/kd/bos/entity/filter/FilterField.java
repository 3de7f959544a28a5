// Stand-in for the Kingdee Cosmic platform: a field offered in a filter (full dotted name, caption path).
package kd.bos.entity.filter;

public class FilterField {
    private final String fullFieldName;
    private final String fullFieldCaption;

    public FilterField(String fullFieldName, String fullFieldCaption) {
        this.fullFieldName = fullFieldName;
        this.fullFieldCaption = fullFieldCaption;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public String getFullFieldCaption() {
        return fullFieldCaption;
    }
}
