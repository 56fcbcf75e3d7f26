// Platform stand-in for kd.bos.orm.ORM: queries over the stand-in's one in-memory store (entity name -> rows).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;

public class ORM {

    private static final Map<String, List<DynamicObject>> STORE = new LinkedHashMap<>();

    private static long nextId = 1;

    private final ORMHint hint = new ORMHint();

    public static ORM create() {
        return new ORM();
    }

    public ORMHint hint() {
        return hint;
    }

    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = query(entityName, filters);
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject row = rows.get(0);
        if (!hint.loadMultiLang) {
            row.getValues().replaceAll((key, value) -> value instanceof OrmLocaleValue ? ((OrmLocaleValue) value).getLocaleValue() : value);
        }
        return row;
    }

    /**
     * orderBys, top, distinctable and algoKey are ignored in this stub, so every row that passes
     * the filters comes back in store order; the platform's query sorts by orderBys and caps the
     * row count by top.
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int top, WithEntityEntryDistinctable distinctable) {
        String[] fields = selectFields.split(",");
        Iterator<DynamicObject> rows = query(entityName, filters).iterator();
        return new DataSet() {
            @Override
            public Iterator<Row> iterator() {
                return new Iterator<Row>() {
                    @Override
                    public boolean hasNext() {
                        return rows.hasNext();
                    }

                    @Override
                    public Row next() {
                        DynamicObject row = rows.next();
                        return index -> row.get(fields[index].trim());
                    }
                };
            }

            @Override
            public void close() {
            }
        };
    }

    /**
     * 满足全部条件的数据行的副本
     */
    public static List<DynamicObject> query(String entityName, QFilter... filters) {
        List<QFilter> conditions = filters == null ? new ArrayList<>() : Arrays.stream(filters)
            .filter(filter -> filter != null).collect(Collectors.toList());
        return STORE.getOrDefault(entityName, new ArrayList<>()).stream()
            .filter(row -> conditions.stream().allMatch(filter -> filter.test(row)))
            .map(ORM::copy).collect(Collectors.toList());
    }

    /**
     * 保存：新行取下一个长整型 id，已有行按 id 覆盖
     */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            assignIds(obj);
            List<DynamicObject> rows = STORE.computeIfAbsent(obj.getDynamicObjectType().getName(), key -> new ArrayList<>());
            rows.removeIf(row -> obj.getPkValue().equals(row.getPkValue()));
            rows.add(copy(obj));
        }
        return objs;
    }

    public static int delete(String entityName, QFilter... filters) {
        List<Object> pks = query(entityName, filters).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        STORE.getOrDefault(entityName, new ArrayList<>()).removeIf(row -> pks.contains(row.getPkValue()));
        return pks.size();
    }

    public static void clear() {
        STORE.clear();
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getPkValue() == null || Long.valueOf(0L).equals(obj.getPkValue())) {
            obj.set(obj.getDynamicObjectType().getPrimaryKey().getName(), nextId++);
        }
        obj.getValues().values().stream().filter(value -> value instanceof DynamicObjectCollection)
            .forEach(entry -> ((DynamicObjectCollection) entry).forEach(ORM::assignIds));
    }

    private static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        source.getValues().forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(copy(row)));
                value = rows;
            }
            target.set(key, value);
        });
        return target;
    }

    public static class ORMHint {

        private boolean loadMultiLang;

        public void setLoadMultiLang(boolean loadMultiLang) {
            this.loadMultiLang = loadMultiLang;
        }
    }
}
