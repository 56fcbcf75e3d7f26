// Platform stand-in for kd.bos.entity.operate.result.OperationResult: bill count, clear text, success and message.
package kd.bos.entity.operate.result;

public class OperationResult {

    private int billCount;

    private String clearText;

    private boolean success = true;

    private boolean showMessage = true;

    private String message;

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public String getClearText() {
        return clearText;
    }

    public void setClearText(String clearText) {
        this.clearText = clearText;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
