// Platform stand-in for kd.bos.form.ClientCallbackListener: keeps what is set on it for the client's reply.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClientCallbackListener {

    private Map<String, String> optionVariables;

    private List<ClientCallback> listCallBack;

    private final List<Object> signCallbackLisenters = new ArrayList<>();

    public Map<String, String> getOptionVariables() {
        return optionVariables;
    }

    public void setOptionVariables(Map<String, String> optionVariables) {
        this.optionVariables = optionVariables;
    }

    public List<ClientCallback> getListCallBack() {
        return listCallBack;
    }

    public void setListCallBack(List<ClientCallback> listCallBack) {
        this.listCallBack = listCallBack;
    }

    /**
     * 监听对象及服务端插件名
     */
    public List<Object> getSignCallbackLisenters() {
        return signCallbackLisenters;
    }

    public void addSignCallbackLisenter(SignCallbackLisenter lisenter) {
        signCallbackLisenters.add(lisenter);
    }

    public void addSignCallbackLisenter(String plugins) {
        signCallbackLisenters.add(plugins);
    }
}
