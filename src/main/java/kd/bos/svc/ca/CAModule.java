/*
 * Names the resource module of the certificate and e-signature plug-ins, the module that their
 * user messages are loaded from.
 */
package kd.bos.svc.ca;

/**
 * 数字认证模块信息
 */
public class CAModule {

    /**
     * 资源模块名
     */
    private static final String MODULE_NAME = "bos-ca";

    /**
     * 获取资源模块名
     *
     * @return 资源模块名
     */
    public static String getModuleName() {
        return MODULE_NAME;
    }
}
