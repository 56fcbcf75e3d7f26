// Platform stand-in for kd.bos.entity.filter.FilterBuilder: checks a filter condition against an entity and compiles it to text, one formula and a QFilter.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

public class FilterBuilder {

    /**
     * 按数值写入公式的文本：不以 0 开头的整数（至多 18 位）或小数
     */
    private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9]\\d{0,17})(\\.\\d+)?");

    private final MainEntityType type;

    /**
     * 可用的过滤字段，按 fieldName
     */
    private final Map<String, FilterField> fields = new LinkedHashMap<>();

    /**
     * 条件涉及的已知字段：行的字段及按字段比较的值字段
     */
    private final Map<String, FilterField> involved = new LinkedHashMap<>();

    /**
     * 字段与比较方式都已知的行
     */
    private final List<FilterRow> rows = new ArrayList<>();

    /**
     * 第一个检查错误，无错误时为 null
     */
    private String error;

    /**
     * @param option 替身不使用
     */
    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean option) {
        this.type = type;
        GetFilterFieldsParameter parameter = new GetFilterFieldsParameter(type);
        parameter.setNeedMulBasedataField(true);
        EntityTypeUtil.getFilterFields(parameter).forEach(field -> fields.put(field.getFieldName(), field));
        if (condition != null && condition.getFilterRow() != null) {
            condition.getFilterRow().forEach(this::addRow);
        }
    }

    private void addRow(SimpleFilterRow row) {
        FilterField field = fields.get(row.getFieldName());
        CompareType compareType = FilterMetadata.get().getCompareType(row.getCompareType());
        if (field == null) {
            fail("过滤条件中的字段（%s）不存在。", row.getFieldName());
            return;
        }
        involved.put(field.getFieldName(), field);
        if (compareType == null) {
            fail("过滤条件中的比较方式（%s）不存在。", row.getCompareType());
            return;
        }
        List<String> values = new ArrayList<>();
        if (row.getValue() != null) {
            row.getValue().stream().filter(v -> v != null)
                .forEach(v -> values.add(v.getValue() == null ? "" : v.getValue().toString()));
        }
        if (compareType.isFieldCompare()) {
            if (values.isEmpty()) {
                fail("过滤条件中的字段（%s）没有设置用于比较的字段。", field.getCaption());
                return;
            }
            for (String value : values) {
                if (!fields.containsKey(value)) {
                    fail("过滤条件中用于比较的字段（%s）不存在。", value);
                    return;
                }
                involved.put(value, fields.get(value));
            }
        } else if (values.isEmpty()) {
            values.add("");
        }
        rows.add(new FilterRow(field, compareType, values, "or".equalsIgnoreCase(row.getLogic())));
    }

    private void fail(String message, Object arg) {
        if (error == null) {
            error = String.format(message, arg);
        }
    }

    /**
     * 替身的条件不含随时间或用户变化的值，不使用该服务
     */
    public void setTimeService(ITimeService timeService) {
    }

    public void setUserService(IUserService userService) {
    }

    /**
     * 检查过滤条件：字段或比较方式未知时抛出业务异常
     */
    public void buildFilter(boolean option) {
        if (error != null) {
            throw new KDBizException(error);
        }
    }

    /**
     * 条件涉及的字段（行的字段及按字段比较的值字段，按 fieldName）、已知的行与比较方式目录
     */
    public FilterObject getFilterObject() {
        return new FilterObject(FilterMetadata.get(), involved, new ArrayList<>(rows));
    }

    /**
     * 条件的描述，如：单据编号 等于 A01 并且 分录.数量 大于 5
     */
    public String getFilterString() {
        StringBuilder text = new StringBuilder();
        for (FilterRow row : rows) {
            if (text.length() > 0) {
                text.append(row.isOr() ? " 或者 " : " 并且 ");
            }
            List<String> values = row.getCompareType().isFieldCompare()
                ? row.getValue().stream().map(v -> fields.get(v).getCaption()).collect(Collectors.toList())
                : row.getValue();
            text.append(row.getFilterField().getCaption()).append(' ').append(row.getCompareType().getName())
                .append(' ').append(String.join("、", values));
        }
        return text.toString();
    }

    /**
     * 元素 0 为同一条件的公式（JEXL 语法），无条件行时为空串；各行按顺序以 && / || 连接
     */
    public String[] buildFilterScript() {
        buildFilter(false);
        StringBuilder script = new StringBuilder();
        String lastOp = null;
        for (FilterRow row : rows) {
            String part = rowScript(row);
            if (script.length() == 0) {
                script.append(part);
                continue;
            }
            String op = row.isOr() ? "||" : "&&";
            if (lastOp != null && !lastOp.equals(op)) {
                script.insert(0, '(').append(')');
            }
            script.append(' ').append(op).append(' ').append(part);
            lastOp = op;
        }
        return new String[] {script.toString()};
    }

    private static String rowScript(FilterRow row) {
        CompareType compareType = row.getCompareType();
        String op = compareType.getOperator();
        List<String> parts = new ArrayList<>();
        for (String value : row.getValue()) {
            String right;
            if (compareType.isFieldCompare()) {
                right = value;
            } else if ("=~".equals(op)) {
                right = literal(".*" + Pattern.quote(value) + ".*");
            } else if (NUMBER.matcher(value).matches()) {
                right = value.contains(".") ? value + "b" : value;
            } else {
                right = literal(value);
            }
            parts.add(row.getFieldName() + " " + op + " " + right);
        }
        return "(" + String.join("!=".equals(op) ? " && " : " || ", parts) + ")";
    }

    private static String literal(String text) {
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * 主实体字段各行的等价 QFilter（不含按字段比较的行）；没有这样的行时为 null
     */
    public QFilter getQFilter() {
        buildFilter(false);
        QFilter result = null;
        for (FilterRow row : rows) {
            if (row.getCompareType().isFieldCompare() || !type.getName().equals(row.getFilterField().getEntityKey())) {
                continue;
            }
            String op = row.getCompareType().getOperator();
            String cp = "==".equals(op) ? "=" : "!=".equals(op) ? "<>" : "=~".equals(op) ? "like" : op;
            QFilter rowFilter = null;
            for (String value : row.getValue()) {
                Object qValue = "like".equals(cp) ? "%" + value + "%"
                    : NUMBER.matcher(value).matches() ? new BigDecimal(value) : value;
                QFilter filter = new QFilter(row.getFieldName(), cp, qValue);
                rowFilter = rowFilter == null ? filter : "<>".equals(cp) ? rowFilter.and(filter) : rowFilter.or(filter);
            }
            result = result == null ? rowFilter : row.isOr() ? result.or(rowFilter) : result.and(rowFilter);
        }
        return result;
    }
}
