// Platform stand-in for kd.bos.permission.cache.constant.PermHelperConst.
package kd.bos.permission.cache.constant;

public class PermHelperConst {

    public static final Long THREE_STRATEGY_3_SECURITY_ENTRYID = 3L;
}
