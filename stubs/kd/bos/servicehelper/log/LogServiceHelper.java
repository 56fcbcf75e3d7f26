// Platform stand-in for kd.bos.servicehelper.log.LogServiceHelper: keeps the operation-log entries.
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.List;

import kd.bos.log.api.OpLogAppInfo;

public class LogServiceHelper {

    private static final List<OpLogAppInfo> LOGS = new ArrayList<>();

    public static void addLog(OpLogAppInfo info) {
        LOGS.add(info);
    }

    public static List<OpLogAppInfo> getLogs() {
        return LOGS;
    }
}
