// Platform stand-in for kd.bos.form.CloseCallBack: the action id that a closed form reports back with.
package kd.bos.form;

public class CloseCallBack {

    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
