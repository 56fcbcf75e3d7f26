// Platform stand-in for kd.bos.dataentity.utils.StringUtils.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class StringUtils {

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * 按分隔符拆分，去掉空段
     */
    public static String[] split(String value, String separator) {
        return Arrays.stream(value.split(java.util.regex.Pattern.quote(separator))).filter(s -> !s.isEmpty())
            .toArray(String[]::new);
    }
}
