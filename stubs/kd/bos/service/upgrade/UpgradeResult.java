// Platform stand-in for kd.bos.service.upgrade.UpgradeResult: success true until set.
package kd.bos.service.upgrade;

public class UpgradeResult {

    private boolean success = true;

    private String el;

    private String errorInfo;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
