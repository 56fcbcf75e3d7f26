// Platform stand-in for kd.bos.entity.filter.FilterObject: the fields, rows and metadata of a compiled filter.
package kd.bos.entity.filter;

import java.util.List;
import java.util.Map;

public class FilterObject {

    private final FilterMetadata filterMetaData;

    private final Map<String, FilterField> allFilterFields;

    private final List<FilterRow> filterRows;

    FilterObject(FilterMetadata filterMetaData, Map<String, FilterField> allFilterFields, List<FilterRow> filterRows) {
        this.filterMetaData = filterMetaData;
        this.allFilterFields = allFilterFields;
        this.filterRows = filterRows;
    }

    public FilterMetadata getFilterMetaData() {
        return filterMetaData;
    }

    public Map<String, FilterField> getAllFilterFields() {
        return allFilterFields;
    }

    public List<FilterRow> getFilterRows() {
        return filterRows;
    }
}
