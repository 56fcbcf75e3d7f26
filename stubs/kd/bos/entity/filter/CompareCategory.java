// Platform stand-in for kd.bos.entity.filter.CompareCategory: a group of compare types.
package kd.bos.entity.filter;

import java.util.List;

public class CompareCategory {

    private final List<CompareType> compareTypes;

    CompareCategory(List<CompareType> compareTypes) {
        this.compareTypes = compareTypes;
    }

    public List<CompareType> getCompareTypes() {
        return compareTypes;
    }
}
