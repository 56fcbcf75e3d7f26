// Platform stand-in for kd.bos.servicehelper.BusinessDataServiceHelper: loads from the in-memory store (select lists are ignored).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * Queries the store each time and keeps no cache, unlike the platform, which serves repeat
     * loads from its cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return toMap(ORM.query(entityName, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return toMap(ORM.query(entityName, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return toMap(ORM.query(entityName, new QFilter("id", QCP.in, pks)));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return first(ORM.query(entityName, new QFilter("id", QCP.equals, pk)));
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return first(ORM.query(entityName, filters));
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return first(ORM.query(entityName, filters));
    }

    private static Map<Object, DynamicObject> toMap(List<DynamicObject> rows) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        rows.forEach(row -> map.put(row.getPkValue(), row));
        return map;
    }

    private static DynamicObject first(List<DynamicObject> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
