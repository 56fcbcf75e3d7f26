// Platform stand-in for kd.bos.entity.filter.FilterMetadata: the fixed catalogue of compare types.
package kd.bos.entity.filter;

import java.util.List;

public class FilterMetadata {

    private static final FilterMetadata INSTANCE = new FilterMetadata();

    private final List<CompareCategory> compareCategories = List.of(
        new CompareCategory(List.of(
            new CompareType("eq", "等于", "==", false),
            new CompareType("ne", "不等于", "!=", false),
            new CompareType("gt", "大于", ">", false),
            new CompareType("ge", "大于或等于", ">=", false),
            new CompareType("lt", "小于", "<", false),
            new CompareType("le", "小于或等于", "<=", false),
            new CompareType("like", "包含", "=~", false))),
        new CompareCategory(List.of(
            new CompareType("fieldeq", "等于字段", "==", true),
            new CompareType("fieldne", "不等于字段", "!=", true))));

    public static FilterMetadata get() {
        return INSTANCE;
    }

    public List<CompareCategory> getCompareCategories() {
        return compareCategories;
    }

    /**
     * 按标识找比较方式，未知时为 null
     */
    CompareType getCompareType(String id) {
        return compareCategories.stream().flatMap(category -> category.getCompareTypes().stream())
            .filter(type -> type.getId().equals(id)).findFirst().orElse(null);
    }
}
