// Platform stand-in for kd.bos.orm.query.QFilter: a condition on one property, with nests, evaluated against a row.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

    private String property;

    private final String cp;

    private Object value;

    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public List<QFilterNest> getNests(boolean includeChild) {
        return nests;
    }

    public QFilter __copy(boolean withNests) {
        QFilter copy = new QFilter(property, cp, value);
        if (withNests) {
            nests.forEach(nest -> copy.nests.add(new QFilterNest(nest.op, nest.filter.__copy(true))));
        }
        return copy;
    }

    /**
     * 复制条件及其嵌套条件，并对每个条件执行转换
     */
    public QFilter trans(Function<QFilter, QFilter> transFunction) {
        QFilter result = transFunction.apply(new QFilter(property, cp, value));
        nests.forEach(nest -> result.nests.add(new QFilterNest(nest.op, nest.filter.trans(transFunction))));
        return result;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * 数据行是否满足本条件及其嵌套条件（按顺序以 and / or 连接）
     */
    public boolean test(DynamicObject row) {
        boolean result = matches(row);
        for (QFilterNest nest : nests) {
            result = "or".equalsIgnoreCase(nest.op) ? result || nest.filter.test(row) : result && nest.filter.test(row);
        }
        return result;
    }

    private boolean matches(DynamicObject row) {
        if ("1".equals(property) && value != null && value.toString().contains("#")) {
            // 快速搜索：字段1,字段2#文本
            String[] parts = value.toString().split("#");
            String text = parts[parts.length - 1];
            return Arrays.stream(parts[0].split(",")).map(field -> normalize(valueOf(row, field)))
                .anyMatch(v -> v != null && v.toString().contains(text));
        }
        Object v = normalize(valueOf(row, property));
        String op = cp.trim().toLowerCase();
        if (value instanceof QEmptyValue) {
            boolean empty = v == null || v.toString().trim().isEmpty();
            return op.equals("=") || op.equals("is null") ? empty : !empty;
        }
        switch (op) {
            case "=":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case "in":
                return values(value).stream().anyMatch(item -> same(v, item));
            case "not in":
                return values(value).stream().noneMatch(item -> same(v, item));
            case "like":
                return like(v, value);
            case "not like":
                return !like(v, value);
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            default:
                throw new IllegalArgumentException("不支持的比较符：" + cp);
        }
    }

    private static Object valueOf(DynamicObject row, String path) {
        Object v = row;
        for (String name : path.split("\\.")) {
            if (!(v instanceof DynamicObject)) {
                return null;
            }
            v = ((DynamicObject) v).get(name);
        }
        return v;
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof kd.bos.dataentity.entity.ILocaleString ? v.toString() : v;
    }

    private static boolean same(Object a, Object b) {
        b = normalize(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        return a.equals(b) || a.toString().equals(b.toString());
    }

    private static int compare(Object a, Object b) {
        b = normalize(b);
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(String.valueOf(b));
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    private static boolean like(Object v, Object pattern) {
        if (v == null || pattern == null) {
            return false;
        }
        String regex = Arrays.stream(pattern.toString().split("%", -1)).map(Pattern::quote)
            .reduce((left, right) -> left + ".*" + right).orElse("");
        return Pattern.compile(regex, Pattern.DOTALL).matcher(v.toString()).matches();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        nests.forEach(nest -> text.append(' ').append(nest.op).append(' ').append(nest.filter));
        return text.toString();
    }

    public static class QFilterNest implements Serializable {

        private final String op;

        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        public String getOp() {
            return op;
        }
    }
}
