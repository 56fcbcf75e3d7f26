// Platform stand-in for kd.bos.log.api.OpLogAppInfo: one operation-log entry.
package kd.bos.log.api;

import java.util.Date;

public class OpLogAppInfo {

    private long userID;

    private long orgID;

    private String clientIP;

    private Date opTime;

    private String clientType;

    private String modifyBillNo;

    private String opKey;

    private String opName;

    private String bizAppID;

    private String bizObjID;

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public void setOrgID(long orgID) {
        this.orgID = orgID;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setModifyBillNo(String modifyBillNo) {
        this.modifyBillNo = modifyBillNo;
    }

    public void setOpName(String opKey, String opName) {
        this.opKey = opKey;
        this.opName = opName;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    @Override
    public String toString() {
        return "OpLog{user=" + userID + ", org=" + orgID + ", ip=" + clientIP + ", client=" + clientType + ", op=" + opKey
            + "/" + opName + ", billNo=" + modifyBillNo + ", app=" + bizAppID + ", obj=" + bizObjID + ", time=" + opTime + "}";
    }
}
