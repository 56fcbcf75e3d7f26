// Platform stand-in for kd.bos.servicehelper.permission.PermissionServiceHelper: records each permission upgrade and logs a line per row.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionServiceHelper {

    private static final List<List<Object[]>> CALLS = new ArrayList<>();

    private static RuntimeException failure;

    public static void appendPermItemAuthUpgrade(List<Object[]> oldEntPerItem2NewMapList, StringBuilder log) {
        if (failure != null) {
            throw failure;
        }
        CALLS.add(oldEntPerItem2NewMapList);
        for (Object[] row : oldEntPerItem2NewMapList) {
            log.append(String.format("%s:%s -> %s:%s %s;", row[0], row[1], row[2], row[3], Arrays.toString((Object[]) row[4])));
        }
    }

    public static List<List<Object[]>> getCalls() {
        return CALLS;
    }

    /**
     * 让之后的调用抛出该异常（null 取消）
     */
    public static void setFailure(RuntimeException e) {
        failure = e;
    }
}
