// Platform stand-in for kd.bos.entity.filter.FilterField: a field a filter can use, with its entity and source property.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

public class FilterField {

    /**
     * 主实体字段为字段标识，分录字段为 分录标识.字段标识
     */
    private final String fieldName;

    private final String entityKey;

    private final String caption;

    private final IDataEntityProperty srcFieldProp;

    public FilterField(String fieldName, String entityKey, String caption, IDataEntityProperty srcFieldProp) {
        this.fieldName = fieldName;
        this.entityKey = entityKey;
        this.caption = caption;
        this.srcFieldProp = srcFieldProp;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getCaption() {
        return caption;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    /**
     * 过滤控件的列：fieldName、caption，基础资料字段另有 entityId（引用的实体）
     */
    public Map<String, Object> createFilterColumn() {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("caption", caption);
        if (srcFieldProp instanceof BasedataProp) {
            column.put("entityId", ((BasedataProp) srcFieldProp).getBaseEntityId());
        }
        return column;
    }
}
