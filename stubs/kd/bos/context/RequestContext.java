// Platform stand-in for kd.bos.context.RequestContext: the current user, org, login IP, client and language, set by the host.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    /**
     * One static context shared by every thread in this stub, whereas the platform keeps a
     * separate request context for each thread.
     */
    private static RequestContext current = new RequestContext();

    private long currUserId;

    private long orgId;

    private String loginIP;

    private String client;

    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
