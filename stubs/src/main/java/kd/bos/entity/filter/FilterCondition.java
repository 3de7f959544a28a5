// Stand-in for the Kingdee Cosmic platform: a stored filter, its rows: {"filterRow":[{"fieldName","compareType","value":[{"value"}],"logic","leftBracket","rightBracket"}]}.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }
}
