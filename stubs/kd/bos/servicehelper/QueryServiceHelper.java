// Platform stand-in for kd.bos.servicehelper.QueryServiceHelper: plain queries of the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        return ORM.create().queryOne(entityName, selectFields, filters);
    }
}
