// Platform stand-in for kd.bos.entity.filter.SimpleFilterRow: one row of a filter condition (JSON bean).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {

    private String fieldName;

    /**
     * 比较方式标识，见 FilterMetadata
     */
    private String compareType;

    private List<FilterValue> value = new ArrayList<>();

    /**
     * 与上一行的连接："and" 或 "or"
     */
    private String logic = "and";

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
