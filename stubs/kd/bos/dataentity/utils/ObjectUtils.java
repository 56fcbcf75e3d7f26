// Platform stand-in for kd.bos.dataentity.utils.ObjectUtils.
package kd.bos.dataentity.utils;

public class ObjectUtils {

    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
