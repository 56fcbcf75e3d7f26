// Platform stand-in for kd.bos.form.CloseCallBack: the plugin and action id that a closed form reports back to.
package kd.bos.form;

public class CloseCallBack {

    private final Object plugin;

    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
