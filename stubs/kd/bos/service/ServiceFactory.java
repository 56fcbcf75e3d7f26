// Platform stand-in for kd.bos.service.ServiceFactory: the user service, reading each user's base type from the usertype field of its bos_user row.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.IUserService;

public class ServiceFactory {

    public static Object getService(Class<?> serviceClass) {
        if (serviceClass != IUserService.class) {
            return null;
        }
        return (IUserService) userIds -> {
            Map<Long, Integer> types = new HashMap<>();
            ORM.query("bos_user", new QFilter("id", "in", userIds)).forEach(user -> {
                Object type = user.get("usertype");
                if (type != null) {
                    types.put(user.getLong("id"), Integer.valueOf(type.toString()));
                }
            });
            return types;
        };
    }
}
