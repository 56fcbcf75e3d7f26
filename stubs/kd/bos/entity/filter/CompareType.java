// Platform stand-in for kd.bos.entity.filter.CompareType: a compare type of the filter catalogue.
package kd.bos.entity.filter;

public class CompareType {

    private final String id;

    private final String name;

    /**
     * 公式中的比较符：==、!=、>、>=、<、<=、=~（包含）
     */
    private final String operator;

    private final boolean fieldCompare;

    CompareType(String id, String name, String operator, boolean fieldCompare) {
        this.id = id;
        this.name = name;
        this.operator = operator;
        this.fieldCompare = fieldCompare;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * 比较值是另一个字段的标识
     */
    public boolean isFieldCompare() {
        return fieldCompare;
    }

    String getOperator() {
        return operator;
    }
}
