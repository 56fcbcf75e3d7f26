// Platform stand-in for kd.bos.form.control.FilterGrid: a filter grid keeping its columns, entity number, value and state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

    private List<Map<String, Object>> filterColumns = new ArrayList<>();

    private String entityNumber;

    private FilterCondition value;

    private final FilterGridState filterGridState = new FilterGridState();

    public FilterGrid(String key) {
        super(key);
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * 设置控件的条件，同时作为控件状态中的条件
     */
    public void SetValue(FilterCondition value) {
        this.value = value;
        filterGridState.setFilterCondition(value);
    }

    public FilterCondition getValue() {
        return value;
    }

    /**
     * 控件状态：用户编辑后的条件由宿主设置
     */
    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public static class FilterGridState {

        private FilterCondition filterCondition;

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }
    }
}
