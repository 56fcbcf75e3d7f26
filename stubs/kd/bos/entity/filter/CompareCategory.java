// Platform stand-in for kd.bos.entity.filter.CompareCategory: a named group of compare types.
package kd.bos.entity.filter;

import java.util.List;

public class CompareCategory {

    private final String name;

    private final List<CompareType> compareTypes;

    CompareCategory(String name, List<CompareType> compareTypes) {
        this.name = name;
        this.compareTypes = compareTypes;
    }

    public String getName() {
        return name;
    }

    public List<CompareType> getCompareTypes() {
        return compareTypes;
    }
}
