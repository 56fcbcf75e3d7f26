// Platform stand-in for kd.bos.entity.filter.FilterRow: a checked filter row (field, compare type, values as text).
package kd.bos.entity.filter;

import java.util.List;

public class FilterRow {

    private final FilterField filterField;

    private final CompareType compareType;

    private final List<String> value;

    private final boolean or;

    FilterRow(FilterField filterField, CompareType compareType, List<String> value, boolean or) {
        this.filterField = filterField;
        this.compareType = compareType;
        this.value = value;
        this.or = or;
    }

    public String getFieldName() {
        return filterField.getFieldName();
    }

    public CompareType getCompareType() {
        return compareType;
    }

    /**
     * 比较值的文本；按字段比较时为字段标识
     */
    public List<String> getValue() {
        return value;
    }

    FilterField getFilterField() {
        return filterField;
    }

    /**
     * 与上一行以“或者”连接
     */
    boolean isOr() {
        return or;
    }
}
