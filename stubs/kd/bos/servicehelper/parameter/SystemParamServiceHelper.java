// Platform stand-in for kd.bos.servicehelper.parameter.SystemParamServiceHelper: the public and custom parameters the host sets.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.CustomParam;

public class SystemParamServiceHelper {

    private static final Map<String, Object> PUBLIC_PARAMS = new HashMap<>();

    private static final Map<String, String> CUSTOM_PARAMS = new HashMap<>();

    public static Object loadPublicParameterFromCache(String key) {
        return PUBLIC_PARAMS.get(key);
    }

    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        return new HashMap<>(CUSTOM_PARAMS);
    }

    public static void setPublicParameter(String key, Object value) {
        PUBLIC_PARAMS.put(key, value);
    }

    public static void setCustomParameter(String key, String value) {
        CUSTOM_PARAMS.put(key, value);
    }
}
