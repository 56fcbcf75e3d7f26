// Platform stand-in for kd.bos.permission.api.IUserService: users' base types.
package kd.bos.permission.api;

import java.util.List;
import java.util.Map;

public interface IUserService {

    Map<Long, Integer> getUserBaseTypeByIds(List<Long> userIds);
}
