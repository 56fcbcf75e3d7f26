// Platform stand-in for kd.bos.servicehelper.operation.SaveServiceHelper: saves into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        return ORM.save(dataEntities);
    }
}
