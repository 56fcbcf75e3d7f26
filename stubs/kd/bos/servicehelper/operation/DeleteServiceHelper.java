// Platform stand-in for kd.bos.servicehelper.operation.DeleteServiceHelper: deletes from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return ORM.delete(entityName, filters);
    }

    public static int delete(MainEntityType type, Object[] pks) {
        return ORM.delete(type.getName(), new QFilter(type.getPrimaryKey().getName(), QCP.in, pks));
    }
}
