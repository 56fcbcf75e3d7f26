/*
 * Supplies the receivers for certificate early warnings. It collects the id of each warned record,
 * loads the user-certificate relation rows whose certid is among those ids, and returns each
 * non-null userid once.
 */
package kd.bos.ca.warn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnCustomReceiver;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 证书预警通知动态接收人
 */
public class CredentialsEarlyWarnReceiver implements IEarlyWarnCustomReceiver {


    /**
     * 返回接收预警消息的用户id集合
     * @param context 预警通知上下文
     * @param dynamicObjects 预警涉及的证书数据
     * @return 接收预警消息的用户id集合
     */
    @Override
    public List<Long> getReceiverIds(EarlyWarnContext context, DynamicObject[] dynamicObjects) {
        // Empty or null input returns an empty list without running a query.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return new ArrayList<>(0);
        }
        // 数字证书id
        List<Long> ids = Arrays.stream(dynamicObjects).map(m -> m.getLong("id")).collect(Collectors.toList());
        // Only the userid property is loaded. The map's keys are ignored and only its values are
        // read.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_userandcertrelation", "userid",
                new QFilter[]{new QFilter("certid", "in", ids)});
        // 去重后的用户id
        return map.values().stream().filter(f -> f.get("userid") != null).map(m -> m.getLong("userid")).distinct().collect(Collectors.toList());
    }

}
