// Platform stand-in for kd.bos.servicehelper.user.UserServiceHelper: a bos_user row as a map (texts in the current language).
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;

public class UserServiceHelper {

    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "*", new QFilter("id", "=", userId).toArray());
        return user == null ? new HashMap<>() : new HashMap<>(user.getValues());
    }
}
