// Platform stand-in for kd.bos.entity.function.FunctionManage: the library of user-defined formula functions (empty).
package kd.bos.entity.function;

import java.util.Map;

public class FunctionManage {

    private static final FunctionManage INSTANCE = new FunctionManage();

    public static FunctionManage get() {
        return INSTANCE;
    }

    /**
     * 函数名到函数；替身没有函数
     */
    public Map<String, Object> getFuncMap() {
        return Map.of();
    }
}
