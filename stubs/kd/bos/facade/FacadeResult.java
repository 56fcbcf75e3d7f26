// Platform stand-in for kd.bos.facade.FacadeResult: a facade hook's success and code.
package kd.bos.facade;

public class FacadeResult {

    private boolean success;

    private int code;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
