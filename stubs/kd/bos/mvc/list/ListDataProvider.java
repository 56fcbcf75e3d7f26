// Platform stand-in for kd.bos.mvc.list.ListDataProvider: a page of the list's entity, queried with the list's filters and order-by.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private String entityId;

    private List<QFilter> qFilters = new ArrayList<>();

    private String orderByExpr;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    /**
     * 排序只按存储中有的字段，其余（如 uname）不排
     */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = ORM.query(entityId, qFilters.toArray(new QFilter[0]));
        if (orderByExpr != null) {
            Comparator<DynamicObject> order = (a, b) -> 0;
            for (String item : orderByExpr.split(",")) {
                String[] parts = item.trim().split("\\s+");
                String field = parts[0];
                if (rows.stream().noneMatch(row -> row.getValues().containsKey(field))) {
                    continue;
                }
                Comparator<DynamicObject> byField = Comparator.comparing(row -> (Comparable) row.get(field),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
                order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byField.reversed() : byField);
            }
            rows.sort(order);
        }
        DynamicObjectCollection page = new DynamicObjectCollection();
        rows.stream().skip(start).limit(limit).forEach(page::add);
        return page;
    }
}
